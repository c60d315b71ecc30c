/*
 * Shows a horizontal strip of banner images in one of two pagers inherited from BaseItemPager,
 * chosen by BannerItemType: HOME_TOP_TABLET, INDIES_TOP_TABLET and STORE_TOP use loopPager with
 * LoopBannerPagerAdapter and a six-second auto-advance, and every other type uses pager with
 * BannerPagerAdapter. The constructor sets margin and padding on the pager that type will use.
 * setBanners stores the list, shows that pager, hides the other, sizes it through getViewHeight
 * and installs a fresh adapter. Both adapters inflate common_banner_item, size it by the type's
 * aspect ratio, load the image and pass taps to itemViewClickListener with position, type and
 * banner. The shared handler and autoScrollTask drive the auto-advance, which setBanners and an
 * attach listener cancel and restart.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.BannerData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class CommonBannerPager extends BaseItemPager<BannerData> {
    private ArrayList<? extends BannerData> banners;
    /**
     * Fixed at construction and read by every sizing, layout and adapter decision below.
     */
    private BannerItemType itemType;
    private BannerPagerAdapter pagerAdapter;
    private Runnable autoScrollTask;
    private Handler handler;
    private LoopBannerPagerAdapter loopAdapter;

    public enum BannerItemType {
        HOME_TOP(0.678470f, "home_top_banner"),
        HOME_TOP_TABLET(0.56285f, "home_top_banner"),
        HOME_PERIODIC_RECOMMEND(1.0f, "home_periodic_recommend"),
        HOME_EVENT(0.504420f, "store_event_banner"),
        STORE_TOP(1.292390f, "store_top_banner"),
        FREE_TOP(1.0f, "periodic_top_banner"),
        FREE_TOP_TABLET(1.0f, "periodic_top_banner"),
        INDIES_TOP(0.678470f, "indies_top_banner"),
        INDIES_TOP_TABLET(0.56285f, "indies_top_banner");

        float aspectRatio;
        public String bannerName;

        BannerItemType(float aspectRatio, String bannerName) {
            this.aspectRatio = aspectRatio;
            this.bannerName = bannerName;
        }
    }

    public CommonBannerPager(Context context, BannerItemType type) {
        super(context);
        this.itemType = type;
        // The pager configured in each branch must match the one setBanners makes visible for the
        // same type; the three loop types set up loopPager, all others set up pager.
        if (this.itemType == BannerItemType.HOME_TOP || this.itemType == BannerItemType.FREE_TOP || this.itemType == BannerItemType.INDIES_TOP || this.itemType == BannerItemType.FREE_TOP_TABLET) {
            this.pager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
            this.pager.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.common_side_margin), 0, this.context.getResources().getDimensionPixelSize(R.dimen.common_side_margin), 0);
        } else if (this.itemType == BannerItemType.HOME_TOP_TABLET || this.itemType == BannerItemType.INDIES_TOP_TABLET) {
            this.loopPager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
            // Padding on each side is half of one item plus two side margins plus one page margin,
            // with the int cast applied before the integer division: itemWidth 300, sideMargin 16,
            // pagerMargin 8 gives (300 + 32 + 8) / 2 = 170 px. The fields are read right after
            // super(context), so their values at that point decide it.
            this.loopPager.setPadding((int) (this.itemWidth + this.sideMargin * 2.0f + this.pagerMargin) / 2, 0, (int) (this.itemWidth + this.sideMargin * 2.0f + this.pagerMargin) / 2, 0);
        } else if (this.itemType == BannerItemType.STORE_TOP) {
            this.loopPager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
            this.loopPager.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.store_top_banner_pager_padding), 0, this.context.getResources().getDimensionPixelSize(R.dimen.store_top_banner_pager_padding), 0);
        } else {
            this.pager.setPageMargin(this.context.getResources().getDimensionPixelSize(R.dimen.banner_view_pager_margin));
            this.pager.setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.common_side_margin), 0, this.context.getResources().getDimensionPixelSize(R.dimen.common_side_margin), 0);
        }
    }

    public final void setBanners(ArrayList<? extends BannerData> banners) {
        this.banners = banners;
        // The pending post must be cancelled on the old handler before it is replaced, otherwise
        // it would still fire and re-post itself on the new handler, leaving two advance chains.
        if (this.handler != null && this.autoScrollTask != null) {
            this.handler.removeCallbacks(this.autoScrollTask);
        }
        // A Handler built with no arguments binds to the calling thread's Looper, so setBanners
        // must run on a thread that has one.
        this.handler = new Handler();
        // Only HOME_EVENT changes the show-all visibility here; other types leave it as it was.
        if (this.itemType == BannerItemType.HOME_EVENT) {
            setShowAllVisibility(View.INVISIBLE);
        }
        if (this.itemType == BannerItemType.HOME_TOP_TABLET || this.itemType == BannerItemType.STORE_TOP || this.itemType == BannerItemType.INDIES_TOP_TABLET) {
            this.loopAdapter = new LoopBannerPagerAdapter();
            this.loopPager.setVisibility(View.VISIBLE);
            // The height comes from getViewHeight, which for loop types reads loopPager's padding
            // set in the constructor.
            this.loopPager.getLayoutParams().height = getViewHeight();
            this.pager.setVisibility(View.GONE);
            // Keeps two pages on each side of the current one alive, so neighbouring banners stay
            // built while sliding.
            this.loopPager.setOffscreenPageLimit(2);
            this.loopPager.setAdapter(this.loopAdapter);
            // The task is created only once per pager; repeated setBanners calls clear its pending
            // post and post it again rather than adding timers.
            if (this.autoScrollTask == null) {
                // The task advances and re-posts itself only while there are at least two banners;
                // with none or one, the chain stops until setBanners or a re-attach posts it
                // again. If advanceToNextBanner throws, the exception is swallowed and the re-post
                // is skipped, so the chain also stops.
                this.autoScrollTask = new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            if (CommonBannerPager.this.context != null && CommonBannerPager.this.banners != null && CommonBannerPager.this.banners.size() > 1) {
                                CommonBannerPager.this.advanceToNextBanner();
                                CommonBannerPager.this.handler.postDelayed(this, 6000);
                            }
                        } catch (Exception e) {
                            if (AppConfig.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // Registered once, together with creating the task, so repeated setBanners calls
                // never stack listeners. Attaching cancels any pending post and restarts with a
                // full 6000 ms delay; detaching cancels it.
                this.loopPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (CommonBannerPager.this.autoScrollTask != null && CommonBannerPager.this.handler != null) {
                            CommonBannerPager.this.handler.removeCallbacks(CommonBannerPager.this.autoScrollTask);
                            CommonBannerPager.this.handler.postDelayed(CommonBannerPager.this.autoScrollTask, 6000);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (CommonBannerPager.this.autoScrollTask != null && CommonBannerPager.this.handler != null) {
                            CommonBannerPager.this.handler.removeCallbacks(CommonBannerPager.this.autoScrollTask);
                        }
                    }
                });
            }
            // Posted even when the view is not yet attached; the attach callback then removes this
            // post before posting again, so only one stays pending.
            this.handler.postDelayed(this.autoScrollTask, 6000);
        } else {
            this.pagerAdapter = new BannerPagerAdapter(this.context, this.banners);
            this.loopPager.setVisibility(View.GONE);
            this.pager.setVisibility(View.VISIBLE);
            this.pager.getLayoutParams().height = getViewHeight();
            this.pager.setAdapter(this.pagerAdapter);
            // True only for two or more banners; a null list or a single banner gives false.
            this.touchPassThrough = banners != null && banners.size() > 1;
        }
    }

    @Override
    protected int getViewHeight() {
        // Returns 0 until the inherited pager exists.
        if (this.pager == null) {
            return 0;
        }
        if (this.itemType == BannerItemType.HOME_PERIODIC_RECOMMEND) {
            if (!Utils.isTablet(this.context)) {
                // On phones the height equals one page's width, matching the 1.0 aspect ratio:
                // screen 1080, left padding 48, page margin 16, itemStartX 100 gives 916 px.
                return Utils.getScreenWidth(this.context) - this.pager.getPaddingLeft() - this.pager.getPageMargin() - (int) this.itemStartX;
            }
            // On tablets the height spans two items and one margin.
            return (int) (this.itemWidth * 2.0f + this.pagerMargin);
        }
        if (this.itemType == BannerItemType.FREE_TOP) {
            return Utils.getScreenWidth(this.context) - this.pager.getPaddingLeft() - this.pager.getPageMargin() - (int) this.itemStartX;
        }
        if (this.itemType == BannerItemType.FREE_TOP_TABLET) {
            // Half the padded width, matching the 0.5 page width below: screen 1600, padding 48
            // each side gives 1504 / 2 = 752 px.
            return (Utils.getScreenWidth(this.context) - this.pager.getPaddingLeft() - this.pager.getPaddingRight()) / 2;
        }
        // Screen 1600, padding 48 each side and margin 16 gives 1488 × 0.50442 / 2 ≈ 375 px.
        if (this.itemType == BannerItemType.HOME_EVENT && Utils.isTablet(this.context)) {
            // two banners side by side on tablets
            return (int) ((Utils.getScreenWidth(this.context) - this.pager.getPaddingLeft() - this.pager.getPaddingRight() - this.pager.getPageMargin()) * this.itemType.aspectRatio / 2.0f);
        }
        // All remaining pager types scale the padded width by the type's ratio: HOME_TOP on a 1080
        // px screen with 48 px padding gives 984 × 0.67847 ≈ 667 px.
        if (this.itemType != BannerItemType.HOME_TOP_TABLET && this.itemType != BannerItemType.INDIES_TOP_TABLET && this.itemType != BannerItemType.STORE_TOP) {
            return (int) ((Utils.getScreenWidth(this.context) - this.pager.getPaddingLeft() - this.pager.getPaddingRight()) * this.itemType.aspectRatio);
        }
        // The loop types are measured against loopPager's own padding instead.
        return (int) ((Utils.getScreenWidth(this.context) - this.loopPager.getPaddingLeft() - this.loopPager.getPaddingRight()) * this.itemType.aspectRatio);
    }

    /**
     * Reads banners from the outer pager on every call, so it always reflects the list given to
     * the latest setBanners.
     */
    class LoopBannerPagerAdapter extends BaseLoopViewPagerAdapter {
        private LoopBannerPagerAdapter() {
        }

        @Override
        public final int getRealCount() {
            // A null list counts as zero banners.
            if (CommonBannerPager.this.banners == null) {
                return 0;
            }
            return CommonBannerPager.this.banners.size();
        }

        @Override
        public int getCount() {
            // With one banner or none the real count is returned as is, so a single banner is not
            // repeated; the base class's count is used only from two banners up.
            if (getRealCount() <= 1) {
                return getRealCount();
            }
            return super.getCount();
        }

        @Override
        public final Object instantiateRealItem(ViewGroup container, final int position) {
            // The position indexes banners directly, so it is a real index, not a loop index.
            View view = ((LayoutInflater) CommonBannerPager.this.context.getSystemService("layout_inflater")).inflate(R.layout.common_banner_item, container, false);
            final ImageView imageView = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.banner_image);
            ImageView shadow = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.shadow);
            ((AspectRatioLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.size_layout)).setAspectRatio(CommonBannerPager.this.itemType.aspectRatio);
            View border = view.findViewById(jp.quatenex.linemanga.android.R.id.border);
            if (CommonBannerPager.this.itemType == BannerItemType.FREE_TOP || CommonBannerPager.this.itemType == BannerItemType.FREE_TOP_TABLET || CommonBannerPager.this.itemType == BannerItemType.STORE_TOP) {
                border.setVisibility(View.VISIBLE);
            } else {
                border.setVisibility(View.INVISIBLE);
            }
            if (CommonBannerPager.this.itemType == BannerItemType.HOME_TOP_TABLET || CommonBannerPager.this.itemType == BannerItemType.STORE_TOP || CommonBannerPager.this.itemType == BannerItemType.INDIES_TOP_TABLET) {
                shadow.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // A null banner or empty image URL leaves the image unloaded; a null background colour
            // falls back to white.
            final BannerData banner = CommonBannerPager.this.banners.get(position);
            if (!(banner == null || TextUtils.isEmpty(banner.imageUrl))) {
                LineManga.getPicasso().load(banner.imageUrl).into(imageView, new PicassoLoadingViewHoldCallback(banner.backgroundColor == null ? "#FFFFFF" : banner.backgroundColor, imageView));
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The centred banner reports the click; a banner one step away instead scrolls
                    // the pager toward itself, and any other banner does nothing.
                    int realPos = CommonBannerPager.this.loopPager.getRealCurrentItem();
                    if (position == realPos) {
                        if (CommonBannerPager.this.itemViewClickListener != null) {
                            CommonBannerPager.this.itemViewClickListener.onBannerClick(position, CommonBannerPager.this.itemType, banner);
                        }
                    } else if (LoopBannerPagerAdapter.this.getRealCount() > 0) {
                        // tapping a neighbouring banner scrolls to it
                        if (position == ((((realPos - 1) + LoopBannerPagerAdapter.this.getRealCount()) + LoopBannerPagerAdapter.this.getRealCount()) % LoopBannerPagerAdapter.this.getRealCount())) {
                            // Adding the count twice keeps the modulo non-negative: 5 banners at
                            // realPos 0 give (0 − 1 + 10) % 5 = 4 as the previous banner and (0 +
                            // 1 + 10) % 5 = 1 as the next. With 2 banners both tests give the same
                            // index, and the previous test is checked first, so the pager moves
                            // back.
                            CommonBannerPager.this.loopPager.setCurrentItem(CommonBannerPager.this.loopPager.getCurrentItem() - 1);
                        } else if (position == ((((realPos + 1) + LoopBannerPagerAdapter.this.getRealCount()) + LoopBannerPagerAdapter.this.getRealCount()) % LoopBannerPagerAdapter.this.getRealCount())) {
                            CommonBannerPager.this.loopPager.setCurrentItem(CommonBannerPager.this.loopPager.getCurrentItem() + 1);
                        }
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public final void destroyRealItem(ViewGroup container, Object object) {
            // The object returned by instantiateRealItem is the view itself, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Acts only on loopPager with a loop adapter; for pager-based types loopAdapter stays null and
     * nothing happens. It steps one raw page forward unless already at the last raw index, so with
     * a single banner (count 1) it never moves.
     */
    public final void advanceToNextBanner() {
        if (this.banners == null || this.banners.size() == 0) {
            return;
        }
        if (this.loopPager != null && this.loopAdapter != null && this.loopPager.getCurrentItem() < this.loopAdapter.getCount() - 1) {
            this.loopPager.setCurrentItem(this.loopPager.getCurrentItem() + 1);
        }
    }

    class BannerPagerAdapter extends BaseItemPager<BannerData>.BaseItemPagerAdapter<BannerData> {
        public BannerPagerAdapter(Context context, ArrayList<? extends BannerData> data) {
            super(context, data);
        }

        @Override
        public float getPageWidth(int position) {
            // Returns a fraction of the pager's width: FREE_TOP on a 1080 px screen with
            // itemStartX 100 gives 980 / 1080 ≈ 0.907.
            float screenWidth = (float) Utils.getScreenWidth(this.context);
            if (CommonBannerPager.this.itemType == BannerItemType.HOME_PERIODIC_RECOMMEND && !Utils.isTablet(this.context)) {
                return (screenWidth - CommonBannerPager.this.itemStartX) / screenWidth;
            }
            if (CommonBannerPager.this.itemType == BannerItemType.FREE_TOP) {
                return (screenWidth - CommonBannerPager.this.itemStartX) / screenWidth;
            }
            if (CommonBannerPager.this.itemType == BannerItemType.FREE_TOP_TABLET) {
                return 0.5f;
            }
            if (CommonBannerPager.this.itemType == BannerItemType.HOME_PERIODIC_RECOMMEND && Utils.isTablet(this.context)) {
                // Two items plus one margin over the screen width minus both side margins.
                return ((CommonBannerPager.this.itemWidth * 2.0f) + CommonBannerPager.this.pagerMargin) / (((float) Utils.getScreenWidth(this.context)) - (CommonBannerPager.this.sideMargin * 2.0f));
            }
            if (CommonBannerPager.this.itemType == BannerItemType.HOME_EVENT && Utils.isTablet(this.context)) {
                // Just under half the screen so two banners fit with a margin between: 1600 px and
                // a 16 px margin give 792 / 1600 = 0.495.
                return (screenWidth - CommonBannerPager.this.pager.getPageMargin()) / 2.0f / screenWidth;
            }
            return super.getPageWidth(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = this.inflater.inflate(R.layout.common_banner_item, container, false);
            final ImageView imageView = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.banner_image);
            ImageView shadow = (ImageView) view.findViewById(jp.quatenex.linemanga.android.R.id.shadow);
            View border = view.findViewById(jp.quatenex.linemanga.android.R.id.border);
            ((AspectRatioLayout) view.findViewById(jp.quatenex.linemanga.android.R.id.size_layout)).setAspectRatio(CommonBannerPager.this.itemType.aspectRatio);
            if (CommonBannerPager.this.itemType == BannerItemType.FREE_TOP || CommonBannerPager.this.itemType == BannerItemType.FREE_TOP_TABLET || CommonBannerPager.this.itemType == BannerItemType.STORE_TOP) {
                border.setVisibility(View.VISIBLE);
            } else {
                border.setVisibility(View.INVISIBLE);
            }
            if (CommonBannerPager.this.itemType == BannerItemType.HOME_TOP || CommonBannerPager.this.itemType == BannerItemType.INDIES_TOP || CommonBannerPager.this.itemType == BannerItemType.FREE_TOP || CommonBannerPager.this.itemType == BannerItemType.FREE_TOP_TABLET) {
                shadow.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, 0, 0);
            } else {
                shadow.setVisibility(View.GONE);
                ((FrameLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            // A null banner leaves the item blank. An empty URL paints the background colour
            // instead, with white when the colour is empty; Color.parseColor throws
            // IllegalArgumentException for a colour string it cannot parse.
            final BannerData banner = CommonBannerPager.this.banners.get(position);
            if (banner != null) {
                if (TextUtils.isEmpty(banner.imageUrl)) {
                    imageView.setBackgroundColor(Color.parseColor(TextUtils.isEmpty(banner.backgroundColor) ? "#FFFFFF" : banner.backgroundColor));
                } else {
                    LineManga.getPicasso().load(banner.imageUrl).into(imageView, new PicassoLoadingViewHoldCallback(TextUtils.isEmpty(banner.backgroundColor) ? "#FFFFFF" : banner.backgroundColor, imageView));
                }
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Unlike the loop adapter, every page reports its click, centred or not.
                    if (CommonBannerPager.this.itemViewClickListener != null) {
                        CommonBannerPager.this.itemViewClickListener.onBannerClick(position, CommonBannerPager.this.itemType, banner);
                    }
                }
            });
            container.addView(view);
            return view;
        }
    }
}
