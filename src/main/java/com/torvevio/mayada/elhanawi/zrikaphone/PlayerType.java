package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * Whether tracks are streamed or downloaded before they play.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
