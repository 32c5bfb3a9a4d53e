// Stand-in for the chat SDK's location model, written for this project from its callers.
package com.peldavik.sdk.chat.core.data.model;

/**
 * A shared location, read from a location comment's payload by {@link PeldavikComment#getLocation()}.
 */
public class PeldavikLocation {
    private final String name;
    private final String address;
    private final String mapUrl;
    private final String thumbnailUrl;

    PeldavikLocation(String name, String address, String mapUrl, String thumbnailUrl) {
        this.name = name;
        this.address = address;
        this.mapUrl = mapUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    /**
     * The payload's map_url, or a geo: URI of its coordinates.
     */
    public String getMapUrl() {
        return mapUrl;
    }

    /**
     * The payload's thumbnail_url; empty when the payload has none.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
