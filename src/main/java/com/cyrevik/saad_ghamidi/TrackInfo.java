package com.cyrevik.saad_ghamidi;

/** A Shoutcast stream's status, as its 7.html page gives it. */
class TrackInfo {
    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /**
     * In kbps; every field stays 0 or null until TrackInfoLoader parses the page.
     */
    int bitrate;
    String songTitle;
}
