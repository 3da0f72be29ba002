package com.valterio.laguindia.fulloffline;

import java.io.Serializable;

/**
 * One track of a playlist. The type says where its file is: "asset" (under the playlist's path
 * in the app's assets), "file" (a path on the device) or "url".
 */
final class AudioItem implements Serializable {
    /**
     * Kept at 1 so that instances serialized earlier still read back. Changing it makes them
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
