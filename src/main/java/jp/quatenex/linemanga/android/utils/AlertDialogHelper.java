/*
 * Wraps a Context to build the app's CommonDialog variants with localized text. Both public
 * builder methods go through buildDialog, which uses the localized cancel label and no cancel
 * click listener; callers show the returned builder themselves. showNotEnoughCoinDialog builds and
 * shows a titled list dialog whose items come from a string array resource. createOkDialog returns
 * an unshown dialog whose only visible button carries the OK label.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.CoinPurchaseActivity;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.dialog.CommonDialog;

public class AlertDialogHelper {

	/**
	 * Public and never assigned in this class. OpenLineShopListener dismisses it, so whoever shows
	 * the dialog must store it here first.
	 */
	public CommonDialog dialog;
	public Context context;
	
	public AlertDialogHelper(Context context) {
		this.context = context;
	}
	
	public final String getString(int resID) {
		return this.context.getString(resID);
	}
	
	/**
	 * The varargs are passed on as the format arguments of the resource string.
	 */
	public final String getFormattedString(int resID, Object ... param) {
		return this.context.getString(resID, param);
	}
	
	/**
	 * Sets the message, the OK and cancel labels and the OK listener. The cancel click listener is
	 * always null, and dismissListener may be null, as buildDialogWithCancel passes it.
	 */
	private CommonDialog.DialogBuilder buildDialog(final String text, final String okStr, final View.OnClickListener okListener,final String cancelStr, final DialogInterface.OnDismissListener dismissListener) {
		CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(context);
		builder
		.setMessageText(text)
		.setOkText(okStr)
		.setCancelText(cancelStr)
		.setOkListener(okListener)
		.setCancelListener((View.OnClickListener) null)
		.setDismissListener(dismissListener);
		return builder;
	}

	public final CommonDialog.DialogBuilder buildDialogWithCancel(String text, String okStr, View.OnClickListener okListener) {
		return buildDialog(text, okStr, okListener, getString(R.string.lm_cancel), null);
	}

	public final CommonDialog.DialogBuilder buildDialogWithDismiss(String text, String okStr, View.OnClickListener okListener,DialogInterface.OnDismissListener dismissListener) {
		return buildDialog(text, okStr, okListener, getString(R.string.lm_cancel), dismissListener);
	}

	public final void showNotEnoughCoinDialog(final CoinData coinData, final BaseFragmentActivity activity) {
		// The order of items in the resource array decides what each position does. Position 0
		// opens coin purchase, position 1 calls handlePendingNotice, and any other position does
		// nothing.
		String[] dataStringArray = context.getResources().getStringArray(R.array.not_enough_coin);
		List<String> dataList = new ArrayList<String>();
		if (dataStringArray.length > 0) {
			for (String coinChargeText:dataStringArray) {
				dataList.add(coinChargeText);
			}
		}
		CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(context);
		CustomSpannableManager message = new CustomSpannableManager();
		message.appendText(getString(R.string.charge_please_1));
		// The second part shows the user's total coins, formatted by Utils.formatNumber, in the
		// greyish colour.
		message.appendColoredText(getFormattedString(R.string.charge_please_2, Utils.formatNumber(coinData.getTotalCoin())),context.getResources().getColor(R.color.greyish));
		builder
		.hideButtons()
		.setTitle(getString(R.string.no_enough_coin))
		.setListItems(dataList, new CommonDialog.OnItemClickListener() {
			@Override
			public void onItemPicked(int position) {
				switch(position) {
					case 0:// COIN_CHARGE
						Intent intent = new Intent(activity, CoinPurchaseActivity.class);
						activity.startActivity(intent);
					break;
					case 1:
						activity.handlePendingNotice();
						break;
				}
			}
		})
		.setMessageSpanned(message.text)
		.setCenterTitle()
		.show(activity.getSupportFragmentManager());
	}

	/**
	 * The OK button is hidden and the OK label is put on the cancel button instead, so that one
	 * button is the only one shown. The builder's dialog is returned without being shown.
	 */
	public final CommonDialog createOkDialog(final String text, final DialogInterface.OnDismissListener onDismissListener) {
		CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(context);
		return builder
		.setMessageText(text)
		.hideOkButton()
		.setCancelText(getString(R.string.lm_ok))
		.setDismissListener(onDismissListener)
		.dialog;
	}
}
