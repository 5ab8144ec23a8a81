/*
 * Enumerates the playback modes; STREAM is the only constant.
 */
package com.melmeza.noriel;

/**
 * How the audio screens play their tracks. Only streaming playback through AudioService exists.
 */
public enum PlayerType {
    STREAM
}
