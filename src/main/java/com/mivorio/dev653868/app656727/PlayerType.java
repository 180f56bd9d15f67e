/*
 * A single constant, STREAM; no other play mode is defined here.
 */
package com.mivorio.dev653868.app656727;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
