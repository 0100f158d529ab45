package com.melbetor.ringtones_2019;

/**
 * How the screens play their tracks. There is one player type.
 */
public enum PlayerType {
    STREAM
}
