/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of an Audio182505. A loaded
 * TrackInfo goes with the item to showTrackInfo. Errors go to onError.
 */
package com.mivorio.dev653868.app656727;

/**
 * Only error codes -3 and -1 store the returned html in lastBadHtml; every other code is ignored.
 */
final class Audio182505_StreamInfoCallback
    implements StreamInfoTask.LoadCallback
{

    @Override
    public final void onLoaded(TrackInfo trackInfo)
    {
        // The item given at construction is paired with the result, because the task reports only
        // the TrackInfo.
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Cases -3 and -1 share one branch, and the default returns without touching any state.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = html;
            break;
        }
    }

    final Audio182505 audio;
    final AudioItem item;

    Audio182505_StreamInfoCallback(Audio182505 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
