package jp.quatenex.common.android.notice.notification.view;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the popup dialogs of notices in one style, given by the theme.
 */
public abstract class DialogBuilder extends AlertDialog.Builder {

	protected DialogBuilder(Context context, int theme) {
		super(context, theme);
	}
}
