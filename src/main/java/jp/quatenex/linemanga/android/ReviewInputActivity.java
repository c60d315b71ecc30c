/*
 * Reads the item type and id from the extras written by createIntent and wires the send button to
 * post. The post itself runs in an AsyncTask, so the network call stays off the main thread. The
 * posting flag is read and written on the main thread only; it drops taps while a post is running.
 * onPostExecute clears it and hides the progress view whatever the outcome. On failure the error
 * is shown and the screen stays open with the input kept, so the user can send again.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Writes a review of a book (or a product): a rating, a nickname and a text, sent to the server.
 * The caller gets RESULT_OK once the review is posted.
 */
public class ReviewInputActivity extends BaseFragmentActivity {

    private ItemType itemType;
    private String itemId;
    /**
     * True from a tap on send until the AsyncTask reports back.
     */
    private boolean posting;

    public static Intent createIntent(Context context, ItemType itemType, String itemId) {
        Intent intent = new Intent(context, ReviewInputActivity.class);
        intent.putExtra("item_type", itemType);
        intent.putExtra("item_id", itemId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.review_input_activity);
        itemType = (ItemType) getIntent().getSerializableExtra("item_type");
        itemId = getIntent().getStringExtra("item_id");

        TextView titleView = (TextView) findViewById(R.id.header_center_text_title);
        titleView.setText(jp.linebd.lbdmanga.R.string.review);
        titleView.setVisibility(View.VISIBLE);

        final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingbar);
        final EditText nicknameText = (EditText) findViewById(R.id.nickname);
        final EditText commentText = (EditText) findViewById(R.id.comment);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is cut to a whole number before sending: 3.5 stars sends "3".
                post(String.valueOf((int) ratingBar.getRating()), nicknameText.getText().toString(),
                        commentText.getText().toString());
            }
        });
    }

    private void post(final String valuation, final String nickname, final String body) {
        // A second tap while a post is running is ignored, so one review is not sent twice.
        if (posting) {
            return;
        }
        posting = true;
        final View progress = findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    API api = new API(ReviewInputActivity.this);
                    // Any type other than PRODUCT, null included, is posted as a book review.
                    if (ItemType.PRODUCT.equals(itemType)) {
                        api.postProductReview(itemId, valuation, nickname, body);
                    } else {
                        api.postBookReview(itemId, valuation, nickname, body);
                    }
                    return null;
                } catch (Exception e) {
                    // The exception is returned instead of thrown, so onPostExecute, on the main
                    // thread, can show it to the user.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                // Cleared before the error check, so a failed post can be sent again.
                posting = false;
                progress.setVisibility(View.GONE);
                if (e != null) {
                    Utils.showError(ReviewInputActivity.this, e);
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        }.execute();
    }
}
