package com.bravetra.faycelsghir;

/**
 * How the player gets a track: STREAM plays it from its source as it arrives.
 */
enum PlayerType {
    STREAM
}
