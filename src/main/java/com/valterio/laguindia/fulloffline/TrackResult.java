package com.valterio.laguindia.fulloffline;

/**
 * A fetched track's media: the path that MediaMetadataRetriever reads, and its content type.
 */
final class TrackResult {
    final String dataSource;
    final String contentType;

    TrackResult(String dataSource, String contentType) {
        this.dataSource = dataSource;
        this.contentType = contentType;
    }
}
