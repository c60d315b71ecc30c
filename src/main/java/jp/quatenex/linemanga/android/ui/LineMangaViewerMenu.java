/*
 * Builds its whole view tree in code in the constructor: the dimmer first, then the header and
 * footer over it, with a field kept for each control it later changes. Every button made by
 * button, plus the bookmark icon, shares the one clicks listener, which tells them apart by
 * identity; the close icon and the dimmer have their own listeners. Setters write straight to the
 * views, but page numbers, footer mode, bookmark state and read direction are also cached, so
 * refresh and the getters can use them. show and hide toggle visibility and the window's
 * fullscreen flag. The shown field makes onMenuShown and onMenuHidden fire once per change.
 */
package jp.quatenex.linemanga.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.linebd.lbdmanga.R;

/**
 * The viewers' overlay menu: a header (close, titles, like, comment, share, report, episode list)
 * and a footer (seek bar with the page number, then previous, bookmark, bookmark list, font
 * settings, font size, read direction, settings and next), over a dimmer. Every button reports to
 * the {@link LineMangaMenuListener}; the viewer decides what a button means (in the HTML novel
 * viewer previous/next step the font size). Runnables posted on this view with postDelayed (the
 * viewers' auto-hide tasks) are dropped by {@link #cancelAutoHide()}.
 */
public class LineMangaViewerMenu extends FrameLayout implements SlideSeekBar.OnSeekBarChangeListener {

    /** Which footer buttons a book viewer shows: all, or those of a non-periodic (bought) book. */
    public enum FooterMenuMode {
        Default,
        InfocityNonPeriodic
    }

    /** Menu events. Every method has an empty default, so a viewer implements the ones it uses. */
    public interface LineMangaMenuListener {
        default void onCloseClicked() {
        }

        default void onLikeClicked() {
        }

        default void onCommentClicked() {
        }

        default void onShareClicked() {
        }

        default void onUserReportClicked() {
        }

        default void onEpisodeListClicked() {
        }

        default void onSettingsClicked() {
        }

        default void onBookmarkClicked() {
        }

        default void onTocClicked() {
        }

        default void onFontSettingsClicked() {
        }

        default void onReadDirectionToggled() {
        }

        default void onPrevClicked() {
        }

        default void onNextClicked() {
        }

        default void onDimmerTapped() {
        }

        default void onMenuShown() {
        }

        default void onMenuHidden() {
        }

        default void onSeekStarted() {
        }

        default void onSeekStopped(SlideSeekBar seekBar) {
        }

        default void onSeekProgressChanged(int progress, boolean fromUser) {
        }
    }

    /** True while the menu is on screen. */
    public boolean shown;
    /**
     * Created in the constructor with this view as its change listener; its events reach the menu
     * listener through onProgressChanged and the two tracking methods.
     */
    public SlideSeekBar seekBar;

    private LineMangaMenuListener listener;
    /**
     * Holds every runnable passed to postDelayed so cancelAutoHide can remove them. Entries stay
     * until cancelAutoHide clears the list, even after they have run.
     */
    private final List<Runnable> posted = new ArrayList<Runnable>();
    private final View dimmer;
    private final LinearLayout header;
    private final LinearLayout footer;
    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView pageText;
    private final TextView likeButton;
    private final TextView commentButton;
    private final TextView shareButton;
    private final TextView userReportButton;
    private final TextView listButton;
    private final TextView prevButton;
    private final ImageView bookmarkButton;
    private final TextView bookmarkListButton;
    private final TextView fontSettingsButton;
    private final TextView fontSizeMinusButton;
    private final TextView fontSizePlusButton;
    private final TextView readDirectionButton;
    private final TextView settingsButton;
    private final TextView nextButton;
    /**
     * Applied by applyFooterMode, which both setFooterMenuMode and refresh call.
     */
    private FooterMenuMode footerMenuMode = FooterMenuMode.Default;
    private boolean bookmarkChecked;
    private boolean verticalReading;
    /**
     * resetSeekBar treats pageNumber as one-based; pageCount stays zero until setPageNumber is
     * called, and both feed the page label.
     */
    private int pageNumber;
    private int pageCount;

    public LineMangaViewerMenu(Context context) {
        this(context, null);
    }

    public LineMangaViewerMenu(Context context, AttributeSet attrs) {
        // The attrs go to FrameLayout only; every child is created here rather than inflated from
        // a layout.
        super(context, attrs);
        dimmer = new View(context);
        dimmer.setBackgroundColor(0x99000000);
        // The dimmer starts hidden and is shown only through setDimmerEnabled. While visible it
        // fills the view and sends its taps to onDimmerTapped.
        dimmer.setVisibility(GONE);
        dimmer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDimmerTapped();
                }
            }
        });
        // Added first, so the header and footer added later draw over it and get touches in their
        // area before it does.
        addView(dimmer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        header = bar(context);
        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.viewer_x_icon);
        close.setContentDescription(context.getString(R.string.lm_close));
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        // Close is a fixed 40 dp square icon with its own listener. setButtonClickable still
        // reaches it, but clicks never sees it.
        header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        titleText = label(context, 15);
        subtitleText = label(context, 12);
        titles.addView(titleText);
        titles.addView(subtitleText);
        // Zero width with weight 1 lets the titles take the space left over, pushing the header
        // buttons to the right end.
        header.addView(titles, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        likeButton = button(context, header, context.getString(R.string.liked));
        commentButton = button(context, header, context.getString(R.string.comment));
        shareButton = button(context, header, context.getString(R.string.viewer_share));
        userReportButton = button(context, header, context.getString(R.string.user_report));
        // The report button starts hidden until setUserReportButtonVisible shows it.
        userReportButton.setVisibility(GONE);
        listButton = button(context, header, context.getString(R.string.viewer_episode_list));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        footer = bar(context);
        // The footer stacks two rows: the seek bar with the page label, then the buttons.
        footer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout seekRow = new LinearLayout(context);
        seekRow.setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SlideSeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        // The seek bar takes the row's spare width, and the page label sits after it.
        seekRow.addView(seekBar, new LinearLayout.LayoutParams(0, dp(32), 1f));
        pageText = label(context, 12);
        seekRow.addView(pageText);
        footer.addView(seekRow);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = button(context, buttons, "<");
        bookmarkButton = new ImageView(context);
        bookmarkButton.setImageResource(R.drawable.viewer_endguide_bookmark_off);
        bookmarkButton.setContentDescription(context.getString(R.string.page_booknavigation_bookmark));
        // The bookmark icon is built by hand because it is an ImageView, but it still uses the
        // shared clicks listener.
        bookmarkButton.setOnClickListener(clicks);
        buttons.addView(bookmarkButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        bookmarkListButton = button(context, buttons, context.getString(R.string.page_booknavigation_tableofcontents));
        fontSettingsButton = button(context, buttons, "Aa");
        // The three font buttons start hidden; viewers turn them on through their visibility
        // setters.
        fontSettingsButton.setVisibility(GONE);
        fontSizeMinusButton = button(context, buttons, "A-");
        fontSizeMinusButton.setVisibility(GONE);
        fontSizePlusButton = button(context, buttons, "A+");
        fontSizePlusButton.setVisibility(GONE);
        readDirectionButton = button(context, buttons, "\u2195");
        settingsButton = button(context, buttons, "\u2699");
        nextButton = button(context, buttons, ">");
        footer.addView(buttons);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Declared after the constructor, but as an instance field initializer it runs after super and
     * before the rest of the constructor body, so button can attach it. The button fields it
     * compares are read only at click time, when all of them are assigned.
     */
    private final OnClickListener clicks = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            if (v == likeButton) {
                listener.onLikeClicked();
            } else if (v == commentButton) {
                listener.onCommentClicked();
            } else if (v == shareButton) {
                listener.onShareClicked();
            } else if (v == userReportButton) {
                listener.onUserReportClicked();
            } else if (v == listButton) {
                listener.onEpisodeListClicked();
            } else if (v == prevButton || v == fontSizeMinusButton) {
                // The minus font button raises the same event as previous, and plus the same as
                // next, so the listener cannot tell them apart.
                listener.onPrevClicked();
            } else if (v == nextButton || v == fontSizePlusButton) {
                listener.onNextClicked();
            } else if (v == bookmarkButton) {
                listener.onBookmarkClicked();
            } else if (v == bookmarkListButton) {
                listener.onTocClicked();
            } else if (v == fontSettingsButton) {
                listener.onFontSettingsClicked();
            } else if (v == readDirectionButton) {
                listener.onReadDirectionToggled();
            } else if (v == settingsButton) {
                listener.onSettingsClicked();
            }
        }
    };

    /**
     * Shared look of the header and footer: vertically centred children, a background colour, 8 dp
     * side padding and 4 dp top and bottom padding.
     */
    private LinearLayout bar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xE6202020);
        bar.setPadding(dp(8), dp(4), dp(8), dp(4));
        return bar;
    }

    /**
     * White single-line text sized in sp, so it follows the user's font scale.
     */
    private TextView label(Context context, int sp) {
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setSingleLine(true);
        return text;
    }

    /**
     * Buttons are added to the parent in call order, which fixes their order on screen, and every
     * one gets the shared clicks listener.
     */
    private TextView button(Context context, LinearLayout parent, String text) {
        TextView button = label(context, 13);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setOnClickListener(clicks);
        parent.addView(button);
        return button;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. At density 1.5, dp(40) is 60 + 0.5 = 60.5, cast to 60; at
        // 2.625, dp(4) is 10.5 + 0.5 = 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The menu keeps no state across viewer screens; the viewers call this when they close. */
    public static void reset() {
    }

    public void setOnWebtoonMenuListener(LineMangaMenuListener listener) {
        // Only one listener is held: a later call replaces it, and null stops all events.
        this.listener = listener;
    }

    /**
     * Shows the menu and the status bar. With stay set the menu is at the end of the content and
     * the viewer does not hide it again.
     */
    public void show(boolean stay, Activity activity) {
        setVisibility(VISIBLE);
        header.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        if (activity != null) {
            // Clearing the fullscreen flag brings the status bar back; hide sets it again.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The callback fires only on the change from hidden to shown, so repeated show calls
        // notify once.
        if (!shown) {
            shown = true;
            if (listener != null) {
                listener.onMenuShown();
            }
        }
        if (stay) {
            // Without stay, auto-hide runnables already posted stay pending.
            cancelAutoHide();
        }
    }

    /**
     * Hides the menu and the status bar, unless the reader is at the end of the content (then
     * the menu stays). Returns whether the menu was hidden.
     */
    public boolean hide(boolean atEnd, Activity activity) {
        if (atEnd) {
            // At the end of the content nothing changes: visibility, flags and pending runnables
            // stay as they were.
            return false;
        }
        cancelAutoHide();
        // INVISIBLE rather than GONE, so the menu keeps its layout space while hidden.
        setVisibility(INVISIBLE);
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (shown) {
            shown = false;
            if (listener != null) {
                listener.onMenuHidden();
            }
        }
        return true;
    }

    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        // Recorded before it is handed to the view, so cancelAutoHide can remove it later.
        posted.add(action);
        return super.postDelayed(action, delayMillis);
    }

    /** Drops the runnables posted with postDelayed that have not run yet. */
    public void cancelAutoHide() {
        for (Runnable runnable : posted) {
            // removeCallbacks on a runnable that already ran has no effect, so every entry can be
            // removed and the list cleared.
            removeCallbacks(runnable);
        }
        posted.clear();
    }

    /** Hides the header and footer but keeps the menu (and its dimmer) on screen. */
    public void hideMenuContent() {
        header.setVisibility(INVISIBLE);
        footer.setVisibility(INVISIBLE);
    }

    /** Shows the header and footer again and lifts the dimmer. */
    public void resetState() {
        header.setVisibility(VISIBLE);
        footer.setVisibility(VISIBLE);
        setDimmerEnabled(false);
    }

    public void refresh() {
        // Reapplies the cached page numbers and footer mode to the views before redrawing.
        applyPageText();
        applyFooterMode();
        invalidate();
    }

    public void refreshSeekBar() {
        seekBar.invalidate();
    }

    /** Puts the seek bar back on the page shown. */
    public void resetSeekBar() {
        // The seek bar counts from 0 and pages from 1: page 3 sets progress 2, and page 0 (nothing
        // set yet) leaves the bar alone.
        if (pageNumber > 0) {
            seekBar.setProgress(pageNumber - 1);
        }
    }

    /** Shows the page number label again (after a seek or a page turn). */
    public void refreshPageIndicator() {
        applyPageText();
        // Rebuilds the text from the cached numbers and makes the label visible again in case a
        // viewer hid it.
        pageText.setVisibility(VISIBLE);
    }

    public void setTitle(String title, String subtitle) {
        titleText.setText(title);
        subtitleText.setText(subtitle);
        // The subtitle line is removed for null or empty text, so a title without a subtitle is
        // not followed by a blank line.
        subtitleText.setVisibility(subtitle == null || subtitle.length() == 0 ? GONE : VISIBLE);
    }

    /** The page label, e.g. "3 / 12". */
    public void setPageNumber(int page, int count) {
        pageNumber = page;
        pageCount = count;
        applyPageText();
    }

    private void applyPageText() {
        // With no page count yet, e.g. count 0, the label is empty rather than showing 0 / 0.
        pageText.setText(pageCount > 0 ? pageNumber + " / " + pageCount : "");
    }

    /** The text of the page label, e.g. "3 / 12". */
    public CharSequence getPageText() {
        return pageText.getText();
    }

    public void setLikeState(boolean liked, int count) {
        likeButton.setSelected(liked);
        // The text is the liked or unliked string, a space and the count, e.g. count 5 gives that
        // label followed by " 5".
        likeButton.setText(getContext().getString(liked ? R.string.liked : R.string.unliked) + " " + count);
    }

    public void setLikeBtnEnable(boolean enabled) {
        likeButton.setEnabled(enabled);
    }

    public void setCommentState(boolean commented, int count) {
        commentButton.setSelected(commented);
        // Only the selected state depends on commented; the text always uses the comment label and
        // the count.
        commentButton.setText(getContext().getString(R.string.comment) + " " + count);
    }

    public void setUserReportButtonVisible(boolean visible) {
        userReportButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setListButtonVisible(boolean visible) {
        listButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSeekBarMax(int max) {
        seekBar.setMax(max);
    }

    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setSeekBarVisibility(int visibility) {
        seekBar.setVisibility(visibility);
    }

    /** True when the book reads right to left: the seek bar then starts at its right end. */
    public void setSeekBarDirection(boolean rightToLeft) {
        // The seek bar takes the inverse flag, so rightToLeft true passes false.
        seekBar.setDirection(!rightToLeft);
    }

    /** The read direction button shows vertical (true) or horizontal reading. */
    public void setOnReadDirectionBtnChanged(boolean vertical) {
        verticalReading = vertical;
        // Both the cached flag and the label change, and isVerticalReading reports the flag.
        readDirectionButton.setText(vertical ? "\u2195" : "\u2194");
    }

    public boolean isVerticalReading() {
        return verticalReading;
    }

    public void setReadDirectionBtnVisibility(int visibility) {
        readDirectionButton.setVisibility(visibility);
    }

    public void setBookmarkButtonChecked(boolean checked) {
        bookmarkChecked = checked;
        // The checked state is cached in the field and drawn with the on or off icon;
        // isBookmarkButtonChecked reads the field, not the view.
        bookmarkButton.setImageResource(checked ? R.drawable.viewer_endguide_bookmark_on : R.drawable.viewer_endguide_bookmark_off);
    }

    public boolean isBookmarkButtonChecked() {
        return bookmarkChecked;
    }

    public void setBookmarkButtonEnabled(boolean enabled) {
        bookmarkButton.setEnabled(enabled);
    }

    public void setBookmarkButtonVisibility(int visibility) {
        bookmarkButton.setVisibility(visibility);
    }

    public void setBookmarkListButtonEnabled(boolean enabled) {
        bookmarkListButton.setEnabled(enabled);
    }

    public void setFontSettingsButtonVisibility(boolean visible) {
        fontSettingsButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setFontSettingsButtonChecked(boolean checked) {
        fontSettingsButton.setSelected(checked);
    }

    public void setFontSettingsButtonEnabled(boolean enabled) {
        fontSettingsButton.setEnabled(enabled);
    }

    public void setFontSizeMinusBtnVisibility(int visibility) {
        fontSizeMinusButton.setVisibility(visibility);
    }

    public void setFontSizePlusBtnVisibility(int visibility) {
        fontSizePlusButton.setVisibility(visibility);
    }

    public void setFontSizeMinusBtnEnabled(boolean enabled) {
        fontSizeMinusButton.setEnabled(enabled);
    }

    public void setFontSizePlusBtnEnabled(boolean enabled) {
        fontSizePlusButton.setEnabled(enabled);
    }

    /** Buttons only take taps while the menu is shown. */
    public void setButtonClickable(boolean clickable) {
        // The dimmer is outside both bars and keeps its own clickable state.
        setClickableTree(header, clickable);
        setClickableTree(footer, clickable);
    }

    private static void setClickableTree(LinearLayout group, boolean clickable) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Nested rows (titles, seek row, button row) are walked recursively. Only views with a
            // click listener change, so plain labels keep their state.
            if (child instanceof LinearLayout) {
                setClickableTree((LinearLayout) child, clickable);
            } else if (child.hasOnClickListeners()) {
                child.setClickable(clickable);
            }
        }
    }

    /** The dimmer darkens the page behind the menu while a settings panel is open. */
    public void setDimmerEnabled(boolean enabled) {
        // While GONE the dimmer neither draws nor receives taps, so onDimmerTapped cannot fire.
        dimmer.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** A bought (non-periodic) book shows no previous/next episode buttons and no like or comment buttons. */
    public void setFooterMenuMode(FooterMenuMode mode) {
        footerMenuMode = mode;
        applyFooterMode();
    }

    private void applyFooterMode() {
        // Only prev, next, like and comment follow the mode; the font size buttons that raise the
        // same events keep their own visibility.
        int visibility = footerMenuMode == FooterMenuMode.InfocityNonPeriodic ? GONE : VISIBLE;
        prevButton.setVisibility(visibility);
        nextButton.setVisibility(visibility);
        likeButton.setVisibility(visibility);
        commentButton.setVisibility(visibility);
    }

    @Override
    public void onProgressChanged(int progress, boolean fromUser) {
        // Seek events are forwarded as they come; the page label is not changed here.
        if (listener != null) {
            listener.onSeekProgressChanged(progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch() {
        if (listener != null) {
            listener.onSeekStarted();
        }
    }

    @Override
    public void onStopTrackingTouch(SlideSeekBar slideSeekBar) {
        if (listener != null) {
            listener.onSeekStopped(slideSeekBar);
        }
    }
}
