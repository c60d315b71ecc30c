package com.linecorp.multimedia.ui.fullscreen;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio manager and the listener used for audio focus handling.
 */
public class AudioFocusHelper {
    /**
     * Registered for focus changes, which it ignores.
     */
    final InternalAudioFocusListener focusListener = new InternalAudioFocusListener();
    final AudioManager audioManager;
    /**
     * Starts false and nothing in this class sets it.
     */
    boolean hasAudioFocus = false;

    /**
     * Constructor. Get an instance.
     *
     * @param context
     */
    public AudioFocusHelper(Context context) {
        // Built from the application context, so the manager does not depend on the Context passed
        // in.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    static class InternalAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // focus changes are ignored
        }
    }

}
