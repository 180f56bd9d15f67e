/*
 * Callback contract that InfoTask.metadataCallback uses to deliver TrackMetadata.
 */
package com.mivorio.dev653868.app656727;

/**
 * Receives a track's tags; metadata may be null.
 */
interface InfoCallback {
    void onInfoLoaded(TrackMetadata metadata);
}
