package jp.quatenex.linemanga.android.viewer.access;

import android.content.Context;

import com.talbeza.android.nfbookreader.epub.AbstractBookEPUB;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.util.epub.OCFContainer;

public class NovelBookEpub extends BookEPUB {
    /**
     * MIN is half the default, MAX is twice it, and ZOOM_SPACE is a tenth of it. 167.5 + 15 × 33.5
     * = 670, so there are 16 snap steps.
     */
    private static final float DEFAULT_FONT_SIZE = 335.0f;
    private static final float MAX_FONT_SIZE = 670.0f;
    private static final float MIN_FONT_SIZE = 167.5f;
    private static final float ZOOM_SPACE = 33.5f;

    public NovelBookEpub(Context context, OCFContainer container) {
        super(context, container);
        AbstractBookEPUB.MarginSet margins = new AbstractBookEPUB.MarginSet();
        margins.marginRight = 150;
        margins.marginLeft = 150;
        margins.marginBottom = 100;
        margins.marginTop = 100;
        setMargins(margins);
    }

    // Sets the font size, clamped to the supported range
    @Override
    public final void setTextSize(float fontSize) {
        float continuousFontSize = fontSize;
        if (continuousFontSize > MAX_FONT_SIZE) {
            continuousFontSize = MAX_FONT_SIZE;
        }
        if (continuousFontSize < MIN_FONT_SIZE) {
            continuousFontSize = MIN_FONT_SIZE;
        }
        super.setTextSize(continuousFontSize);
    }

    // Snaps the scaled current font size to the nearest step of the supported range
    public final void snapToNearestZoom(float scale) {
        float currentFontSize = getTextSize();
        float resultSize = DEFAULT_FONT_SIZE;
        // The bound of 670.1 lets the last step, 670, pass despite float drift from repeated
        // additions. For example, 335 × 1.2 = 402 snaps to 167.5 + 7 × 33.5 = 402. A strict <
        // keeps the default size on ties.
        for (float i = MIN_FONT_SIZE; i < 670.1f; i += ZOOM_SPACE) {
            if (Math.abs(i - (currentFontSize * scale)) < Math.abs(resultSize - (currentFontSize * scale))) {
                resultSize = i;
            }
        }
        // This calls super directly and skips the clamp in setTextSize(float), since every step already lies
        // in range.
        super.setTextSize(resultSize);
    }
}
