/*
 * Hands the result of a metadata fetch for one AudioItem back to an Audio508300. Loaded metadata
 * goes to the activity's static handler, and for error codes -3 and -1 the returned HTML is kept
 * on the activity.
 */
package com.lanlania.laguRamadhan;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    private final Audio508300 activity;
    private final AudioItem item;

    TrackDownloadListener(Audio508300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio508300.onTrackMetadataLoaded(this.activity, this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Other error codes leave lastBadHtml as it was.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
