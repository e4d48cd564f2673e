/*
 * Takes the track details fetched for one AudioItem and shows them in an Audio508300. It closes
 * dialog 3, stops the loading state, fills the activity's track-info fields and then opens dialog
 * 2. Title and description always come from the item, while artist, album and year come from the
 * details.
 */
package com.lanlania.laguRamadhan;

final class TrackInfoLoadedListener implements InfoListener {
    private final Audio508300 activity;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio508300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackDetails details) {
        // Dialog 3 goes before anything else, and dialog 2 opens only after the fields are filled
        // and resetTrackInfoScroll has run.
        this.activity.removeDialog(3);
        Audio508300.stopTrackInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // When details is null, the three fields are set to empty strings instead of keeping the
        // values from an earlier track.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio508300.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio508300.clearTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
