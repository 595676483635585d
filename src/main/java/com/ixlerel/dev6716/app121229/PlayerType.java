/*
 * Has one constant, so every player uses STREAM.
 */
package com.ixlerel.dev6716.app121229;

/**
 * How the screens' player plays its tracks.
 */
public enum PlayerType {
    STREAM
}
