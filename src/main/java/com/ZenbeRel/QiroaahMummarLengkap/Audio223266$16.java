package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Listener for one item's metadata load. A result is passed on together with that item.
 */
final class Audio223266$16 implements MetadataLoadTask.LoadListener {
    final Audio223266 audio;
    final AudioItem item;

    Audio223266$16(Audio223266 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(StreamMetadata result) {
        Audio223266.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the html in lastHtml. Other errors are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastHtml = html;
        }
    }
}
