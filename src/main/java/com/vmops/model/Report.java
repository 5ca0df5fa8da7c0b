package com.vmops.model;

import java.util.Map;

/**
 * A report made for display: its title, the attributes it was made for and its data, JSON text
 * escaped for a JavaScript string.
 */
public class Report {

    private final String title;

    private final Map<String, Object> attributes;

    private final String data;

    /**
     * The map is kept as given, so later changes by the caller show in the report. Data must
     * already be escaped.
     */
    public Report(String title, Map<String, Object> attributes, String data) {
        this.title = title;
        this.attributes = attributes;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getData() {
        return data;
    }
}
