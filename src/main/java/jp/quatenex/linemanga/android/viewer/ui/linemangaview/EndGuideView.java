/*
 * A layout for the end of an episode, showing an author image, title and body text, like, comment
 * and favorite buttons, a related book, an optional ad area and next-episode arrows in a footer.
 * The constructors inflate the layout and cache the child views; callers fill them through the
 * setters and get clicks back through EndGuideViewListener, with clickGuard filtering repeated
 * taps. After each layout pass where the bounds changed, it posts a resize that fits itself and
 * the main layout to the screen for the current orientation. That resize doubles the height when
 * showLap is set, so setIsShowLap must be called before that pass.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.ui.ImageMaskedImageView;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class EndGuideView extends LinearLayout implements View.OnClickListener, EndGuideMark {
    private EndGuideViewListener listener;
    private LinearLayout bodyLayout;
    private RelativeLayout authorImgLayout;
    private ImageMaskedImageView authorImg;
    private ProgressBar authorImgProgress;
    private TextView titleText;
    private TextView bodyText;
    /**
     * onClick consults this guard, and the click is dropped whenever checkInterval() returns true.
     */
    public CheckIntervalBoolean clickGuard;

    private RelativeLayout likeButton;
    private ImageView likeImg;
    private TextView likeNum;

    private RelativeLayout commentButton;
    private ImageView commentImg;
    private TextView commentNum;

    private View favoriteButton;
    private ImageView favoriteImg;
    private TextView favoriteText;

    //下部固定フッダー
    private EndGuideFooterType footerType;
    /**
     * The two horizontal arrows and the vertical footer below start visible or hidden according to
     * the layout file; setFooterButtons() hides all of them and then shows only what the type
     * selects.
     */
    private LinearLayout horizontalArrowFooter;
    private View horizontalArrowToLeft;
    private View horizontalArrowToRight;

    private LinearLayout verticalArrowFooter;

    //縦モード、横モード兼用Layout
    LinearLayout mainLayout;

    //LAP
    RelativeLayout lineAdLayout;
    LinearLayout lineAdLayoutForValid;
    public boolean showLap;

    private LinearLayout relatedBookLayout;
    private ImageView relatedBookImg;
    private TextView relatedBookTitle;

    Context context;

    private TextView verticalArrowToLeftText;
    private TextView horizontalArrowToLeftText;

    /**
     * Filled on the first layout pass and never recomputed, because the check below only runs
     * while either side is still 0.
     */
    int screenShortSide;
    int screenLongSide;

    /**
     * Holds a Configuration orientation constant; it starts at 0, which is not portrait, so until
     * onLayout sees a taller-than-wide view or onConfigurationChanged runs, the resize uses the
     * long side as width.
     */
    int orientation;

    public EndGuideView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public EndGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // For example, a 1080x1920 screen gives a short side of 1080 and a long side of 1920.
        if (screenShortSide == 0 || screenLongSide == 0) {
            int screenWidth = Utils.getScreenWidth(context);
            int screenHeight = Utils.getScreenHeight(context);

            screenShortSide = screenWidth < screenHeight ? screenWidth : screenHeight;
            screenLongSide = screenWidth < screenHeight ? screenHeight : screenWidth;
        }

        // Only portrait is detected here; landscape is set only by onConfigurationChanged.
        if (getWidth() < getHeight()) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }

        if (changed) {
            // The resize is posted rather than done inline, so setLayoutParams runs after the
            // current layout pass instead of during it.
            post(new Runnable() {
                @Override
                public void run() {
                    int w;
                    int h;

                    // In portrait a 1080x1920 screen gives w=1080 and h=1920; in any other
                    // orientation the sides swap to w=1920 and h=1080.
                    w = orientation == Configuration.ORIENTATION_PORTRAIT ? screenShortSide : screenLongSide;
                    h = orientation == Configuration.ORIENTATION_PORTRAIT ? screenLongSide : screenShortSide;

                    //ウィンドウサイズ変化を適応する
                    int actualWidth = Utils.getScreenWidth(getContext());
                    //変な値ならそのまま使う
                    if (actualWidth != w && actualWidth > 0)
                        w = actualWidth;

                    int actualHeight = Utils.getScreenHeight(getContext());
                    //変な値ならそのまま使う
                    if (actualHeight != h && actualHeight > 0)
                        h = actualHeight;

                    lineAdLayout.setVisibility(showLap ? View.VISIBLE : View.GONE);
                    if (lineAdLayoutForValid != null) {
                        lineAdLayoutForValid.setVisibility(showLap ? View.VISIBLE : View.GONE);
                        RelativeLayout.LayoutParams relLp = (RelativeLayout.LayoutParams) lineAdLayoutForValid.getLayoutParams();
                        // The placement uses the actual screen values rather than w and h: a
                        // wider-than-tall screen pins the ad to the top below the header spacing,
                        // and otherwise it is centered.
                        if (actualWidth > actualHeight) {
                            relLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            relLp.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.viewer_end_guide_header_space), 0, 0);
                        } else {
                            relLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        }
                        lineAdLayoutForValid.setLayoutParams(relLp);
                    }

                    if (showLap) {
                        // Only the height doubles, so in the portrait example h goes from 1920 to
                        // 3840 while w stays 1080.
                        h *= 2;
                    }

                    LinearLayout.LayoutParams linLp = (LinearLayout.LayoutParams)mainLayout.getLayoutParams();
                    linLp.height = h;
                    linLp.width = w;
                    mainLayout.setLayoutParams(linLp);

                    // The same size is applied to this view as to mainLayout, so both follow the
                    // screen size worked out above.
                    ViewGroup.LayoutParams lp = getLayoutParams();
                    lp.height = h;
                    lp.width = w;
                    setLayoutParams(lp);
                }
            });
        }
    }

    private void initViews() {
        clickGuard = new CheckIntervalBoolean();
        // Inflating with this view as the root attaches the layout's children to it, which the
        // findViewById calls below depend on.
        inflate(getContext(), R.layout.end_guide_view, this);

        bodyLayout = (LinearLayout) findViewById(jp.quatenex.linemanga.android.R.id.body);
        authorImgLayout = (RelativeLayout) findViewById(jp.quatenex.linemanga.android.R.id.author_img_layout);
        authorImg = (ImageMaskedImageView) findViewById(jp.quatenex.linemanga.android.R.id.author_img);
        // The author image, like, favorite and comment views share onClick; the related book gets
        // its own listener in setRelatedBook().
        authorImg.setOnClickListener(this);
        authorImgProgress = (ProgressBar) findViewById(jp.quatenex.linemanga.android.R.id.image_progress);
        titleText = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.text_title);
        bodyText = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.text_body);

        likeButton = (RelativeLayout) findViewById(jp.quatenex.linemanga.android.R.id.like_btn);
        likeButton.setOnClickListener(this);
        likeImg = (ImageView) findViewById(jp.quatenex.linemanga.android.R.id.like_img);
        likeNum = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.like_num);

        favoriteButton = findViewById(jp.quatenex.linemanga.android.R.id.favorite_btn);
        favoriteButton.setOnClickListener(this);
        favoriteImg = (ImageView) findViewById(jp.quatenex.linemanga.android.R.id.favorite_img);
        favoriteText = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.favorite_text);

        commentButton = (RelativeLayout) findViewById(jp.quatenex.linemanga.android.R.id.comment_btn);
        commentButton.setOnClickListener(this);
        commentImg = (ImageView) findViewById(jp.quatenex.linemanga.android.R.id.comment_img);
        commentNum = (TextView) findViewById(jp.quatenex.linemanga.android.R.id.comment_num);

        horizontalArrowFooter = (LinearLayout) findViewById(jp.quatenex.linemanga.android.R.id.horizontal_arrow_footer);
        horizontalArrowToLeft = findViewById(jp.quatenex.linemanga.android.R.id.horizontal_arrow_to_left);
        horizontalArrowToRight = findViewById(jp.quatenex.linemanga.android.R.id.horizontal_arrow_to_right);

        verticalArrowFooter = (LinearLayout) findViewById(jp.quatenex.linemanga.android.R.id.vertical_arrow_footer);

        mainLayout = (LinearLayout) findViewById(jp.quatenex.linemanga.android.R.id.end_guide_main);
        lineAdLayout = (RelativeLayout) findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout);
        lineAdLayoutForValid = (LinearLayout) findViewById(jp.quatenex.linemanga.android.R.id.line_ad_layout_for_valid);

        relatedBookLayout = (LinearLayout)findViewById(jp.quatenex.linemanga.android.R.id.related_book_layout);
        relatedBookImg = (ImageView)findViewById(jp.quatenex.linemanga.android.R.id.related_book_img);
        relatedBookTitle = (TextView)findViewById(jp.quatenex.linemanga.android.R.id.related_book_title);

        verticalArrowToLeftText = (TextView)findViewById(jp.quatenex.linemanga.android.R.id.vertical_arrow_to_left_text);
        horizontalArrowToLeftText = (TextView)findViewById(jp.quatenex.linemanga.android.R.id.horizontal_arrow_to_left_text);
    }

    //LAP設定フラグ
    public void setIsShowLap(boolean showLap) {
        // Read only inside the resize posted by onLayout, so a change takes effect at the next
        // layout pass whose bounds have changed.
        this.showLap = showLap;
    }

    //LAP
    public final void setLapLayout(View lapLayout) {
        // Each call adds another child, so calling it twice puts two views into the ad container.
        if (lineAdLayoutForValid != null) {
            lineAdLayoutForValid.addView(lapLayout);
        }
    }

    /**
     * 関連マンガ設定
     */
    public void setRelatedBook(Book bookData) {
        // A null book hides the section; a book with an empty thumbnail still shows its title but
        // leaves the image untouched.
        if (bookData != null) {
            if (! TextUtils.isEmpty(bookData.thumbnail)) {
                LineManga.getPicasso()
                        .load(bookData.thumbnail)
                        .into(relatedBookImg, null);
            }
            relatedBookTitle.setText(bookData.getDisplayName());
            // This click bypasses clickGuard and goes straight to the listener if one is set.
            relatedBookLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRelatedBookClicked();
                    }
                }
            });
            relatedBookLayout.setVisibility(View.VISIBLE);
        } else {
            relatedBookLayout.setVisibility(View.GONE);
        }
    }

    //Listener
    public void setEndGuideViewListener(EndGuideViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) return;
        // The guard is checked only after the null-listener return, so clicks made before a
        // listener is set are never seen by it.
        if (clickGuard.checkInterval()) return;

        // The view id decides which callback runs; any other id does nothing.
        int id = v.getId();
        if (id == jp.quatenex.linemanga.android.R.id.author_img) {
            listener.onAuthorImgClicked();
        } else if (id == jp.quatenex.linemanga.android.R.id.comment_btn) {
            listener.onCommentClicked();
        } else if (id == jp.quatenex.linemanga.android.R.id.favorite_btn) {
            listener.onFavoriteClicked();
        } else if (id == jp.quatenex.linemanga.android.R.id.like_btn) {
            listener.onLikeClicked();
        }
    }

    public void setLikeBtnEnable(boolean enable) {
        // The count text is switched along with the button so both show the same enabled state;
        // the favorite button below has no text to switch.
        likeButton.setEnabled(enable);
        likeNum.setEnabled(enable);
    }

    public void setCommentBtnEnable(boolean enable) {
        commentButton.setEnabled(enable);
        commentNum.setEnabled(enable);
    }

    public void setFavoriteBtnEnable(boolean enable) {
        favoriteButton.setEnabled(enable);
    }

    public final void updateLikeState(boolean isLiked, int likeCount) {
        // The liked flag picks both the heart drawable and the count's text color, and the count
        // is shown through Utils.formatNumber.
        int imageRes = isLiked ? R.drawable.viewer_endguide_heart_on : R.drawable.viewer_endguide_heart_off;
        likeImg.setImageResource(imageRes);
        int colorRes = isLiked ? R.color.end_guide_text_on : R.color.end_guide_text_off;
        int color = getResources().getColor(colorRes);
    
        likeNum.setText(Utils.formatNumber(likeCount));
        likeNum.setTextColor(color);
    }

    public final void updateFavoriteState(boolean isFavored) {
        int favoriteRes = isFavored ? R.drawable.viewer_endguide_bookmark_on : R.drawable.viewer_endguide_bookmark_off;
        favoriteImg.setImageResource(favoriteRes);
        // The favored flag picks the bookmark drawable and the label color together.
        favoriteText.setTextColor(isFavored ? getResources().getColor(R.color.endguide_like_on) : getResources().getColor(R.color.end_guide_text_off));
    }

    public final void updateCommentState(boolean isCommented, int commentCount) {
        int imageRes = isCommented ? R.drawable.viewer_endguide_commnet_on : R.drawable.viewer_endguide_commnet_off;
        commentImg.setImageResource(imageRes);
        int colorRes = isCommented ? R.color.end_guide_text_on : R.color.end_guide_text_off;
        int color = getResources().getColor(colorRes);

        commentNum.setText(Utils.formatNumber(commentCount));
        commentNum.setTextColor(color);
    }

    public void setAuthorImg(String url) {
        // A null or empty URL shows the placeholder and starts no load.
        if (TextUtils.isEmpty(url)) {
            authorImg.setImageResource(R.drawable.viewer_endguideprofilenone);
            return;
        }
        // The progress indicator is shown before the Picasso load starts, and the callback is
        // handed to the load.
        PicassoLoadingViewHoldCallback picassoLoadingViewHoldCallback = new PicassoLoadingViewHoldCallback(authorImgProgress);
        picassoLoadingViewHoldCallback.showLoading();
        LineManga.getPicasso()
                .load(url)
                .into(authorImg, picassoLoadingViewHoldCallback);
    }

    public void setAuthorImgVisibility(int visibility) {
        authorImgLayout.setVisibility(visibility);
        // With the author image shown the body is centered only horizontally; otherwise it is
        // centered both ways.
        bodyLayout.setGravity(visibility == View.VISIBLE ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
    }

    public void setTextTitle(String title) {
        titleText.setText(title);
    }

    public void setTextTitleVisibility(int visibility) {
        titleText.setVisibility(visibility);
    }

    public void setTextBody(String body) {
        // Hiding the body leaves its old text in place, but the next non-empty call replaces it.
        if (TextUtils.isEmpty(body)) {
            bodyText.setVisibility(GONE);
        } else {
            bodyText.setVisibility(VISIBLE);
            bodyText.setText(body);
        }
    }

    /**
     * 「次の話」矢印の文言を設定する
     */
    public final void setArrowText(Integer nextEpNumber, String buttonText) {
        String viewText;
        // With no episode number only the button text is formatted in; for example 5 and "Next"
        // fill the full string with "5" and "Next".
        if (nextEpNumber == null) {
            viewText = getResources().getString(R.string.swipe_to_next_episode_simple, buttonText);
        } else {
            viewText = getResources().getString(R.string.swipe_to_next_episode, String.valueOf(nextEpNumber), buttonText);
        }

        // Both arrow labels get the same text; either one is skipped if it is absent from the
        // layout.
        if(verticalArrowToLeftText != null) {
            verticalArrowToLeftText.setText(viewText);
        }
        if(horizontalArrowToLeftText != null) {
            horizontalArrowToLeftText.setText(viewText);
        }
    }

    public EndGuideFooterType getEndGuideFooterType() {
        return this.footerType;
    }

    public void setFooterButtons(EndGuideFooterType type) {
        // The type is stored before the switch; a null type throws NullPointerException at the
        // switch.
        this.footerType = type;

        /**
         * 全てのパターンで、フッター表示なし→ボタンインスタンス表示なしにする
         */
        horizontalArrowFooter.setVisibility(View.GONE);
        horizontalArrowToLeft.setVisibility(View.GONE);
        horizontalArrowToRight.setVisibility(View.GONE);
        verticalArrowFooter.setVisibility(View.GONE);

        // Only the three HAS_ types show anything; every other value, including the READ_ types,
        // leaves the whole footer hidden.
        switch (type) {
            case SHARE_AND_READ:
                //なにもない＝フッター非表示→ボタンインスタンス非表示でOK
                break;
            case PAY_AND_READ_PERIODIC_BOOK:
                //なにもない＝フッター非表示→ボタンインスタンス非表示でOK
                break;
            case END_EPISODE:
                //フッター非表示→ボタンインスタンス非表示でOK
                break;

            case HAS_HORIZONTAL_NEXT_EPISODE:
                horizontalArrowFooter.setVisibility(View.VISIBLE);
                horizontalArrowToLeft.setVisibility(View.VISIBLE);
                break;
            case HAS_HORIZONTAL_NEXT_EPISODE_TO_RIGHT_DIRECTION:
                horizontalArrowFooter.setVisibility(View.VISIBLE);
                horizontalArrowToRight.setVisibility(View.VISIBLE);
                break;
            case HAS_VERTICAL_NEXT_EPISODE:
                verticalArrowFooter.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void setPayAndRadPeriodicBookButtonExtraText(String extraText) {}

    public void setPayAndRadPeriodicBookButtonText(String displayPayEpisodeStr) {}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_CANCEL is intercepted; every other event goes on to the child views.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            return true;
        }

        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The posted resize in onLayout reads this value, and this is the only place landscape
        // gets recorded.
        orientation = newConfig.orientation;
        // Orientation is stored before the layout is requested so the next changed layout sizes
        // for the new orientation.
        requestLayout();
    }

    /**
     * onClick calls four of these callbacks, and the related-book click listener calls
     * onRelatedBookClicked.
     */
    public interface EndGuideViewListener {
        void onLikeClicked();
        void onCommentClicked();
        void onFavoriteClicked();
        void onRelatedBookClicked();
        void onAuthorImgClicked();
    }

    /**
     * setFooterButtons() handles the first six values explicitly, and only three of them show
     * arrows.
     */
    public enum EndGuideFooterType {
        SHARE_AND_READ, //シェアして読む
        PAY_AND_READ_PERIODIC_BOOK, //連載コースで読む
        END_EPISODE, //終話
		HAS_VERTICAL_NEXT_EPISODE, //(常時)→な書籍の「次の話へ」
		HAS_HORIZONTAL_NEXT_EPISODE, //←次の話へ
        HAS_HORIZONTAL_NEXT_EPISODE_TO_RIGHT_DIRECTION, // 次の話へ→

        READ_NEXT_AND_READ_RELATED_BOOK, //次の話を読む & 関連ページを読む
        READ_NEXT, //次の話を読む
        READ_RELATED_BOOK //関連ページを読む
    }
}
