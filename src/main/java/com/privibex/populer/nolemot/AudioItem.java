package com.privibex.populer.nolemot;

import java.io.Serializable;

/**
 * One track of a playlist. The track type is carried along as given, not interpreted.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String title;
    public final String description;
    public final String url;
    public final String trackType;

    public AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
