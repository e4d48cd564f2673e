/*
 * Handles the outcome of one item's metadata fetch for the outer player. A result goes, together
 * with the bound item, to the outer class's static showTrackInfo. A failure with code -3 or -1
 * leaves its message in the outer player's streamErrorMessage.
 */
package com.lanlania.laguRamadhan;

/**
 * Download listener bound to a single item, so metadata and errors are tied to that item.
 */
final class Audioplayer_1583305741_4f8a48f318_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {
    final Audioplayer_1583305741_4f8a48f318 outer;
    final AudioItem item;

    Audioplayer_1583305741_4f8a48f318_TrackInfoDownloadListener(final Audioplayer_1583305741_4f8a48f318 outer, final AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata streamMetadata) {
        // The item stored at construction is passed along, so the result is shown for the item
        // this listener was created for.
        Audioplayer_1583305741_4f8a48f318.showTrackInfo(outer, item, streamMetadata);
    }

    @Override
    public final void onError(final String body, final int code) {
        // Only codes -3 and -1 store the message; every other code is ignored.
        if (code == -3 || code == -1) {
            outer.streamErrorMessage = body;
        }
    }
}
