/*
 * Receives the details lookup for one item and writes the outer player's track-info fields. Title
 * and location always come from the item; artist, album and genre come from the details when there
 * are any; the comment is always blank. After dialog 3 and the loading state are removed, it
 * resets the scroll, marks the info available, clears the pending item and opens dialog 2.
 */
package com.lanlania.laguRamadhan;

final class Audioplayer_1583305741_4f8a48f318_TrackInfoLoadListener implements InfoListener {
    final Audioplayer_1583305741_4f8a48f318 outer;
    final AudioItem item;

    Audioplayer_1583305741_4f8a48f318_TrackInfoLoadListener(final Audioplayer_1583305741_4f8a48f318 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackDetails trackDetails) {
        outer.removeDialog(3);
        Audioplayer_1583305741_4f8a48f318.dismissLoadingState(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks the three detail fields instead of failing.
        if (trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoGenre = trackDetails.genre;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.uri;
        Audioplayer_1583305741_4f8a48f318.resetTrackInfoScroll(outer);
        outer.trackInfoAvailable = true;
        Audioplayer_1583305741_4f8a48f318.clearTrackInfoItem(outer);
        outer.showDialog(2);
    }
}
