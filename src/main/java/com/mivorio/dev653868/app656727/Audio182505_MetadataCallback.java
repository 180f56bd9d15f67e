/*
 * Receives the tag lookup result for one AudioItem and turns it into the track info dialog of an
 * Audio182505. Dialog 3 is closed, the title and description come from the item, and artist, album
 * and year come from the metadata when there is any. Dialog 2 is then opened. The screen object is
 * written in place, so this must run where its views may be touched.
 */
package com.mivorio.dev653868.app656727;

final class Audio182505_MetadataCallback
    implements InfoCallback
{

    @Override
    public final void onInfoLoaded(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not remain.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The status field is blanked on every call here, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are set and the views updated before the dialog is prepared and shown.
        audio.resetTrackState();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio182505 audio;
    final AudioItem item;

    Audio182505_MetadataCallback(Audio182505 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
