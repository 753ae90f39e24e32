package com.bravetra.faycelsghir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever in the background, then hands them either as
 * four strings to a TrackTagListener or as a TrackInfo to an InfoListener. A track whose tags
 * cannot be read gives null strings, or a null TrackInfo.
 */
abstract class TagTask<P> extends CacheTask<P, TrackInfo> {

    private final TrackTagListener tagListener;
    private final InfoListener infoListener;

    TagTask(TrackTagListener tagListener, InfoListener infoListener) {
        this.tagListener = tagListener;
        this.infoListener = infoListener;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            TrackInfo info = new TrackInfo();
            info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (infoListener != null) {
            infoListener.onInfo(info);
        } else {
            TrackInfo tags = info != null ? info : TrackInfo.empty();
            tagListener.onTagsRead(tags.songTitle, tags.artist, tags.album, tags.year);
        }
    }
}
