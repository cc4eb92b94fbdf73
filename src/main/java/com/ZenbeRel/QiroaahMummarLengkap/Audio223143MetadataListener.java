/*
 * Listener tied to one item: a result goes with that item to showTrackInfo on the owner, and some
 * errors store the html in lastBadHtml.
 */
package com.ZenbeRel.QiroaahMummarLengkap;

final class Audio223143MetadataListener implements MetadataTask.OnTrackInfoListener {
    final Audio223143 owner;
    final AudioItem item;

    Audio223143MetadataListener(Audio223143 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only error codes -3 and -1 record the returned html. All other codes are ignored.
     */
    @Override
    public final void onError(String html, int why) {
        if ((why != -3) && (why != -1)) {
            return;
        }
        // The html is stored as given, replacing any earlier value; code -2, for example, returns
        // early and leaves it unchanged.
        owner.lastBadHtml = html;
    }
}
