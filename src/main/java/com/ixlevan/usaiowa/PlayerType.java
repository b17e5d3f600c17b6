package com.ixlevan.usaiowa;

/**
 * How a station's tracks are played; PodcastPreferences keeps the user's choice.
 */
public enum PlayerType {
    STREAM
}
