package com.bravetra.faycelsghir;

/**
 * Receives a track's info from a tag lookup; null when its tags could not be read.
 */
interface InfoListener {

    void onInfo(TrackInfo trackInfo);
}
