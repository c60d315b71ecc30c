package com.talbeza.android.nfbookreader;

import android.net.Uri;

/**
 * A listener interface that receive callbacks from ExternalMediaPlayerManager.
 * The methods in this interface are called on the UI thread.
 */
public interface ExternalMediaPlayerListener {
    /**
     * Called when the player is ready for starting. This method is called after play() is called.
     * @param playerId identifies the caller player
     * @param targetUri Uri of the media entity to be played back.
     */
    void onPlayerReady(int playerId, Uri targetUri);

    /**
     * An error was occurred while playing back. This method is called after onPlayerReady().
     * @param playerId identifies the caller player
     * @param targetUri Uri of the playing entity
     */
    void onPlayerError(int playerId, Uri targetUri);

    /**
     * Called when the playing position has changed, during the playback.
     * This callback is invoked periodically and offers expected player's position even while paused.
     * @param playerId identifies the caller player
     * @param lastKnownPositionInMillis last known playback position in milliseconds
     */
    void onPositionChanged(int playerId, int lastKnownPositionInMillis);
}
