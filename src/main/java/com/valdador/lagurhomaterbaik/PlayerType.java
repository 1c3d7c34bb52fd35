package com.valdador.lagurhomaterbaik;

/**
 * Kind of player that last played audio.
 */
public enum PlayerType {
    /**
     * STREAM is the only kind defined.
     */
    STREAM
}
