package com.ZenbeRel.QiroaahMummarLengkap;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class ShowUnableToastRunnable implements Runnable {

    final Audio223142 audio;

    ShowUnableToastRunnable(Audio223142 audio_in) {
        this.audio = audio_in;
    }

    @Override
    public final void run() {
        // Remove the loading dialog (ID 3).
        audio.removeDialog(3);

        // Audio223142 serves as the toast's context. The loading dialog is removed beforehand.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
