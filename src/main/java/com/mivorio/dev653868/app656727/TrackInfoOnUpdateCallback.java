/*
 * Receives a whole finished lookup in one call: its timing, its size, the parsed result and the
 * raw page. StreamInfoTask fills the times from System.currentTimeMillis and passes 0 for
 * position.
 */
package com.mivorio.dev653868.app656727;

/**
 * Result of a track info lookup. trackInfo may be TrackInfo.empty(); trackInfoHtml is the status
 * page read, or null; state is 0 or the lookup's error code.
 */
interface TrackInfoOnUpdateCallback {
    void onUpdate(long startTime, long endTime, int byteCount, long position, TrackInfo trackInfo,
                  String trackInfoHtml, int state);
}
