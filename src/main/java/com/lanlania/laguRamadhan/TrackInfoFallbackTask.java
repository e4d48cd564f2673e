/*
 * Fills the Audio508297 track-info fields from the AudioItem alone: it closes dialog 3, clears the
 * metadata task and request, takes title and description from the item, blanks the other fields
 * and opens dialog 2.
 */
package com.lanlania.laguRamadhan;

final class TrackInfoFallbackTask implements Runnable
{
  final AudioItem item;
  private final Audio508297 outer;
  
  TrackInfoFallbackTask(Audio508297 outer,AudioItem item)
  {
    this.outer=outer;
    this.item=item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearMetadataTask();
    outer.resetTrackInfoRequest();
    outer.trackTitle=item.title;
    outer.trackArtist="";
    outer.trackAlbum="";
    outer.trackYear="";
    outer.trackShoutcast="";
    outer.trackDescription=item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo=true;
    outer.showDialog(2);
  }
}
