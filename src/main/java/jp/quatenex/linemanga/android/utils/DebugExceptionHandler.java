/*
 * Records uncaught exceptions and offers to upload them on a later run. uncaughtException turns
 * the throwable's stack trace into text, stores it under "LineMangaStackTrace" in the default
 * shared preferences, then hands the crash to the handler that was the default when this class was
 * initialised. showPendingCrashReport reads that key back, removes it and, if the user confirms,
 * starts SendReportTask. That task uploads the text through API.sendStackTrace on a background
 * thread and writes it back under the same key when the upload fails.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.model.API;

import org.json.JSONException;

public class DebugExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Set once in the static initialiser, which runs before any instance can exist. Even after an
     * instance is installed as the default handler, this still holds the earlier handler, so
     * delegating to it does not loop back here.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    static
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public DebugExceptionHandler(Context paramContext)
    {
        this.context = paramContext;
    }

    public static void showPendingCrashReport(Context context)
    {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String stackTrace = pref.getString("LineMangaStackTrace", null);
        if (stackTrace != null)
        {
            // The key is removed before the dialog is shown, so a stored trace is offered only
            // once, whether the user sends it or dismisses it, unless sending it fails.
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("LineMangaStackTrace");
            editor.commit();
            (new AlertDialogHelper(context)).buildConfirmDialog("確認", "前回クラッシュ時のログを送信してもよろしいでしょうか？", "送信", new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    (new SendReportTask(context)).execute(new String[] {stackTrace});
                }
            }).create().show();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwObj)
    {
        StringWriter stringWriter = new StringWriter();
        throwObj.printStackTrace(new PrintWriter(stringWriter));
        SharedPreferences.Editor localEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        localEditor.putString("LineMangaStackTrace", stringWriter.toString());
        // commit() writes synchronously, so the trace is on disk before the delegated handler runs
        // and may end the process.
        localEditor.commit();
        defaultHandler.uncaughtException(thread, throwObj);
        return;
    }

    static class SendReportTask extends AsyncTask<String, Integer, Void>
    {
        private Context context;
        private boolean sent;
        public SendReportTask(Context paramContext)
        {
            this.context = paramContext;
        }

        @Override
        protected Void doInBackground(String[] arg) {
            String str;
            try {
                str = arg[0];
                new API(this.context).sendStackTrace(str);
                sent = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (AuthException e) {
                e.printStackTrace();
            } catch (InvalidResponseException e) {
                e.printStackTrace();
            }

            // sent stays false after any of the four caught exceptions, so the trace is stored
            // again for the next showPendingCrashReport call.
            if (!sent) {
                PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("LineMangaStackTrace", arg[0]).commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground and picks the success or failure toast
            // from sent.
            Toast.makeText(this.context, sent ? "送信しました" : "送信に失敗しました", Toast.LENGTH_SHORT).show();
        }
    }
}
