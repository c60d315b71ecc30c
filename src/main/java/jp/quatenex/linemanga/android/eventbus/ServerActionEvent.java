package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when the server answers 990001 (update needed) or 990002 (maintenance); the screen shows the message.
 */
public class ServerActionEvent {

    public String actionId;
    public String message;
}
