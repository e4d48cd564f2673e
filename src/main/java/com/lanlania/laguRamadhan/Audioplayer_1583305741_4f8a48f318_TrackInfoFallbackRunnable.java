/*
 * Runnable that ends a track-info lookup for one item when no details are available. It clears the
 * loading dialog and state, writes the item-only result into the outer player's fields, and opens
 * dialog 2.
 */
package com.lanlania.laguRamadhan;

final class Audioplayer_1583305741_4f8a48f318_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1583305741_4f8a48f318 outer;
    final AudioItem item;

    Audioplayer_1583305741_4f8a48f318_TrackInfoFallbackRunnable(final Audioplayer_1583305741_4f8a48f318 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    /**
     * Same result as a details lookup that returned null: title and location from the item, every
     * other field blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1583305741_4f8a48f318.dismissLoadingState(outer);
        Audioplayer_1583305741_4f8a48f318.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.uri;
        Audioplayer_1583305741_4f8a48f318.resetTrackInfoScroll(outer);
        // trackInfoAvailable is set just before showDialog(2), so the dialog opens only after
        // every field has been written.
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
