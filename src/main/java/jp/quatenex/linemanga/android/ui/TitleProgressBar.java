package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The thin bar under a screen's title that shows how far its web page has loaded (0 to 100).
 */
public class TitleProgressBar extends ProgressBar {

    public TitleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
