package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Load listener for an item's stream metadata. On success the metadata is shown for that item.
 */
final class Audio223275MetadataListener
        implements MetadataTask.OnTrackInfoListener {
    final Audio223275 owner;
    final AudioItem item;

    Audio223275MetadataListener(Audio223275 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streammetadata) {
        owner.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // The item's uri is kept only for result codes -3 and -1. Other codes are ignored.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastHtml = item.uri;
        }
    }
}
