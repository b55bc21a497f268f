/*
 * STREAM is the mode's only value.
 */
package com.mivorio.dev130378.app146353;

/**
 * How the player screens play their tracks.
 */
public enum PlayerMode {
    STREAM
}
