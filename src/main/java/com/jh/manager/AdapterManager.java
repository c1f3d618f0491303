/*
 * Lazily created singleton that holds adapter classes by ad type. getAdapterClass returns the live
 * map itself, so entries put through it are seen by every later caller.
 */
package com.jh.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adapter classes the app bundles, by ad type ("native", ...). */
public class AdapterManager {
    private static AdapterManager instance;
    private final Map<String, List<Class<?>>> adapterClass = new HashMap<>();

    public static synchronized AdapterManager getInstance() {
        if (instance == null) {
            instance = new AdapterManager();
        }
        return instance;
    }

    public Map<String, List<Class<?>>> getAdapterClass() {
        return adapterClass;
    }
}
