package com.bravetra.faycelsghir;

/**
 * Receives the tags a tag task read; each is null when the track does not have it or could not be
 * read.
 */
interface TrackTagListener {

    void onTagsRead(String title, String artist, String album, String year);
}
