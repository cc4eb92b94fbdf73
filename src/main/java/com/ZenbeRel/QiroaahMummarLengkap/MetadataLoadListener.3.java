package com.ZenbeRel.QiroaahMummarLengkap;

/**
 * Receives the result of loading stream metadata for an audio item.
 */
final class MetadataLoadListener implements MetadataLoadTask.LoadListener {
    final Audio223142 audio;
    final AudioItem item;

    MetadataLoadListener(Audio223142 audio, AudioItem item_in) {
        this.audio = audio;
        this.item = item_in;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {

        // The item captured at construction is passed on, tying the metadata to the item that was
        // requested.
        Audio223142.handleMetadata(audio, item, metadata);
    }

    /**
     * Any other error code leaves metadataErrorMessage as it was.
     */
    @Override
    public final void onError(String viewError, int errorCode) {

        // Keep the error message only for error codes -3 and -1.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            audio.metadataErrorMessage = viewError;
        }
    }
}
