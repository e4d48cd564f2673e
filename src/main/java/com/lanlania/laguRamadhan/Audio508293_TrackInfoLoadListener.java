/*
 * Runs when the background read of a track's details ends. It fills the screen's track info fields
 * and shows them in dialog 2, with title and description from the item and artist, album and year
 * from the details.
 */
package com.lanlania.laguRamadhan;

/**
 * Track details callback.
 */
final class Audio508293_TrackInfoLoadListener implements InfoListener {
  final Audio508293 audio;
  
  final AudioItem item;
  
  Audio508293_TrackInfoLoadListener(Audio508293 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onInfoLoaded(TrackDetails td) {
    this.audio.removeDialog(3);
    // The state is reset after dialog 3 closes and before any field is written.
    this.audio.resetTrackInfoState();
    // The title and description always come from the item. Only artist, album and year come from
    // td, and they are blanked when td is null.
    this.audio.trackInfoTitle = this.item.title;
    if (td != null) {
      this.audio.trackInfoArtist = td.artist;
      this.audio.trackInfoAlbum = td.album;
      this.audio.trackInfoYear = td.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set; the dialog is shown last.
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    // The item is cleared only after the fields and the showing flag are set, just before the
    // dialog opens.
    this.audio.clearTrackInfoItem();
    this.audio.showDialog(2);
  }
}
