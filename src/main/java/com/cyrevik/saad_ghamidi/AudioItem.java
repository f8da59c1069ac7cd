package com.cyrevik.saad_ghamidi;

/** One track of a playlist: its file (a URL), title, description and track type ("file" or "stream"). */
class AudioItem {
    final String file;
    final String title;
    final String description;
    /**
     * "stream" makes showTrackInfo query the server; any other value reads the file's tags.
     */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
