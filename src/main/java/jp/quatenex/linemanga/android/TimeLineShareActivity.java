/*
 * Shows a screen for sharing one item (a book, indies book, indies product or product) to the
 * timeline with a message the user can edit. onCreate reads the Item and an optional prefilled
 * message from the launching Intent. It then fills the title, author, explanation and thumbnail
 * according to the item type. If the item is missing, invalid or of an unhandled type, the screen
 * closes with an error after one second. The send button builds a LineTimeLineShareTask from the
 * item and the current text, and the task's callbacks show and dismiss the shared progress dialog
 * and report the outcome.
 */
package jp.quatenex.linemanga.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.exception.LineTimeLineMessageTooLongException;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.LineTimeLineShareTask;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class TimeLineShareActivity extends ShareBaseActivity {

	Item item = null;
	private ProgressBar progressBar;
	ProgressDialog progressDialog;
	private String shareMessage;
	private LineTimeLineShareTask shareTask = null;
	private EditText messageEditText;

	/**
	 * The unit_id argument is stored under the "SHARE_MESSAGE" key, which onCreate reads back as
	 * the initial text of the message box.
	 */
	public static Intent createIntent(Context context, Item item, String unit_id) {
		Intent intent = new Intent(context, TimeLineShareActivity.class);
		intent.putExtra("ITEM", item);
		intent.putExtra("SHARE_MESSAGE", unit_id);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard visible so the message box can be typed into as soon as the
		// screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(jp.linebd.lbdmanga.R.layout.sharetimeline);
		Intent intent = getIntent();

		this.item = (Item) intent.getSerializableExtra("ITEM");
		this.shareMessage = intent.getStringExtra("SHARE_MESSAGE");

		// This return happens before any view is looked up, so progressBar is still null when
		// closeAfterDelay runs; its null check covers that case.
		if (this.item == null || !this.item.isValid()) {
			closeAfterDelay();
			return;
		}

		Utils.setBackgroundTileRepeat(findViewById(R.id.preview_base));

		TextView header_title = (TextView) findViewById(R.id.header_center_text_title);
		header_title.setText(jp.linebd.lbdmanga.R.string.to_timeline);
		header_title.setVisibility(View.VISIBLE);

		findViewById(R.id.cancel_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});

		findViewById(R.id.comment_length).setVisibility(View.GONE);

		messageEditText = (EditText) findViewById(R.id.edittext);
		attachTapToFocus((ScrollView)findViewById(R.id.scroll_view), messageEditText);

		TextView send = (TextView) findViewById(R.id.send);
		send.setText(jp.linebd.lbdmanga.R.string.send);
		send.setOnClickListener(new sendButtonClickListener());

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(jp.linebd.lbdmanga.R.string.sending));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		TextView title = (TextView) findViewById(R.id.title);
		TextView author = (TextView) findViewById(R.id.author);
		TextView explanation = (TextView) findViewById(R.id.explanation);

		switch (item.getItemType()) {
		case BOOK:
			Book book = (Book) item.getItem();
			title.setText(book.getDisplayName());
			author.setText(book.authorName);
			explanation.setText(book.explanation);

			// Prefers the square image from the thumbnail set and falls back to the single
			// thumbnail URL only when getThumbnails() returns null.
			String thumbnailUrl = (book.getThumbnails() != null ? book
					.getThumbnails().getSquare().getUrl() : book.getThumbnail());
			loadThumbnail(thumbnailUrl);
			break;
		case INDIES_BOOK:
			IndiesBook indies_book = (IndiesBook) item.getItem();
			title.setText(indies_book.getDisplayName());
			author.setText(indies_book.getAuthorName());
			explanation.setText(indies_book.getExplanation());
			loadThumbnail(indies_book.getSquareThumbnail());
			break;
		case INDIES_PRODUCT:
			IndiesProduct indies_product = (IndiesProduct) item.getItem();
			title.setText(indies_product.getName());
			author.setText(indies_product.getAuthorName());
			explanation.setText(indies_product.getExplanation());
			loadThumbnail(indies_product.getSquareThumbnail());
			break;
		case PRODUCT:
			Product product = (Product) item.getItem();
			title.setText(product.name);
			author.setText(product.author_name);
			explanation.setText(product.explanation);
			loadThumbnail(product.getSquareThumb());
			break;
		// Unlike the invalid-item check, this branch does not return, so the prefilled message is
		// still set before the delayed close finishes the activity.
		default:
			closeAfterDelay();
			break;
		}
		if (!TextUtils.isEmpty(shareMessage)) {
			messageEditText.setText(shareMessage);
			// Puts the caret after the prefilled text so that typing appends to it.
			messageEditText.setSelection(messageEditText.length());
		}

	}

	/**
	 * Every exit goes through finish, including cancel and the delayed error close, so all of them
	 * use the close animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(jp.linebd.lbdmanga.R.anim.close_enter, jp.linebd.lbdmanga.R.anim.close_exit);
	}

	private void loadThumbnail(String thumbUrl) {
		// A null or empty URL skips loading and leaves the image and its progress view as the
		// layout defines them.
		if (TextUtils.isEmpty(thumbUrl))
			return;

		ImageView thumb = (ImageView) findViewById(R.id.img);
		View progress = findViewById(R.id.image_progress);
		// The callback is handed the image's progress view so that the load state can update it.
		LineManga.getPicasso().load(thumbUrl).into(thumb, new PicassoLoadingViewHoldCallback(progress));
	}

	/**
	 * Hides the progress bar, then waits 1000 ms before showing the default error and finishing.
	 * The Handler is created on the UI thread, so the runnable runs there as well.
	 */
	private void closeAfterDelay() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Utils.showDefaultError(TimeLineShareActivity.this);
				finish();
			}

		}, 1000);
	}

	class sendButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String message = messageEditText.getText().toString();

			// A new task is started only when there is none or the previous one is no longer
			// RUNNING. Taps during a running send are ignored, which prevents duplicate posts.
			if (shareTask == null
					|| shareTask.getStatus() != AsyncTask.Status.RUNNING) {

				LineTimeLineShareTask.LineTimeLineShare lineTimeLineShare = LineTimeLineShareTask.LineTimeLineShare.create(item,
						message);
				shareTask = new LineTimeLineShareTask(TimeLineShareActivity.this,lineTimeLineShare) {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog.show();
					}

					@Override
					protected void onPostExecute(AsyncResult res) {
						super.onPostExecute(res);
						progressDialog.dismiss();
						// A message-too-long failure gets its own toast; every other error gets
						// the generic timeline error.
						if (res.hasError()) {
							if (res.error instanceof LineTimeLineMessageTooLongException) {
								Toast.makeText(
										TimeLineShareActivity.this,
										TimeLineShareActivity.this
												.getString(jp.linebd.lbdmanga.R.string.error_timeline_too_long),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										TimeLineShareActivity.this,
										TimeLineShareActivity.this
												.getString(jp.linebd.lbdmanga.R.string.error_timeline_default_error),
										Toast.LENGTH_SHORT).show();
							}

						} else {
							// A null result or one that does not report success falls through to
							// the generic error toast.
							ShareResult result = (ShareResult) res.data;
							if (result != null && result.isShareSuccess()) {
								String successMessage = getString(jp.linebd.lbdmanga.R.string.send_complete);
								// When the server supplies a message, it replaces the default
								// send_complete text.
								if (result.hasMessage()) {
									successMessage = result.getMessage();
								}

								// Result code 1 is set only when reading-ahead is enabled;
								// otherwise the activity's result is left untouched.
								if (result.isEnableReadingAhead()) {
									setResult(1);
								}
								// The success dialog receives the chosen message, the shared item
								// and the free-coin flag from the result.
								showShareSuccessDialog(successMessage, item, result.showFreeCoin());
							} else {
								Toast.makeText(
										TimeLineShareActivity.this,
										getString(jp.linebd.lbdmanga.R.string.error_timeline_default_error),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				};
				shareTask.execute();
			}
		}

	}

}
