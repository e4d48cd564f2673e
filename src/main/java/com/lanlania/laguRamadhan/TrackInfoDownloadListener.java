/*
 * Passes the outcome of a metadata fetch for one AudioItem to the Audio508297 instance: loaded
 * metadata goes to showTrackInfo.
 */
package com.lanlania.laguRamadhan;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
  final AudioItem item;
  private final Audio508297 outer;
  
  TrackInfoDownloadListener(Audio508297 outer,AudioItem item)
  {
    this.outer=outer;
    this.item=item;
  }
  
  @Override
  public final void onMetadataLoaded(com.lanlania.laguRamadhan.StreamMetadata metadata)
  {
    outer.showTrackInfo(item,metadata);
  }

  @Override
  public final void onError(String downloadedContent,int errorCode)
  {
    // Only error codes -3 and -1 keep the downloaded content in lastBadHtml; any other code is
    // ignored.
    if(errorCode==-3||errorCode==-1)
      {
        outer.lastBadHtml=downloadedContent;
      }
  }
}
