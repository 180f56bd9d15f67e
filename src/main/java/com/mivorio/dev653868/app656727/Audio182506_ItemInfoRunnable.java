/*
 * A Runnable bound to one Audio182506 and one AudioItem. When it runs, dialog 3 is taken down and
 * dialog 2 is opened using only data the item itself carries, so no lookup result is needed. The
 * screen's track info fields are written in place and shared with whatever code later reads them.
 */
package com.mivorio.dev653868.app656727;

final class Audio182506_ItemInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Opens the track info dialog with only the title and description; the other fields are
        // cleared so nothing from an earlier track is shown.
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackState();
        // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio182506 audio;
    final AudioItem item;

    Audio182506_ItemInfoRunnable(Audio182506 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
