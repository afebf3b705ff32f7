package com.aldetro.mohamedramadan;

/**
 * How AudioService plays a track; the screens send its ordinal as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
