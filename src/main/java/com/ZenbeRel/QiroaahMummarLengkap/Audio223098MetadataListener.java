/*
 * Ties a metadata lookup to one AudioItem. Fetched info goes with that item to the screen's
 * showTrackInfo, and errors go to onError.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223098MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223098 owner;
    final AudioItem item;
    
    Audio223098MetadataListener(final Audio223098 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // The stored item tells showTrackInfo which track the info belongs to.
        this.owner.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the item's URL. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = this.item.uri;
        }
    }
}
