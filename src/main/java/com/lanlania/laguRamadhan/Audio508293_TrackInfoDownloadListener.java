/*
 * Receives the result of a stream-metadata fetch for one item. A success shows that item's track
 * info on the screen, and error types -1 and -3 store the returned HTML in the screen's
 * lastBadHtml.
 */
package com.lanlania.laguRamadhan;

/**
 * Download listener.
 */
final class Audio508293_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
  
  final Audio508293 audio;
  
  final AudioItem item;
  
  /**
   * The item is kept so the callback knows which track the request was for.
   */
  Audio508293_TrackInfoDownloadListener(Audio508293 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata meta) {
    // Forwards the metadata together with the item it was requested for.
    this.audio.showTrackInfo(item, meta);
  }
  
  @Override
  public final void onError(String html, int type) {
    // Only these two error types keep the HTML; other types are ignored.
    if (type == -3 || type == -1) {
      this.audio.lastBadHtml = html;
    }
  }
}
