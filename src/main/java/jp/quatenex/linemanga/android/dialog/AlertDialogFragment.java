/*
 * Shows an AlertDialog described entirely by its argument Bundle, which the nested Builder fills
 * with string-keyed entries. onAttach picks a callback receiver: the target fragment first, then
 * the parent fragment, then the activity. onCreateDialog, which the framework runs after onAttach,
 * reads the Bundle to add the title, message, buttons and item list, and sends every click to that
 * receiver. It throws when no receiver exists, unless allowNoAlertDialogInterface is true. Cancels
 * go to the same receiver, and the public dismissListener is told each time the view is destroyed.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.tapjoy.android.R;

@Deprecated
public class AlertDialogFragment extends DialogFragment {

	/**
	 * Set in onAttach and cleared in onDetach, so clicks that arrive after detach are dropped.
	 */
	private AlertDialogInterface listener;
  /**
   * Only set when no receiver was found; it is used solely to name the caller in the exception
   * from onCreateDialog.
   */
  private Class<?> callerClass;
  public DialogDismissListener dismissListener;


  @Override
	public void onAttach(Activity activity) {
    super.onAttach(activity);

		// Find the caller implementing AlertDialogInterface
    if (getTargetFragment() instanceof AlertDialogInterface) {
			listener = (AlertDialogInterface) getTargetFragment();
		} else if (getParentFragment() instanceof AlertDialogInterface) {
			listener = (AlertDialogInterface) getParentFragment();
		} else if (getActivity() instanceof AlertDialogInterface) {
			listener = (AlertDialogInterface) getActivity();
		} else {
			// Records the most specific caller, so the exception names the class that should have
			// implemented the interface.
			if (getTargetFragment() != null) {
				callerClass = getTargetFragment().getClass();
			} else if (getParentFragment() != null) {
				callerClass = getParentFragment().getClass();
			} else {
				callerClass = activity.getClass();
			}
		}
	}

  @Override
	public void onDetach() {
    super.onDetach();

		listener = null;
	}

  @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Builder.build always sets a Bundle; a fragment created without arguments would fail on the
    // first containsKey call.
    final Bundle arguments = getArguments();

    // Shared by all three buttons and by plain and single-choice items: button ids are the
    // negative DialogInterface.BUTTON_* constants, while item positions are 0 or more.
    OnClickListener onClickListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onDialogButtonClick(AlertDialogFragment.this, which);
				}
			}
		};

    // Build dialog
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (arguments.containsKey("title")) {
			builder.setTitle(arguments.getCharSequence("title"));
		}
		if (arguments.containsKey("message")) {
			builder.setMessage(arguments.getCharSequence("message"));
		}
		if (arguments.containsKey("iconId")) {
			builder.setIcon(arguments.getInt("iconId"));
		}
		if (arguments.containsKey("positiveButton")) {
			builder.setPositiveButton(arguments.getCharSequence("positiveButton"), onClickListener);
		}
		if (arguments.containsKey("negativeButton")) {
			builder.setNegativeButton(arguments.getCharSequence("negativeButton"), onClickListener);
		}
		if (arguments.containsKey("neutralButton")) {
			builder.setNeutralButton(arguments.getCharSequence("neutralButton"), onClickListener);
		}
		// itemsType 1 adds plain items, 2 single-choice items and 3 multi-choice items; any other
		// value adds no list. In each case a resource id in itemsId wins over a CharSequence array
		// in items.
		if (arguments.containsKey("itemsType")) {
			switch(arguments.getInt("itemsType")) {
				case 1:// plain item
					if (arguments.containsKey("itemsId")) {
						builder.setItems(arguments.getInt("itemsId"), onClickListener);
					} else if (arguments.containsKey("items")) {
						builder.setItems(arguments.getCharSequenceArray("items"), onClickListener);
					}
					break;
				case 2:// exclusive choice
					// Bundle.getInt returns 0 when checkedItem is absent, so the first item starts
					// selected.
					int checkedItem = arguments.getInt("checkedItem");
					if (arguments.containsKey("itemsId")) {
						builder.setSingleChoiceItems(arguments.getInt("itemsId"), checkedItem, onClickListener);
					} else if (arguments.containsKey("items")) {
						builder.setSingleChoiceItems(arguments.getCharSequenceArray("items"), checkedItem, onClickListener);
					}
					break;
				case 3:// multi-choice
					// Only the item index reaches the receiver; the isChecked flag is not passed
					// on.
					OnMultiChoiceClickListener multiChoiceListener = new OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if (listener != null) {
								listener.onDialogButtonClick(AlertDialogFragment.this, which);
							}
						}
					};
					boolean[] checkedItems = arguments.getBooleanArray("checkedItems");
					if (arguments.containsKey("itemsId")) {
						builder.setMultiChoiceItems(arguments.getInt("itemsId"), checkedItems, multiChoiceListener);
					} else if (arguments.containsKey("items")) {
						builder.setMultiChoiceItems(arguments.getCharSequenceArray("items"), checkedItems, multiChoiceListener);
					}
					break;
			}
		}

		boolean nolistener = false;
		if (arguments.containsKey("allowNoAlertDialogInterface")) {
			nolistener = arguments.getBoolean("allowNoAlertDialogInterface");
		}
		// The check runs after the builder is filled but before create, so a missing receiver
		// fails before any dialog exists.
		if (listener == null && !nolistener) {
			throw new RuntimeException(callerClass.getName() + " must implements "+ AlertDialogInterface.class.getName());
		}

		final AlertDialog dialog = builder.create();

		// The buttons exist only once the dialog is shown, so focus is changed in the show
		// listener; getButton returns null for buttons that were never added.
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogI) {
				// Keep the dialog buttons from taking focus
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if(button != null) {
					button.setFocusable(false);
					button.setFocusableInTouchMode(false);
				}
				button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if(button != null) {
					button.setFocusable(false);
					button.setFocusableInTouchMode(false);
				}
				button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				if(button != null) {
					button.setFocusable(false);
					button.setFocusableInTouchMode(false);
				}
			}
		});

		return dialog;
	}

  @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

		// Read as a Serializable so a missing key gives null, which leaves the dialog's default
		// outside-touch behaviour unchanged.
		Boolean canceledOnTouchOutside = (Boolean) this.getArguments().getSerializable("CanceledOnTouchOutside");

		if (canceledOnTouchOutside != null) {
			this.getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
		}
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message if this fragment or any parent retains its instance
		boolean retained = false;
		Fragment fragment = this;
		while (fragment != null) {
			if (fragment.getRetainInstance()) {
				retained = true;
				break;
			}
			fragment = fragment.getParentFragment();
		}
    if (getDialog() != null && retained)
			getDialog().setDismissMessage(null);

		// Runs on every view destruction, including configuration changes, not only when the user
		// closes the dialog.
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}

		super.onDestroyView();
	}

  @Override
	public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

		// Cancellation by back press or outside touch is reported separately from button clicks.
		if (listener != null) {
			listener.onDialogCancelled(this);
		}
	}



	/**
	 * Callback interface for AlertDialogFragment.
	 */
	public static interface AlertDialogInterface {
		/**
		 * Button clicked
		 *
		 * @param whichButton Button identifer or index for Items/Multi-choice dialogs
		 */
    public void onDialogButtonClick(AlertDialogFragment dialog, int whichButton);

		public void onDialogCancelled(AlertDialogFragment dialog);
	}

  /**
   * Fills the Bundle that onCreateDialog reads; only message and button labels have setters here,
   * and other keys go straight into the public arguments field.
   */
  public static class Builder {
    private Context context;
		public Bundle arguments;
		private Fragment targetFragment;
		private int requestCode;

    public Builder(Context context) {
			this.context = context;
			arguments = new Bundle();
		}

    public final Builder setMessage(int message) {
			arguments.putCharSequence("message", context.getText(message));
			return this;
		}

    public final Builder setPositiveButton(int text) {
			arguments.putCharSequence("positiveButton", context.getText(text));
			return this;
		}

    public final Builder setCancelButton() {
			// Uses the cancel string resource as the label of the negative button, so pressing it
			// reports BUTTON_NEGATIVE.
			arguments.putCharSequence("negativeButton", context.getText(R.string.cancel));
			return this;
		}

    public final AlertDialogFragment.Builder setTargetFragment(Fragment target) {
			targetFragment = target;
			// The request code is always -1; receivers tell dialogs apart by the dialog instance
			// passed to them.
			requestCode = -1;
			return this;
		}

    public final Builder setNegativeButton(int text) { arguments.putCharSequence("negativeButton", context.getText(text)); return this; }

    /**
     * Same as build.
     */
    public final AlertDialogFragment create() { return build(); }

    public final AlertDialogFragment build() {
      AlertDialogFragment ret = new AlertDialogFragment();
			ret.setArguments(arguments);
			// Defaults to cancelable when no cancelable key was put into arguments.
			ret.setCancelable(arguments.getBoolean("cancelable", true));
			if (targetFragment != null) {
				ret.setTargetFragment(targetFragment, requestCode);
			}

			return ret;
		}
	}

}
