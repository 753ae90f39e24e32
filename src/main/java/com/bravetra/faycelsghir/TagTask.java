package com.bravetra.faycelsghir;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with MediaMetadataRetriever in the background, then hands them as a
 * TrackInfo to an InfoListener; null when they cannot be read.
 */
abstract class TagTask<P> extends CacheTask<P, TrackInfo> {

    private final InfoListener infoListener;

    TagTask(InfoListener infoListener) {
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
        infoListener.onInfo(info);
    }
}
