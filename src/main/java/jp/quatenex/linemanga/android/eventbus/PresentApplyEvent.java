package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when a present has been received.
 */
public class PresentApplyEvent {
}
