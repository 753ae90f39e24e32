package com.bravetra.faycelsghir;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (HTTP or a file path).
 */
class UrlTagTask extends TagTask<String> {

    UrlTagTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
