/*
 * Receives TrackDetails for one AudioItem and fills the Audio508297 track-info fields from the
 * item's title and description plus the details' artist, album and year, then opens dialog 2.
 */
package com.lanlania.laguRamadhan;

final class TrackInfoLoadListener implements InfoListener
{
  final AudioItem item;
  private final Audio508297 outer;
  
  TrackInfoLoadListener(Audio508297 outer,AudioItem item)
  {
    this.outer=outer;
    this.item=item;
  }
  
  @Override
  public final void onInfoLoaded(TrackDetails info)
  {
    // Closes dialog 3 and clears the metadata task before filling the fields for dialog 2.
    outer.removeDialog(3);
    outer.clearMetadataTask();
    outer.trackTitle=item.title;
    // A null info leaves artist, album and year as empty strings rather than null, matching the
    // blanks TrackInfoFallbackTask writes.
    if(info!=null)
    {
      outer.trackArtist=info.artist;
      outer.trackAlbum=info.album;
      outer.trackYear=info.year;
    }
    else
    {
      outer.trackArtist="";
      outer.trackAlbum="";
      outer.trackYear="";
    }
    outer.trackShoutcast="";
    outer.trackDescription=item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo=true;
    outer.resetTrackInfoRequest();
    outer.showDialog(2);
  }
}
