package com.citrix.cpbm.platform.spi;

/**
 * A page of a service instance and how the portal shows it.
 */
public class View {

    /**
     * IFRAME: the portal embeds the page at url inside its own page.
     */
    public enum ViewMode {
        IFRAME
    }

    private final String name;

    private final String url;

    private final ViewMode mode;

    public View(String name, String url, ViewMode mode) {
        this.name = name;
        this.url = url;
        this.mode = mode;
    }
}
