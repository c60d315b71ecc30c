/*
 * Actions sent in the player's event broadcast; fromName matches a string to a constant's exact
 * name and returns UNDEFINED for null or unknown names.
 */
package com.linecorp.advertise.family.view.video.player;

/**
 * play types
 */
public enum PlayerAction {
    ACTION_BUTTON_CLICK_WHILE_PLAYING,
    ACTION_BUTTON_CLICK_AFTER_PLAY_FINISH,
    UNDEFINED;

    /**
     * Gets the play type for name
     */
    public static PlayerAction fromName(String name) {
        if (name == null) {
            return UNDEFINED;
        }
        for (PlayerAction p: PlayerAction.values()) {
            if (p.name().equals(name)) {
                return p;
            }
        }
        return UNDEFINED;

    }
}
