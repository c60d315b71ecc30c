/*
 * A mask transformation whose target box is the default book-image width and height, read from
 * dimension resources and rounded to whole pixels for the screen density.
 */
package jp.quatenex.linemanga.android.ui.transformation;

import android.content.Context;

import jp.linebd.lbdmanga.R;

public class DefaultBookImageTransformation extends ImageMaskTransformation {

    public DefaultBookImageTransformation(Context context) {
        super(context,
                context.getResources().getDimensionPixelSize(R.dimen.book_image_default_width),
                context.getResources().getDimensionPixelSize(R.dimen.book_image_default_height));
    }
}
