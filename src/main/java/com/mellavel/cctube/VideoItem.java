/*
 * A plain mutable holder for one list row; the connector fills it and MainActivity's adapter reads
 * it.
 */
package com.mellavel.cctube;

/** One video or playlist, as YoutubeConnector fills it. */
public class VideoItem {
    private String title;
    private String description;
    private String thumbnailURL;
    private String id;
    /**
     * When this is null the row shows no caption line; the adapter checks only this field, not
     * subName.
     */
    private String subLanguage;
    /**
     * Right after a search this is "loading...", until the connector's caption lookup replaces it.
     */
    private String subName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubLanguage() {
        return subLanguage;
    }

    public void setSubLanguage(String subLanguage) {
        this.subLanguage = subLanguage;
    }

    public String getSubName() {
        return subName;
    }

    public void setSubName(String subName) {
        this.subName = subName;
    }
}
