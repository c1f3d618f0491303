/*
 * Thread factory that gives each thread a readable, numbered name, for executors or direct use.
 */
package com.weltaria.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2, ...
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet starts numbering at 1 and keeps numbers unique when threads are created
        // concurrently.
        return new Thread(r, name + "-" + count.incrementAndGet());
    }
}
