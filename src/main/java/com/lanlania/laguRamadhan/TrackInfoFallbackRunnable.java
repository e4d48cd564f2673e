package com.lanlania.laguRamadhan;

final class TrackInfoFallbackRunnable implements Runnable {
    private final Audio508300 activity;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio508300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same result as a load with null details. The difference is that
        // clearTrackInfoItem runs before the fields are filled rather than after.
        this.activity.removeDialog(3);
        Audio508300.stopTrackInfoLoading(this.activity);
        Audio508300.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio508300.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
