/*
 * A mutable holder with package-private fields and no methods; whoever builds one sets the fields
 * directly.
 */
package com.mivorio.dev653868.app656727;

/**
 * Tags of a track; each may be null.
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
