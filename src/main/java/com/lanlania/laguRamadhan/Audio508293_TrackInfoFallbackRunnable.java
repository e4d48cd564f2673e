/*
 * Shows dialog 2 with track info built only from the item. Dialog 3 is closed first. Artist,
 * album, year and shoutcast are blanked so nothing from an earlier track remains.
 */
package com.lanlania.laguRamadhan;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio508293_TrackInfoFallbackRunnable implements Runnable {
  final Audio508293 audio;
  
  final AudioItem item;
  
  Audio508293_TrackInfoFallbackRunnable(Audio508293 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // No details were fetched, so artist, album and year are always blank.
    this.audio.resetTrackInfoState();
    // Here clearTrackInfoItem runs before the fields are filled, unlike the details callback.
    this.audio.clearTrackInfoItem();
    // The AudioItem constructor turns a null title or description into "", so the dialog gets text
    // unless the fields were set to null later.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    // The flag is set before showDialog(2), so the dialog is opened with the showing state already
    // true.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
