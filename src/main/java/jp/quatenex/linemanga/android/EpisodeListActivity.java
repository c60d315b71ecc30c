/*
 * Hosts the episode list for one product, choosing a periodic or an indies list fragment from the
 * extras written by the two factory methods. onCreate checks the item type and id, and any missing
 * value leads to the default error and finish. A book chosen in the fragment goes back to the
 * caller as "selectedId", which getSelectedId reads. A granted reward or a result for request code
 * 101 reloads the periodic fragment's detail, and a result for request code 888 posts an
 * UnlockEpisodeFromEpisodeList event.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.eventbus.UnlockEpisodeFromEpisodeList;
import jp.quatenex.linemanga.android.fragment.BasePeriodicSeriesListFragment;
import jp.quatenex.linemanga.android.fragment.IndiesProductSeriesListFragment;
import jp.quatenex.linemanga.android.fragment.PeriodicProductSeriesListFragment;
import jp.quatenex.linemanga.android.utils.Utils;

public class EpisodeListActivity extends BaseVideoRewardActivity implements
        AlertDialogFragment.AlertDialogInterface,
        IndiesProductSeriesListFragment.IndiesProductItemListListener,
        PeriodicProductSeriesListFragment.PeriodicProductItemListListener {

    /**
     * 定期刊の書籍一覧
     */
    public static Intent createProductIntent(Context context, String productId, String title, boolean isPrivatePurchase, boolean isLightNovel, String nowReadingId) {
        // The extra keys here must match the ones onCreate reads; isPrivate and isLightNovel are
        // read only for PRODUCT.
        Intent intent = new Intent(context, EpisodeListActivity.class);
        intent.putExtra("itemType", ItemType.PRODUCT);
        intent.putExtra("id", productId);
        intent.putExtra("title", title);
        intent.putExtra("isPrivate", isPrivatePurchase);
        intent.putExtra("isLightNovel", isLightNovel);
        intent.putExtra("nowReadingId", nowReadingId);
        return intent;
    }

    /**
     * インディーズ作品の書籍一覧
     */
    public static Intent createIndiesProductIntent(Context context, String productId, String title, String nowReadingId) {
        // Writes no isPrivate or isLightNovel extras, since the indies branch of onCreate does not
        // read them.
        Intent intent = new Intent(context, EpisodeListActivity.class);
        intent.putExtra("itemType", ItemType.INDIES_PRODUCT);
        intent.putExtra("id", productId);
        intent.putExtra("title", title);
        intent.putExtra("nowReadingId", nowReadingId);
        return intent;
    }

    /**
     * Returns null for a null intent, and also when the extra is absent from a non-null one.
     */
    public static String getSelectedId(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            return intent.getStringExtra("selectedId");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.base_frame_layout_activity);

        Intent intent = getIntent();
        ItemType itemType = (ItemType) intent.getSerializableExtra("itemType");
        // A missing or wrongly typed extra ends here before any fragment is built.
        if (itemType == null) {
            showErrorAndFinish();
            return;
        }

        BasePeriodicSeriesListFragment contentFragment = null;

        if(ItemType.PRODUCT.equals(itemType)) {
            String id = intent.getStringExtra("id");
            boolean isPrivatePurchase = intent.getBooleanExtra("isPrivate", false);
            boolean isLightNovel = intent.getBooleanExtra("isLightNovel", false);

            String nowReadingId = intent.getStringExtra("nowReadingId");
            // A null or empty id leaves contentFragment null, which the check below turns into
            // error and finish.
            if (!TextUtils.isEmpty(id)) {
                contentFragment = PeriodicProductSeriesListFragment.newInstance(id, isPrivatePurchase, isLightNovel, nowReadingId);
            }
        } else if (ItemType.INDIES_PRODUCT.equals(itemType)) {
            String id = intent.getStringExtra("id");
            String nowReadingId = intent.getStringExtra("nowReadingId");
            if (!TextUtils.isEmpty(id)) {
                contentFragment = IndiesProductSeriesListFragment.newInstance(id, nowReadingId);
            }
        } else {
            showErrorAndFinish();
            return;
        }

        if (contentFragment == null) {
            showErrorAndFinish();
            return;
        }

        // The "contentFragment" tag is how refreshContentFragment finds the fragment again;
        // commitAllowingStateLoss lets the commit go through even if state was already saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, contentFragment, "contentFragment").commitAllowingStateLoss();
    }

    private void showErrorAndFinish() {
        Utils.showDefaultError(this);
        finish();
    }

    @Override
    protected final void onRewardGranted() {
        super.onRewardGranted();
        refreshContentFragment();
    }

    private void refreshContentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("contentFragment");
        // Only the periodic list reloads; an indies fragment or no fragment makes the call do
        // nothing.
        if (fragment instanceof PeriodicProductSeriesListFragment) {
            ((PeriodicProductSeriesListFragment) fragment).loadPeriodicDetail();
        }
    }

    @Override
    public final void onBookSelected(String bookId) {
        // The id goes back under "selectedId", the key getSelectedId reads.
        Intent intent = new Intent();
        intent.putExtra("selectedId", bookId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment alertDialogFragment) {
        // no op
    }

    /**
     * Either list ending also closes this activity.
     */
    @Override
    public final void onItemListDestroyed() {
        finish();
    }

    @Override
    public final void onListDestroyed() {
        finish();
    }

    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialog, int whichButton) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Neither branch looks at resultCode, so both request codes act on any result, including a
        // cancelled one.
        if (requestCode == 888) {
            EventBus.getDefault().post(new UnlockEpisodeFromEpisodeList());
        }

        if (requestCode == 101) {
            refreshContentFragment();
        }
    }
}
