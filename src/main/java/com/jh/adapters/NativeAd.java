/*
 * Immutable holder of a native ad's title, description and icon URL. The values are set once in
 * the constructor and read through getters.
 */
package com.jh.adapters;

/** One loaded native ad. */
public class NativeAd {
    private final String title;
    private final String description;
    private final String iconUrl;

    public NativeAd(String title, String description, String iconUrl) {
        this.title = title;
        this.description = description;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
