/*
 * Runs one Activity as a queue of notices taken from NotificationDataManager.getLastNoticeList,
 * showing one notice at a time. The host activity forwards its lifecycle and key events here.
 * onResume starts showNoticesByOrder, which picks the first notice whose date window is open and
 * shows it as a full-screen page, a dialog, or skips it. Close, cancel and read handlers mark the
 * notice read, remove it from the shared list and call showNoticesByOrder again. When no notice is
 * left to show, the listener is told and the activity finishes, while terminate paths instead move
 * the task to the back.
 */
package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.android.notice.AbstractLineNoticeListener;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeStatListener;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;
import jp.quatenex.common.android.notice.notification.view.DialogBuilder;
import jp.quatenex.common.android.notice.notification.view.EventPageBaseView;
import jp.quatenex.common.android.notice.notification.view.EventPageView;
import jp.quatenex.common.android.notice.notification.view.SystemDialogBuilder;
import jp.quatenex.common.android.notice.res.NoticeLanguage;
import jp.quatenex.common.android.notice.util.LanLinkUtil;

/*
 * 이벤트, 공지, 업데이트, 점검등의 메시지를 팝업으로 띄워준다.
 */
public class NoticeNotificationActivityImpl {
	private static LogObject log = new LogObject("LAN-Activity");

	/**
	 * Host activity that receives all view, dialog, orientation and finish calls.
	 */
	private Activity activity;

	/**
	 * Set by showNoticesByOrder; readEventWebView and closeEventWebView use it to mark read and
	 * remove the page notice being shown.
	 */
	private NotificationData currentNotification = null;
	
	/**
	 * Kept so onPause can dismiss the dialog being shown.
	 */
	private Dialog mCurrentDialog = null;

	/**
	 * Non-null once a page notice has been shown; closeEventWebView marks the current notice read
	 * only in that case.
	 */
	private EventPageBaseView eventPage = null;
	
	/**
	 * True only when onResume found the running flag cleared by onPause; updateNotifications syncs
	 * with the server only then.
	 */
	private boolean mIsShowingResumed = false;
	
	public NoticeNotificationActivityImpl(Activity activity) {
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		log.debug("NoticeNotificationActivity onCreate");
		
		// Registers this activity as the running notification instance; link listeners later pass
		// it to LanLinkUtil through getNotificationInstance.
		NotificationManager.setRunning(true);
		NotificationManager.setNotificationInstance(activity);

		/*
		 * 화면 orientation 은 configuration 에 따라 바꿔준다
		 */
		int orientation = NotificationConfig.getOrientation();
		// -1 keeps the activity's default orientation.
		if (orientation != -1) {
			activity.setRequestedOrientation(orientation);
		}
	}

	public void onResume() {
		log.debug("NoticeNotificationActivity onResume");
		
		/*
		 * 실행 중 상태가 아니면 다시 실행 중으로 표시하고 재개되었음을 기록한다.
		 */
		if (!NotificationManager.isRunning()) {
			// After onPause clears the flag, the next onResume sets it again and marks the display
			// as resumed, so forceupdate and maintenance notices trigger a server sync.
			NotificationManager.setRunning(true);
			mIsShowingResumed = true;
		}
		/*
		 * 뒤로가기등으로 죽여졌다가 다시 생성되어 올 경우 리스트가 없을수도 있기 때문에<br>
		 * 이런경우는 이 액티비티를 종료 시켜준다.
		 */
		List<NotificationData> noticeList = NotificationDataManager
				.getLastNoticeList();
		if (noticeList == null || noticeList.isEmpty()) {
			finishWithEvent();
		} else {
			log.debug("onResume noticeList cnt:" + noticeList.size());
			showNoticesByOrder();
		}
	}


	public void onPause() {
		log.debug("NoticeNotificationActivity onPause");
		// dismiss does not fire the cancel listener, so the shown notice stays in the list and is
		// shown again on the next onResume.
		NotificationManager.setRunning(false);
		mIsShowingResumed = false;
		
		if (null != mCurrentDialog && mCurrentDialog.isShowing()) {
			mCurrentDialog.dismiss();
		}
	}

	public void onDestroy() {
		log.debug("NoticeNotificationActivity onDestroy");
		// Clears the shared instance so link handlers no longer reach this activity.
		NotificationManager.setNotificationInstance(null);
		
		if (eventPage != null) {
			eventPage.removeAllViews();
		}
		mCurrentDialog = null;
		eventPage = null;
		
		currentNotification = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
        // Back is consumed here. It closes a shown page notice and advances to the next notice;
        // with no page view it only re-runs showNoticesByOrder.
        case KeyEvent.KEYCODE_BACK:
            closeEventWebView();
            return true;
		}
		return false;
	}

	
	/**
	 * Notice의 출력을 순차적으로 진행하는 메소드<br>
	 * UI가 하나 닫히면 다음 UI를 생성하기 때문에 동기화 메소드로 안전성을 확보한다.
	 */
	private synchronized void showNoticesByOrder() {
		// The list is re-read on every call because handlers remove notices from it between calls.
		List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
		if (noticeList == null || noticeList.isEmpty()) {
			finishWithEvent();
			return;
		}

		NotificationData nextNotice = null;
		Iterator<NotificationData> iterator = noticeList.iterator();
		while (iterator.hasNext()) {
			NotificationData notice = iterator.next();
			// Notices outside their open/close window are skipped but not removed. For example,
			// with [A expired, B open], B is shown and A stays in the list.
			boolean valid = NotificationUtil.isValidDate(notice.getOpen(), notice.getClose(),NotificationUtil.ValidDateOption.BETWEEN_OPEN_CLOSE);
			if (valid) {
				nextNotice = notice;
				break;
			}
		}

		if (nextNotice == null) {
			/*
			 * 출력할 Notice가 없으면 종료한다.
			 */
			finishWithEvent();
			return;
		}

		log.debug("show notice id:" + nextNotice.getId() + " type:" + nextNotice.getType() + " title:" + nextNotice.getTitle());
		
		currentNotification = nextNotice; // 현재 보여지는 노티를 등록해 놓는다.

		NotificationType type = nextNotice.getType();
		// page shows a full-screen view, banner2 is dropped without display, and every other type
		// goes to the dialog path.
		switch (type) {
		case page:
			showPageNotice(nextNotice);
			break;
		case banner2:
			showBannerNotice2(nextNotice);
			break;
		default: // 팝업형 아이템을 출력
			showPopupNotice(nextNotice);
			break;
		}
	}

	/**
	 * Notifies the listener before finishing so it learns the queue is done even when nothing was
	 * shown.
	 */
	private void finishWithEvent() {
		AbstractLineNoticeListener listener = LineNoticeConfig.getListener();
		if (listener != null) {
			listener.onFinishShowNotifications();
		}

		activity.finish();
	}
	
	private void showPageNotice(final NotificationData notice) {
		// Clears views of a previous page before a new one replaces it.
		if (eventPage != null) {
			eventPage.removeAllViews();
		}

		final String noticeId = String.valueOf(notice.getId());

		eventPage = new EventPageView(activity);
		((EventPageView)eventPage).setId(notice.getId());
		((EventPageView)eventPage).setType(notice.getType());
		eventPage.setEventListener(new EventPageBaseView.EventPageListener() {
			// Per-page flag: readEventWebView runs on every read event, but the "notice" statistic
			// is sent only on the first one.
			boolean readEvent = false;
			@Override
			public void onReadEvent() {
				NoticeNotificationActivityImpl.this.readEventWebView();
				if (!readEvent) {
					readEvent = true;
					if(LineNoticeConfig.getSendStatisitcEnable()) {
						LineNotice.sendLog("notice", noticeId, null);
					}
				}
			}
			
			@Override
			public void onClickClose() {
				NoticeNotificationActivityImpl.this.closeEventWebView();
			}
		});

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// The page replaces the whole activity content at full size.
		activity.setContentView(eventPage, lp);
		eventPage.showView(notice.getContentUrl());
		
		// The "showNotice" statistic is sent on every display, including a redisplay after resume.
		if(LineNoticeConfig.getSendStatisitcEnable()) {
			LineNotice.sendLog("showNotice", noticeId, null);
		}
		
		// Send callback to user
		LineNoticeStatListener statListener = LineNoticeConfig.getLineNoticeStatListener();
		if (null != statListener) {
			statListener.onDisplayPopup(notice.getId(), notice.getType());
		}
	}
	
	private void showBannerNotice2(NotificationData nextNotice) {
		List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
		// Removing before recursing shrinks the list, so banner2 entries are consumed without
		// being displayed.
		noticeList.remove(nextNotice);
		showNoticesByOrder();
	}

	private void showPopupNotice(NotificationData nextNotice) {
		Dialog dialog = null;

		NotificationType type = nextNotice.getType();
		// forceupdate and maintenance first request a server sync, which runs only when resumed.
		// An unknown type leaves the dialog null.
		switch (type) {
		case system:
			dialog = makeNomalNotice(nextNotice);
			break;
		case update:
			dialog = makeUpdateNotice(nextNotice);
			break;
		case forceupdate:
			updateNotifications();
			dialog = makeUpdateNotice(nextNotice);
			break;
		case maintenance:
			updateNotifications();
			dialog = makeMaintenanceNotice(nextNotice);
			break;
		default:
			log.debug("showPopupNotice unknown type " + type.name());
			break;
		}

		// A notice with no dialog is removed and the next one is tried; the removal shrinks the
		// list so the recursion ends.
		if (dialog == null) {
			List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
			noticeList.remove(nextNotice);
			showNoticesByOrder();
			return;
		}
		
		// A touch outside never dismisses the dialog; on a cancelable dialog, back still cancels
		// it and fires its cancel listener.
		dialog.setCanceledOnTouchOutside(false);
		mCurrentDialog = dialog; // 현재 보여지는 팝업을 가지고 있는다.
		if (null != mCurrentDialog) {
			try {
				// A failing show is only logged; the notice stays in the list.
				mCurrentDialog.show();
			} catch (Exception e) {
				log.error("showPopupNotice e:" + e);
			}
		}
	}

	private synchronized void readEventWebView() {
		// Marks the page notice read and removes it but does not advance; advancing happens when
		// the page is closed.
		NotificationUtil.notifytReadNotification(currentNotification.getId(), currentNotification.isRepeat());
		NotificationDataManager.getLastNoticeList().remove(currentNotification);
	}

	private synchronized void closeEventWebView() {
		if (eventPage != null) {
			NotificationUtil.notifytReadNotification(currentNotification.getId(), currentNotification.isRepeat());
			NotificationDataManager.getLastNoticeList().remove(currentNotification);
			
			eventPage.setVisibility(View.GONE);
			eventPage.removeAllViews();
		}
		// Runs even with no page view, so back with an open dialog-less queue still moves on or
		// finishes.
		showNoticesByOrder();
	}

	private DialogBuilder selectDialogBuilder() {
		return new SystemDialogBuilder(activity);
	}

	/**
	 * Cancelling a normal dialog with back acts like its close button: mark read with the notice's
	 * repeat flag, remove it, show the next one.
	 */
	class NormalCancelListener implements OnCancelListener {
		private NotificationData mNotice;
		
		public NormalCancelListener(NotificationData notice) {
			mNotice = notice;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			NotificationUtil.notifytReadNotification(mNotice.getId(), mNotice.isRepeat());
			NotificationDataManager.getLastNoticeList().remove(mNotice);
			showNoticesByOrder();
		}
	}

	/**
	 * Cancelling a maintenance dialog ends the app session instead of moving to the next notice.
	 */
	class TerminateCancelListener implements OnCancelListener {
		public TerminateCancelListener(NotificationData notice) {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			forceFinishApplication();
		}
	}

	class DontShowAgainButtonListener implements OnClickListener {
		private NotificationData mNotice;
		
		public DontShowAgainButtonListener(NotificationData notice) {
			mNotice = notice;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// "Do not show" always passes false as the repeat flag, unlike the close paths, which
			// pass the notice's own flag.
			NotificationUtil.notifytReadNotification(mNotice.getId(), false);
			NotificationDataManager.getLastNoticeList().remove(mNotice);
			showNoticesByOrder();
		}
	}

	class NormalCloseButtonClickListener implements OnClickListener {
		protected NotificationData mNotice;
		
		public NormalCloseButtonClickListener(NotificationData notice) {
			mNotice = notice;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			NotificationUtil.notifytReadNotification(mNotice.getId(), mNotice.isRepeat());
			NotificationDataManager.getLastNoticeList().remove(mNotice);
			showNoticesByOrder();
		}
	}

	class NormalLinkButtonClickListener extends NormalCloseButtonClickListener {
		public NormalLinkButtonClickListener(NotificationData notice) {
			super(notice);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The parent runs first, so the notice is marked, removed and the next one queued
			// before the link opens. The link is then tried as a web link, then a LAN link, and
			// otherwise handed to another app.
			super.onClick(dialog, which);

			String url = mNotice.getLinkUrl();
			log.debug("NormalLinkButton url -> " + url);
			if (StringUtils.isEmpty(url))
				return;

			// check link
			if (LanLinkUtil.checkAndExecuteWebLink(NotificationManager.getNotificationInstance(), url))
				return;
			if (LanLinkUtil.checkAndExecuteLanLink(NotificationManager.getNotificationInstance(), url))
				return;
			/*
			 * 위의 두가지 경우를 제외하면 마지막으로 어떤 하나의 앱으로 넘겨준다.
			 */
			LanLinkUtil.sendLinkToApp(url);
		}
	}

	class LinkAndTerminateButtonClickListener implements OnClickListener {
		private NotificationData mNotice;
		
		public LinkAndTerminateButtonClickListener(NotificationData notice) {
			mNotice = notice;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Opens the notice link in a browser, then moves the task to the back instead of
			// showing further notices.
			LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), mNotice.getLinkUrl());
			forceFinishApplication();
		}
	}

	class TerminateButtonListener implements OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Ends the session without marking the notice read, so it remains in the list.
			dialog.dismiss();
			forceFinishApplication();
		}
	}

	class ForceUpdateLinkButtonListener implements OnClickListener {
		private NotificationData mNotice;
		
		public ForceUpdateLinkButtonListener(NotificationData notice) {
			super();
			mNotice = notice;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			String linkUrl = mNotice.getLinkUrl();
			String marketUrl = mNotice.getMarketAppLink();
			log.debug("ForceUpdateLinkButtonListener linkUrl:" + linkUrl + " market:" + marketUrl);
			/*
			 * 업데이트를 진행하던 안드로이드 마켓을 활용하던 하나의 작업만 수행하고 어플리케이션을 강제 종료한다.
			 */
			if (!LanLinkUtil.checkAndExecutePlayStore(NotificationManager.getNotificationInstance(), marketUrl)) {
				if (StringUtils.isEmpty(linkUrl)) {
					linkUrl = marketUrl;
				}
				LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), linkUrl);
			}
			forceFinishApplication();
		}
	}

	class UpdateLinkButtonClickListener extends NormalCloseButtonClickListener {
		public UpdateLinkButtonClickListener(NotificationData notice) {
			super(notice);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes and advances first, then opens the Play Store or, failing that, a browser
			// with linkUrl; there is no fallback to the market link here.
			super.onClick(dialog, which);

			String linkUrl = mNotice.getLinkUrl();
			String marketUrl = mNotice.getMarketAppLink();
			log.debug("UpdateLinkButtonClickListener linkUrl:" + linkUrl + " marketUrl:" + marketUrl);
			/*
			 * 업데이트를 진행하던 안드로이드 마켓을 활용하던 하나의 작업만 수행해야 함.
			 */
			if (LanLinkUtil.checkAndExecutePlayStore(NotificationManager.getNotificationInstance(), marketUrl))
				return;
			LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), linkUrl);
		}
	}

	private void updateNotifications() {
		log.debug("updateNotifications mIsShowingResumed " + mIsShowingResumed);
		// The sync runs only after a pause and resume.
		if (mIsShowingResumed) {
			NotificationManager.syncNoticeWithServer();
		}
	}
	
	private Dialog makeNomalNotice(NotificationData notice) {
		DialogBuilder dialogBuilder = selectDialogBuilder();
		dialogBuilder.setTitle(notice.getTitle());
		dialogBuilder.setMessage(notice.getBody());
		dialogBuilder.setCancelable(true);

		// Button sets by format: 2 gives link and close, 3 gives later and do-not-show, 4 gives
		// link, later and do-not-show, and any other value gives a single OK that closes.
		if (notice.getFormat() == 2) {
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("go_link"), new NormalLinkButtonClickListener(notice));
			dialogBuilder.setNegativeButton(NoticeLanguage.getString("close"), new NormalCloseButtonClickListener(notice));
		} else if (notice.getFormat() == 3) {
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
			dialogBuilder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));
		} else  if (notice.getFormat() == 4) {
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("go_link"), new NormalLinkButtonClickListener(notice));
			dialogBuilder.setNeutralButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
			dialogBuilder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));
		} else {
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("ok"), new NormalCloseButtonClickListener(notice));
		}
		dialogBuilder.setOnCancelListener(new NormalCancelListener(notice));
		return dialogBuilder.create();
	}

	private Dialog makeUpdateNotice(NotificationData notice) {
		DialogBuilder dialogBuilder = selectDialogBuilder();
		dialogBuilder.setTitle(notice.getTitle());
		dialogBuilder.setMessage(notice.getBody());
		// A forced update cannot be cancelled and has only the update button, which always ends
		// the session, so no cancel listener is set.
		if (notice.getType() == NotificationType.forceupdate) {
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("update"), new ForceUpdateLinkButtonListener(notice));
		} else {
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("update"), new UpdateLinkButtonClickListener(notice));
			// Format 2 offers later and do-not-show; any other format offers only close.
			if (notice.getFormat() == 2) {
				dialogBuilder.setNeutralButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
				dialogBuilder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));
			} else {
				dialogBuilder.setNegativeButton(NoticeLanguage.getString("close"), new NormalCloseButtonClickListener(notice));
			}
			dialogBuilder.setOnCancelListener(new NormalCancelListener(notice));
		}
		return dialogBuilder.create();
	}

	private Dialog makeMaintenanceNotice(NotificationData notice) {
		DialogBuilder dialogBuilder = selectDialogBuilder();
		dialogBuilder.setTitle(notice.getTitle());
		dialogBuilder.setMessage(notice.getBody());
		dialogBuilder.setCancelable(true);

		/*
		 * format이 2인 경우에만 내용 보기 버튼이 추가되고 종료 버튼은 항상 노출된다.
		 */
		if (notice.getFormat() == 2) { 
			dialogBuilder.setPositiveButton(NoticeLanguage.getString("show_contents"), new LinkAndTerminateButtonClickListener(notice));
		}
		dialogBuilder.setNegativeButton(NoticeLanguage.getString("terminate"), new TerminateButtonListener());
		
		// white list 사용자의 경우 special pass 버튼을 추가해준다.
		if (NotificationUtil.isWhiteListMaintenance(notice)) {
			dialogBuilder.setNeutralButton("WhiteListUser", new NormalCloseButtonClickListener(notice));
		}
		
		// Back on a maintenance dialog terminates, just like the terminate button.
		dialogBuilder.setOnCancelListener(new TerminateCancelListener(notice));
		return dialogBuilder.create();
	}
	
    private void forceFinishApplication() {
   		// moveTaskToBack(true) sends the whole task to the background without finishing the
   		// activity. The listener is told afterwards.
   		activity.moveTaskToBack(true);
    		
    	// 리스너에게 백투스택을 호출했음을 알린다.
    	AbstractLineNoticeListener listener = LineNoticeConfig.getListener();
		if (listener != null) {
			listener.onMoveTaskToBack();
		}
    }
	
}
