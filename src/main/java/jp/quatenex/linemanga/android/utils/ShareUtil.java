/*
 * Loads share content for an item in the background with ShareMessageLoadTask, then routes it to
 * the chosen destination. The destinations are FriendShareActivity or TimeLineShareActivity for
 * the LINE types, SnsShareActivity for TWITTER, the Facebook share dialog, or a plain-text system
 * share. Each public method just picks a ShareType and calls share, which shows a tagged progress
 * dialog while loading and removes it afterwards. The activity and completion dialog fields are
 * package-visible so ShareDialogCallback and DismissDialogListener can reach them. Calls belong on
 * the main thread, as AsyncTask requires.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.FriendShareActivity;
import jp.quatenex.linemanga.android.SnsShareActivity;
import jp.quatenex.linemanga.android.TimeLineShareActivity;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.ShareMessageLoadTask;

public class ShareUtil {

    /**
     * None of the public methods here passes OTHER to share.
     */
    public enum ShareType { LINE_TALK, LINE_TIMELINE, TWITTER, FACEBOOK, OTHER }

    FragmentActivity activity;
    /**
     * Completion dialog created by ShareDialogCallback after a successful Facebook share and
     * dismissed by DismissDialogListener. It is null until the first success.
     */
    CommonDialog dialog;
    /**
     * Kept so that a second request is ignored while the previous load is still running.
     */
    private ShareMessageLoadTask loadTask;

    public ShareUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    public void shareToLineTalk(ItemType type, String id, FragmentManager fragmentManager) {
        share(type, id, fragmentManager, ShareType.LINE_TALK);
    }

    public void shareToLineTimeline(ItemType type, String id, FragmentManager fragmentManager) {
        share(type, id, fragmentManager, ShareType.LINE_TIMELINE);
    }


    public void shareToTwitter(ItemType type, String id, FragmentManager fragmentManager) {
        share(type, id, fragmentManager, ShareType.TWITTER);
    }

    public void shareToFacebook(ItemType type, String id, FragmentManager fragmentManager) {
        share(type, id, fragmentManager, ShareType.FACEBOOK);
    }

    /**
     * Returns without doing anything while a previous load is RUNNING or when there is no
     * activity. A finished task does not block a new one.
     */
    private void share(ItemType type, String id, final FragmentManager fragmentManager, final ShareType shareType) {
        if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
            return;
        if (activity == null)
            return;
        loadTask = new ShareMessageLoadTask(activity, type, id, shareType) {
            @Override
            protected void onPostExecute(AsyncResult<ShareResult> r) {
                super.onPostExecute(r);
                DebugLog.trace();
                if (fragmentManager != null) {
                    // Looks up the progress dialog by the same tag used in onPreExecute, so the
                    // spinner is removed before any error or share screen appears.
                    SimpleProgressDialogFragment fragProgress = (SimpleProgressDialogFragment) fragmentManager.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                    if (fragProgress != null) {
                        fragProgress.onDismiss(fragProgress.getDialog());
                    }
                }

                // An error in the result takes priority, then a missing payload; both show an
                // error instead of sharing.
                if (r.hasError()) {
                    Utils.showError(activity, r.error);
                } else if (r.data == null){
                    Utils.showDefaultError(activity);
                } else {
                    ShareResult result = r.data;
                    switch (shareType) {
                        case LINE_TALK:
                        case LINE_TIMELINE:
                            // The LINE destinations need a valid item. Talk passes only the item,
                            // while timeline also passes the share text.
                            if (result.item == null || !result.item.isValid())
                                Utils.showDefaultError(activity);
                            else {
                                Intent intent = null;
                                switch (shareType) {
                                    case LINE_TALK:
                                        intent = FriendShareActivity.createIntent(activity, result.item);
                                        break;
                                    case LINE_TIMELINE:
                                        intent = TimeLineShareActivity.createIntent(activity, result.item, result.shareText);
                                        break;
                                    case OTHER:
                                    case FACEBOOK:
                                    case TWITTER:
                                        break;
                                }
                                // A null intent falls back to the default error message.
                                if (intent != null)
                                    startShareIntent(intent);
                                else
                                    Utils.showDefaultError(activity);
                            }
                            break;
                        case TWITTER:
                            startShareIntent(SnsShareActivity.createIntent(activity, result.item, result.shareText));
                            break;
                        case FACEBOOK:
                            CallbackManager callbackManager;
                            // Reuses the activity's own CallbackManager when the activity is a
                            // BaseFragmentActivity, otherwise creates a new one. The
                            // ShareDialogCallback registered on it shows the completion dialog on
                            // success.
                            if (activity instanceof BaseFragmentActivity) {
                                callbackManager = ((BaseFragmentActivity) activity).callbackManager;
                            } else {
                                callbackManager = CallbackManager.Factory.create();
                            }
                            ShareDialog shareDialog = new ShareDialog(activity);
                            shareDialog.registerCallback(callbackManager, new ShareDialogCallback(ShareUtil.this));
                            // For Facebook, the share text is used as the link URL and extraText
                            // as its description. When the dialog cannot display link content,
                            // nothing is shown and no error is reported.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                ShareContent.Builder contentBuilder = new ShareLinkContent.Builder();
                                contentBuilder.setContentUrl(Uri.parse(result.shareText));
                                // The cast recovers the ShareLinkContent builder type, needed for
                                // setContentDescription, after setContentUrl was called through
                                // the base builder type.
                                ShareLinkContent.Builder linkBuilder = (ShareLinkContent.Builder) contentBuilder;
                                linkBuilder.setContentDescription(result.extraText);
                                shareDialog.show(linkBuilder.build());
                            }
                            break;
                        case OTHER:
                            // Empty or null share text shows an error. Otherwise a plain-text
                            // ACTION_SEND intent is launched, and any exception while starting it
                            // is reported as the default error.
                            if (TextUtils.isEmpty(result.shareText))
                                Utils.showDefaultError(activity);
                            else {
                                try {
                                    Intent sharingIntent2 = new Intent();
                                    sharingIntent2.setAction(Intent.ACTION_SEND);
                                    sharingIntent2.setType("text/plain");
                                    sharingIntent2.putExtra(Intent.EXTRA_TEXT, result.shareText);
                                    startShareIntent(sharingIntent2);
                                } catch (Exception e) {
                                    Utils.showDefaultError(activity);
                                    if (AppConfig.debugEnabled) e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DebugLog.trace();
                if (fragmentManager != null) {
                    SimpleProgressDialogFragment fragProgress = SimpleProgressDialogFragment.newInstance();
                    fragProgress.setCancelable(false);
                    fragProgress.show(fragmentManager, SimpleProgressDialogFragment.class.getSimpleName());
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                DebugLog.trace();
                if (fragmentManager != null) {
                    SimpleProgressDialogFragment fragProgress = (SimpleProgressDialogFragment) fragmentManager.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                    if (fragProgress != null) {
                        fragProgress.onDismiss(fragProgress.getDialog());
                    }
                }
            }
        };
        // Runs on the thread pool executor, so this load does not queue behind other AsyncTasks on
        // the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Launches with startActivityForResult and a fixed request code when the activity is a
     * FragmentActivity, otherwise with a plain start. Does nothing without an activity.
     */
    private void startShareIntent(Intent intent) {
        if (activity == null) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            activity.startActivityForResult(intent, 888);
        } else {
            activity.startActivity(intent);
        }
    }
}
