/*
 * A non-cancelable dialog with a progress bar and a close button for download progress. Callers
 * push values through setProgress and learn about closing through closeListener. That listener
 * runs both when the button is tapped and when the dialog is cancelled, and it is cleared on
 * dismiss. The views exist only after the Dialog's own onCreate, so setProgress calls made before
 * then are dropped.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;

public class DownloadProgressDialogFragment extends DialogFragment
{
    public static final String TAG = DownloadProgressDialogFragment.class.getSimpleName();
    /**
     * Held only in this field and not in the arguments, so the caller must set it on the instance
     * it shows.
     */
    public View.OnClickListener closeListener;
    ProgressBar progressBar;
    Button closeButton;

    public static DownloadProgressDialogFragment newInstance()
    {

        Bundle args = new Bundle();
        // Becomes the progress bar maximum in the dialog's onCreate, so setProgress takes values
        // from 0 to 100.
        args.putInt("MAX", 100);

        DownloadProgressDialogFragment fragment = new DownloadProgressDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public final void setProgress(int progress)
    {
        // The bar is null until the dialog's content view is inflated, and calls made before that
        // are ignored.
        if (progressBar != null)
        {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (closeListener != null)
        {
            // Passes the close button as the view, so the listener sees the same source whether
            // the user tapped close or the dialog was cancelled.
            closeListener.onClick(closeButton);
        }
        DebugLog.trace();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog)
        {
            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                setContentView(R.layout.popupprogress);
                progressBar = (ProgressBar) findViewById(R.id.progress);

                Bundle args = getArguments();
                if (args != null)
                {
                    int max = args.getInt("MAX", 100);
                    progressBar.setMax(max);
                } else
                {
                    progressBar.setMax(100);
                }

                closeButton = (Button) findViewById(R.id.close);
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (closeListener != null)
                        {
                            closeListener.onClick(view);
                        }
                    }
                });

                final ViewGroup dialogTitle = (ViewGroup) findViewById(R.id.progress_layout);
                // Utils.expandTouchArea runs in a posted Runnable so that it runs after the layout
                // pass, once the close button has bounds.
                dialogTitle.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utils.expandTouchArea(closeButton, -10, -10, 10, 10);
                    }
                });
            }
        };

        // DialogFragment applies its own cancelable flag to the dialog, so Back presses and
        // outside taps do not cancel it.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Clearing the listener stops a reused fragment from calling back an earlier caller, and
        // resetting the bar makes the next show start at 0.
        closeListener = null;
        progressBar.setProgress(0);
    }
}
