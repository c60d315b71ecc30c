/*
 * Builds the empty, single and two double drop-shadow variants, each edge decoded from a drawable
 * resource named for it. Left and right edges are vertical three-patches and top and bottom edges
 * are horizontal ones. A resource that is missing or cannot be decoded leaves that edge empty in
 * the built shadow.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talbeza.android.nfbookreader.rendering.HorizontalThreePatch;
import com.talbeza.android.nfbookreader.rendering.ResizableDrawable;
import com.talbeza.android.nfbookreader.rendering.VerticalThreePatch;

final class DropShadowSet
{
    /**
     * Has no edges: expandRect leaves the rect unchanged and drawShadow paints nothing.
     */
    public final DropShadow emptyShadow;

    public final DropShadow singleShadow;

    public final DropShadow doubleLeftShadow;
    public final DropShadow doubleRightShadow;

    private static ResizableDrawable loadThreePatch(Context context, String name, BitmapFactory.Options decodingOptions, boolean isHorizontal) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // getIdentifier returns 0 when the app's package has no drawable with this name; the null
        // result becomes an empty edge.
        int drawableResId = resources.getIdentifier(name, "drawable", packageName);
        if (drawableResId == 0) {
            return null;
        }

        // A null bitmap means the resource could not be decoded; this edge is then also left
        // empty.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableResId, decodingOptions);
        if (bitmap == null) {
            return null;
        }

        if (isHorizontal) {
            return new HorizontalThreePatch(bitmap);
        }
        else {
            return new VerticalThreePatch(bitmap);
        }
    }

    /**
     * Constructor.
     *
     * Builds one DropShadow object for each shadow type.
     */
    public DropShadowSet(Context context) {
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // Without density scaling, each bitmap keeps the pixel size of its resource file.
        decodingOptions.inScaled = false;

        // One builder is reused for every variant, so each block below assigns all four edges
        // before building.
        DropShadow.Builder shadowBuilder = new DropShadow.Builder();

        shadowBuilder.left   = null;
        shadowBuilder.top    = null;
        shadowBuilder.right  = null;
        shadowBuilder.bottom = null;
        emptyShadow = shadowBuilder.build();

        shadowBuilder.left   = loadThreePatch(context, "nfbr_omf_dropshadow_single_left", decodingOptions, false);
        shadowBuilder.top    = loadThreePatch(context, "nfbr_omf_dropshadow_single_top", decodingOptions, true);
        shadowBuilder.right  = loadThreePatch(context, "nfbr_omf_dropshadow_single_right", decodingOptions, false);
        shadowBuilder.bottom = loadThreePatch(context, "nfbr_omf_dropshadow_single_bottom", decodingOptions, true);
        singleShadow = shadowBuilder.build();

        shadowBuilder.left   = loadThreePatch(context, "nfbr_omf_dropshadow_double_leftleft", decodingOptions, false);
        shadowBuilder.top    = loadThreePatch(context, "nfbr_omf_dropshadow_double_lefttop", decodingOptions, true);
        // The double-left variant has no right edge and the double-right variant has no left edge,
        // so no shadow is drawn on those sides.
        shadowBuilder.right  = null;
        shadowBuilder.bottom = loadThreePatch(context, "nfbr_omf_dropshadow_double_leftbottom", decodingOptions, true);
        doubleLeftShadow = shadowBuilder.build();

        shadowBuilder.left   = null;
        shadowBuilder.top    = loadThreePatch(context, "nfbr_omf_dropshadow_double_righttop", decodingOptions, true);
        shadowBuilder.right  = loadThreePatch(context, "nfbr_omf_dropshadow_double_rightright", decodingOptions, false);
        shadowBuilder.bottom = loadThreePatch(context, "nfbr_omf_dropshadow_double_rightbottom", decodingOptions, true);
        doubleRightShadow = shadowBuilder.build();
    }
}
