package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.fragment.ShortenChargeFragment;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAd;

/**
 * Shortens the wait for a serial's next free episode: hosts ShortenChargeFragment (share with LINE
 * friends, or watch a video). Started for result 101, on which the caller reloads the serial.
 */
public class ShortenChargeActivity extends BaseVideoRewardActivity {

    public Product product;
    public AdfurikunMovieNativeAd movieReward;

    public static void start(Activity activity, Product product, String bookId) {
        Intent intent = new Intent(activity, ShortenChargeActivity.class);
        intent.putExtra("product", product);
        intent.putExtra("book_id", bookId);
        activity.startActivityForResult(intent, 101);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.base_frame_layout_activity);
        product = (Product) getIntent().getSerializableExtra("product");
        // the reward video's completion names the serial (product_id) and the episode (book_id)
        contentId = product.id;
        productId = getIntent().getStringExtra("book_id");
        initMovieReward();
        movieReward = videoRewardManager.movieReward;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, ShortenChargeFragment.newInstance(product, getIntent().getStringExtra("book_id")))
                    .commitAllowingStateLoss();
        }
    }

    public void startMovieReward() {
        if (movieReward != null && movieReward.isPrepared()) {
            movieReward.play();
        }
    }
}
