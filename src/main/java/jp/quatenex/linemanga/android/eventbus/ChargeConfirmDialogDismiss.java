package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when the episode charge confirmation dialog is dismissed.
 */
public class ChargeConfirmDialogDismiss {
}
