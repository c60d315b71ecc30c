/*
 * When Build.MANUFACTURER matches one fixed value, middle ellipsizing is done by hand instead of
 * being left to TextView. setText keeps the full text and asks for a layout. onLayout then
 * shortens that text to fit the content width and sets it again. The updatingText flag keeps that
 * inner setText from overwriting the saved full text or starting another layout.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 *  带省略号的TextView - 省略号在中间
 */
public class MiddleEllipsizeTextView extends TextView {
        private boolean ellipsizeMiddle;
        private boolean updatingText;
        /**
         * Unshortened text last set from outside. onLayout always ellipsizes from this value,
         * never from the already shortened text.
         */
        private CharSequence fullText;

        public MiddleEllipsizeTextView(Context context) {
            this(context, null);
        }

        public MiddleEllipsizeTextView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public MiddleEllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            checkManufacturer();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // Once the ellipsize mode is not MIDDLE, the flag stays off until setEllipsize runs
            // checkManufacturer again.
            if (ellipsizeMiddle) {
                if (getEllipsize() == null || !getEllipsize().equals(TextUtils.TruncateAt.MIDDLE)) {
                    ellipsizeMiddle = false;
                    return;
                }

                // Width left for text after compound paddings. At zero or less the text is left as
                // it is.
                float width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

                if (width > 0) {
                    CharSequence text = fullText;
                    text = TextUtils.ellipsize(text, getPaint(), width, TextUtils.TruncateAt.MIDDLE);
                    updatingText = true;
                    setText(text);
                    updatingText = false;
                }
            }
        }

        @Override
        public void setEllipsize(TextUtils.TruncateAt where) {
            super.setEllipsize(where);
            checkManufacturer();
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            super.setText(text, type);
            if (!updatingText) {
                fullText = getText();
            }
            // Requests a layout so that onLayout ellipsizes the new text.
            if (ellipsizeMiddle && !updatingText) {
                requestLayout();
            }
        }

        private void checkManufacturer() {
            if ("FUJITSU".equals(Build.MANUFACTURER)) {
                ellipsizeMiddle = true;
            } else {
                ellipsizeMiddle = false;
            }
        }
}
