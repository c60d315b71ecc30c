/*
 * Computes and paints a page-curl animation for turning a sheet, and runs the animation that
 * finishes or cancels the turn. The caller sets width, height and downPoint, then calls startCurl,
 * which fixes the turn direction, the mirroring, the starting corner offset and the back-face
 * bitmap. dragTo turns finger movement into a point for calcFold, which stores the fold geometry
 * (paths, touch point, angles) in fields shared with drawCurl. endTurn decides whether the turn
 * completes, and each MSG_RUN_ANIMATION_STEP message then moves curlPoint toward its target and
 * refolds. When the point is close enough, stopAnimation recycles the bitmap and finishAnimation
 * reports the result through Callback.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;
import com.talbeza.android.nfbookreader.rendering.SheetImage;

import java.util.ArrayList;

final class CurlView {
    /**
     * Pixel size of the shadows: the fold shadow bands are 2/3 and 10/3 of it wide (20 and 100
     * px), and it is the radius of the quarter-circle shadow at the flap corner.
     */
    private final static float shadowBlur = 30.0f;
    /**
     * Alpha out of 255 at the dark end of the fold-line shadow gradients.
     */
    private final static float BSR_PAGE_SHADOW_STRENGTH = 76;
    /**
     * Pixels by which shadow edges touching the screen border are extended outside it. It is also
     * the width of each edge shadow strip.
     */
    private final static int BSR_SCAN_RANGE_OUTSIDE = 30;

    /**
     * Source of sheets and bitmaps, and receiver of recycle, redraw and finish notifications.
     */
    public interface Callback {
        void recycle(Bitmap bitmap);
        void onFinish(PhysicalDirection direction);
        void onCurlReset();
        boolean canTurn(LogicalDirection direction);
        void requestRedraw();

        Bitmap getPageBitmap();
        RenderedSheet getCurrentSheet();
        RenderedSheet getPreviousSheet();
        RenderedSheet getNextSheet();
    }
    final Callback callback;

    int width; // 描画領域の幅
    int height; // 描画領域の高さ
    /**
     * Set in startCurl: the full width for a forward turn, otherwise half of it. The fold range
     * along x is 0..pageWidth*2.
     */
    int pageWidth; // ページの幅

    volatile boolean animating; // ページ捲りアニメーション中を意味する
    Point downPoint = null;
    Point endPoint = null;
    int direction; // ページ捲りの方向 (正なら左、負なら右へ捲り終える)
    /**
     * When true, renderPage paints the back face as a faint, horizontally mirrored image over the
     * margin colour.
     */
    boolean forward;
    boolean dragging = false;
    private boolean mirrored; // 捲る向きと操作の向きを反転させる場合 true
    boolean pending = false;
    /**
     * Set by endTurn. It picks the animation target (pageWidth*2 or 0) and the speed.
     */
    boolean completed = false;
    /**
     * Read by drawCurl to choose between the next and previous sheet for the revealed area.
     */
    boolean reversed;
    /**
     * Both speeds are pixels moved per animation step, and forward turns multiply them by 1.3.
     */
    final float slowSpeed; // ページ捲りを取り消す際のアニメーション速度
    final float fastSpeed; // ページ捲りを完了させる際のアニメーション速度
    final AnimationRunner animator = new AnimationRunner();
    Point touchPoint; // ページ端のめくれている位置。0 <= touchPoint.x <= pageWidth * 2
    /**
     * endTurn compares this against pageWidth, in the mirrored coordinates calcFold works in, to
     * decide completion.
     */
    int touchX; // touchPoint.x の控え
    /**
     * Starting offset that dragTo adds finger movement to. It is set once in startCurl.
     */
    private Point corner;
    IBPath frontPath;
    IBPath backPath;
    private boolean leftward;
    private boolean fromBottom; // 捲り始めの位置が下半分なら true
    /**
     * Touch point in unmirrored drag coordinates. The animation moves it toward its target.
     */
    Point curlPoint;
    double shadowAngle;
    double foldAngle;
    private float shade;
    Bitmap pageBitmap = null;
    private float scale = 1.0f; // pageBitmap を描画時に scale 倍すれば実物と一致するように戻る。

    /**
     * Where the fold line meets the top edge of the fold coordinates, clamped to 0..pageWidth.
     */
    double foldDistance;
    double scrollOffset;

    /**
     * Example: density 2 gives 60 px per step to cancel and 220 px per step to complete, before
     * the 1.3 factor for forward turns.
     */
    public CurlView(Callback callback, float density) {
        this.callback = callback;
        // あらかじめdensityを掛けておく。
        slowSpeed = 30.0f * density;
        fastSpeed = 110.0f * density;
    }

    /**
     * finishAnimation runs first so a running animation reports onFinish(null) before the bitmap
     * is recycled and the touch state is cleared.
     */
    public final void reset() {
        animator.finishAnimation(null);
        stopAnimation();
        clearTouch();
    }

    final void stopAnimation() {
        animating = false;
        recycleBitmap();
    }

    final void clearTouch() {
        pending = false;
        downPoint = null;
        endPoint = null;
        dragging = false;
    }

    /**
     * Nulls the field after handing the bitmap back, so a second call does nothing.
     */
    final void recycleBitmap() {
        if (pageBitmap == null) return;
        callback.recycle(pageBitmap);
        pageBitmap = null;
    }

    /**
     * Requires downPoint, width and height to be set already, because downPoint.y is read below.
     */
    final void startCurl(boolean forward, int direction, boolean reversed) {
        this.animating = true;
        this.forward = forward;
        // True only for forward turns: with direction < 0 when not reversed, or direction > 0 when
        // reversed. Example: forward, direction -1, reversed false gives true.
        this.mirrored = forward && (direction < 0 && !reversed || direction > 0 && reversed);
        this.pageWidth = this.forward ? width : width / 2;

        leftward = direction < 0;
        this.direction = direction;
        if (mirrored) {
            leftward = !leftward;
        }

        // A start in the lower half curls from the bottom edge.
        fromBottom = downPoint.y <= this.height / 2 ? false : true;
        // For a bottom start, y is first measured from the bottom edge. x is then replaced by 10%
        // of width, and y becomes 30% of the distance to the middle. Example: height 2000,
        // downPoint.y 1800 gives 200, then (1000 - 200) * 0.3 = 240.
        corner = new Point(downPoint);
        if (fromBottom) {
            corner.y = height - corner.y;
        }
        corner.x = (int)(width * 0.1);
        corner.y = (int)((this.height/2 - corner.y) * 0.3);
        renderPage(reversed);
    }

    /**
     * Paints the sheet for the turned page's back face into pageBitmap. If no bitmap, sheet or
     * usable image exists, it returns early and leaves the bitmap as it was.
     */
    final void renderPage(boolean loadNext) {
        this.pageBitmap = callback.getPageBitmap();
        if (pageBitmap == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // When loadNext equals (direction > 0), the next sheet is used. Otherwise a forward turn
        // uses the current sheet and any other turn uses the previous one. Example: direction 1,
        // loadNext false, forward gives the current sheet.
        RenderedSheet nextSheet =
                loadNext == direction > 0 ? callback.getNextSheet() :
                forward ? callback.getCurrentSheet() : callback.getPreviousSheet();
        if (nextSheet == null) return;
        SheetImage nextImg = nextSheet.image;
        if (pageBitmap.isRecycled() || nextImg.bitmapTaken) return;

        Canvas c = new Canvas(pageBitmap);
        //  Bitmap が描画領域より小さい場合はそれに合わせて縮小して描画する。
        scale = computeScale(pageBitmap);
        c.scale(scale, scale);

        // After scale(-1, 1) and translate(-pageWidth, 0), a drawn x lands at pageWidth - x, so
        // the sheet appears mirrored within the page.
        if (forward) { // 裏面は余白色で塗り、左右反転して描画する
            c.drawColor(nextImg.getMargin(this.direction <= 0));

            // At alpha 25 of 255, only a faint mirror image shows through over the margin colour.
            paint.setAlpha(25);

            paint.setAntiAlias(true);
            c.scale(-1f, 1f);
            c.translate(-(pageWidth), 0);
        } else if (this.direction > 0) {
            // Shifts the sheet so its right edge lines up with the view's right edge when it is
            // wider than the view.
            c.translate(width - nextImg.size.width, 0);
        }

        nextImg.drawAt(c, 0, 0, paint);
    }

    /**
     * Example: a 540x1000 bitmap for a 1080x2000 view gives 0.5, and a bitmap larger than the view
     * gives 1.
     */
    private float computeScale(Bitmap renderedPage) {
        //  Bitmap を描画領域に収める倍率。1 を超えることはない。
        return Math.min(1.0f, Math.min(
                (float)renderedPage.getWidth() / (float)width,
                (float)renderedPage.getHeight() / (float)height));
    }

    /**
     * Clamps the touch point, then builds the fold as the perpendicular bisector of the segment
     * from the corner (0,0) to the touch point. The bisector meets the x axis at (R/2)/cos and the
     * y axis at (R/2)/sin. Example: touch (300,400) gives R 500 and intercepts 416.7 and 312.5.
     * The passed Point is changed in place.
     */
    final void calcFold(Point touchPoint) {
        // Keeps x within 5%..200% of pageWidth and y within 1%..100% of height, so the angles
        // below stay in the first quadrant.
        if (touchPoint.x <= pageWidth * 0.05) {
            touchPoint.x = (int)(pageWidth * 0.05);
        }
        if (touchPoint.x >= pageWidth * 2) {
            touchPoint.x = pageWidth * 2;
        }

        if (touchPoint.y <= this.height * 0.01) {
            touchPoint.y = (int)(this.height * 0.01);
        }
        if (touchPoint.y > this.height) {
            touchPoint.y = this.height;
        }

        float pageWidth = this.pageWidth;
        // Mirrored turns reflect x about pageWidth*2, so the same geometry serves the opposite
        // corner.
        if (mirrored) {
            touchPoint.x = this.pageWidth * 2 - touchPoint.x;
        }

        double bottomAngle = Math.atan2(touchPoint.y, touchPoint.x);
        double R_gen = Math.sqrt(Math.pow(touchPoint.x, 2) + Math.pow(touchPoint.y, 2));

        if (bottomAngle > Math.PI/2) {
            bottomAngle = Math.PI/2;
        }

        double extraLength = R_gen / 2;

        double extraXDistance = extraLength / Math.cos(bottomAngle);
        double extraYDistance = extraLength / Math.sin(bottomAngle);

        double xDistance = extraXDistance;
        // Height of the fold line at x = pageWidth, taken from the line through (extraX,0) and
        // (0,extraY).
        double limitXDistance = this.pageWidth * (-extraYDistance/extraXDistance) + extraYDistance;
        // If the fold would meet the top edge beyond the page, the touch point is lowered by that
        // height. The intercepts are recomputed, xDistance is pinned to pageWidth, and the point
        // is placed on the circle of radius pageWidth around (pageWidth,0). This keeps the flap no
        // longer than the page.
        if (extraXDistance > this.pageWidth) {
            touchPoint.y = (int)(touchPoint.y - limitXDistance);
            bottomAngle = Math.atan2(touchPoint.y, touchPoint.x);
            if (bottomAngle > Math.PI / 2) {
                bottomAngle = Math.PI / 2;
            }
            R_gen = Math.sqrt(Math.pow(touchPoint.x, 2) + Math.pow(touchPoint.y, 2));
            extraLength = R_gen / 2;
            extraYDistance = extraLength / Math.sin(bottomAngle);
            xDistance = this.pageWidth;

            bottomAngle = Math.atan2(touchPoint.y, this.pageWidth - touchPoint.x);
            touchPoint.x = (int) ((1 - Math.cos(bottomAngle)) * this.pageWidth);
            touchPoint.y = (int) (Math.sin(bottomAngle) * this.pageWidth);
        }

        if (xDistance < 0) {
            xDistance = 0;
        }
        if (xDistance > pageWidth) {
            xDistance = pageWidth;
        }

        // Stores x before it is unmirrored, matching the inversion endTurn applies for mirrored
        // turns.
        this.touchX = touchPoint.x;
        // A fresh copy, unmirrored back to drag coordinates, so the animation steps from the point
        // the finger produced.
        this.curlPoint = new Point(touchPoint);

        if (mirrored) {
            curlPoint.x = this.pageWidth * 2 - curlPoint.x;
        }

        //  頂点から辺に対する垂線の辺との交点を作る
        IBPath frontPath = new IBPath(leftward, fromBottom, width, height);
        IBPath backPath = new IBPath(leftward, fromBottom, width, height);
        IBPath shadowPath = new IBPath(leftward, fromBottom, width, height);
        // frontPath outlines the folded flap, starting at the touch point. backPath outlines the
        // area uncovered by the fold. shadowPath follows the flap offset by about 10 px.
        frontPath.moveTo(touchPoint.x, touchPoint.y);
        frontPath.lineTo(
                (float) xDistance,
                (float) 0
        );
        // A mirrored turn uncovers the area from the far corner (pageWidth,0) rather than the
        // origin.
        if (mirrored) {
            backPath.moveTo(pageWidth, 0);
            backPath.lineTo(
                    (float) xDistance,
                    (float) 0
            );
        } else {
            backPath.moveTo(0, 0);
            backPath.lineTo(
                    (float) xDistance,
                    (float) 0
            );
        }
        shadowPath.moveTo(touchPoint.x + 10, touchPoint.y);
        shadowPath.lineTo(
                (float) xDistance + 10.0f,
                -10.0f
        );
        shadowPath.lineTo(
                (float) xDistance - 10.0f,
                -10.0f
        );

        //  辺との交点を設置
        if (extraYDistance < this.height) {
            // The fold meets the side edge within the height, so the flap and uncovered area are
            // triangles.
            frontPath.lineTo(0, (float) extraYDistance);
            backPath.lineTo(0, (float) extraYDistance);
            if (mirrored) {
                backPath.lineTo(0, this.height);
                backPath.lineTo(pageWidth, this.height);
            }

            shadowPath.lineTo(-10.0f, (float) (extraYDistance + 10.0));
            shadowPath.lineTo(+10.0f, (float) (extraYDistance + 10.0));
        } else {
            // The fold meets the bottom edge instead. x at y = height is found on the fold line
            // and on the flap's edge through (0,extraY) and the touch point, giving four-sided
            // shapes.
            frontPath.lineTo(
                    (float) ((this.height - extraYDistance) * -xDistance / extraYDistance),
                    this.height);
            frontPath.lineTo(
                    (float) ((this.height - extraYDistance) * -touchPoint.x/(extraYDistance - touchPoint.y)),
                    this.height);

            backPath.lineTo(
                    (float) ((this.height - extraYDistance) * -xDistance / extraYDistance),
                    this.height);
            if (mirrored) {
                backPath.lineTo(pageWidth, this.height);
            } else {
                backPath.lineTo(0, this.height);
            }

            shadowPath.lineTo(
                    (float) ((this.height - extraYDistance) * -xDistance / extraYDistance - 10.0),
                    this.height + 10);
            shadowPath.lineTo(
                    (float) ((this.height - extraYDistance) * -touchPoint.x/(extraYDistance - touchPoint.y) + 10.0),
                    this.height + 10);
        }

        // Angle of the flap edge from the fold point (xDistance,0) to the touch point. It is
        // negated when exactly one of leftward and fromBottom holds.
        double gradientAngle = Math.atan2(touchPoint.y, touchPoint.x - xDistance);
        if (leftward ^ fromBottom) gradientAngle = - gradientAngle;

        // Fades over the last 2% of the range. Example: pageWidth 1000 puts the threshold at 1960,
        // and x 1980 gives 1 - 20/40 = 0.5.
        float shade = 1.0f;
        if (touchPoint.x > this.pageWidth * 2 * 0.98) {
            shade = 1.0f - (float)(touchPoint.x - this.pageWidth * 2 * 0.98) / (float)(this.pageWidth * 2 * 0.02);
        }

        // Angle of the fold line measured from the side edge, negated under the same rule as
        // gradientAngle.
        double angle = Math.atan2(xDistance, extraYDistance);
        if (leftward ^ fromBottom) angle = -angle;
        this.frontPath = frontPath;
        this.backPath = backPath;
        this.touchPoint = touchPoint;
        this.shadowAngle = gradientAngle;
        this.foldAngle = angle;
        this.shade = shade;
        this.foldDistance = xDistance;
        this.scrollOffset = 0;
    }

    /**
     * A negative index selects the last point. An index out of range, including any index on an
     * empty list, yields (0,0) instead of throwing.
     */
    private static Point getPointAt(ArrayList<Point> points, int index) {
        Point pointInside;
        if (index < 0) {
            index = points.size() - 1;
        }
        try {
            pointInside = points.get(index);
        } catch (IndexOutOfBoundsException IOOBEx) {
            pointInside = new Point(0,0);
        }
        return pointInside;
    }

    /**
     * Paints the whole frame in layers, each over the last. The layers are: the current sheet, the
     * revealed sheet clipped to backPath, edge shadows along shadowPath, the back-face bitmap
     * clipped to frontPath and rotated by startAngle, and the fold shadow rotated by angle. It
     * uses leftward, fromBottom, pageBitmap and scale set by startCurl and renderPage.
     */
    final void drawCurl(Canvas c, IBPath frontPath, IBPath backPath, IBPath shadowPath, Point touchPoint, double startAngle, double angle, double xDistance, double yDistance) {
        if (c == null) return;

        RenderedSheet currentSheet = callback.getCurrentSheet();
        if (currentSheet == null) return;

        // 元画像の描画
        currentSheet.image.drawAt(c, 0, 0, null);

        // The next sheet is revealed when reversed agrees with direction > 0 being false,
        // otherwise the previous one.
        RenderedSheet backPageSheet = reversed && direction > 0 || !reversed && direction <= 0 ?
                callback.getNextSheet() : callback.getPreviousSheet();

        // 次のシートの幅と描画領域の幅との差
        int marginR = direction <= 0 || backPageSheet == null? 0 :
                backPageSheet.image.size.width - width;

        // 捲れて現れた部分に次のページを描画
        c.save();
        c.clipPath(backPath);
        if (backPageSheet != null) {
            backPageSheet.image.drawAt(c, -marginR, 0, null);
        }
        c.restore();

        // 捲れたページの縁に影を描画
        ArrayList<Point> foldPoints = shadowPath.points;
        // Walks every edge of shadowPath, starting with the closing edge from the last point to
        // the first. For each edge it draws a 30 px gradient strip.
        if (foldPoints.size() > 1) {
            Point prevPoint = foldPoints.get(foldPoints.size() - 1);
            for (Point point : foldPoints) {
                int originX = prevPoint.x,originY = prevPoint.y;
                int toX = point.x, toY = point.y;
                int shadowDrawRange = ( (!fromBottom && !leftward) || (fromBottom && leftward)) ? -BSR_SCAN_RANGE_OUTSIDE : BSR_SCAN_RANGE_OUTSIDE;
                // 画面の端に接する辺は画面外まで延長する
                if(originX == 0){
                    originY = (int)((-BSR_SCAN_RANGE_OUTSIDE - toX) * ((float)(toY - originY)/(float)(toX - originX))) + toY;
                    originX =-BSR_SCAN_RANGE_OUTSIDE;
                }else if(originX == width){
                    float slope = (float)(toY - originY)/(float)(toX - originX);
                    originX += BSR_SCAN_RANGE_OUTSIDE;
                    originY = (int)((originX - toX) * slope) + toY;
                }else if(toY == 0){
                    toX = (int)((-BSR_SCAN_RANGE_OUTSIDE - originY) * ((float)(toX - originX)/(float)(toY - originY))) + originX;
                    toY =-BSR_SCAN_RANGE_OUTSIDE;
                }else if(toY == this.height && originY != this.height){
                    toY = point.y + BSR_SCAN_RANGE_OUTSIDE;
                    toX = (int)((toY - originY) * ((float)(point.x - originX)/(float)(point.y - originY))) + originX;
                }

                int start = Color.argb(63, 0, 0, 0);
                int end = Color.argb(0, 0, 0, 0);
                // Swaps the strip's side for edges running right to left, to match the origin swap
                // made below.
                if (toX <= originX) shadowDrawRange = -shadowDrawRange;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new LinearGradient(0,0, shadowDrawRange,0, start, end, Shader.TileMode.CLAMP));

                int lengthX = Math.abs(toX-originX);
                int lengthY = Math.abs(toY-originY);
                float lineLength = (float)Math.sqrt(Math.pow(lengthX, 2) + Math.pow(lengthY,2));
                // Angle of the absolute deltas in degrees, so 0..90.
                float lineAngle = (float) (Math.atan2(lengthY, lengthX) * 180.0 / 3.141592653589793);
                int rotateSign;
                // The canvas is rotated so local y runs along the edge and the rectangle
                // (0,0)-(range,length) covers it. Example: edge (0,0)→(0,100) takes the else
                // branch with sign -1, moves the origin to (0,100) and rotates by -180, so local y
                // points up along the edge.
                if (toX > originX) {
                    //中心から右方向に回転(東の方向)
                    rotateSign = toY < originY ? -1 : 1;
                } else {
                    //中心から左方向に回転(西の方向)
                    rotateSign = toY > originY ? -1 : 1;
                    originX = toX;
                    originY = toY;
                }
                float degree = lineAngle * rotateSign - 90.0f;

                c.save();

                c.rotate(degree, originX, originY);
                c.translate(originX, originY);

                c.drawRect(new RectF(0, 0, shadowDrawRange, lineLength), paint);
                c.restore();

                // 先頭の頂点には扇形の影を描画する
                if (foldPoints.indexOf(point) == 0) {
                    float arcOffset = 90.0f;
                    float arcStart;
                    // Start angles: degree-180 for leftward top, degree-90 for leftward bottom,
                    // degree+90 for rightward top, and degree for rightward bottom.
                    if (leftward) {
                        if (!fromBottom) {
                            arcOffset = 180.0f;
                        }
                        arcStart = degree - arcOffset;
                    } else {
                        if (fromBottom) {
                            arcOffset = 0.0f;
                        }
                        arcStart = degree + arcOffset;
                    }
                    start = Color.argb(63, 0, 0, 0);
                    end = Color.argb(0, 0, 0, 0);
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setShader(new RadialGradient(point.x, point.y, shadowBlur, start, end, Shader.TileMode.CLAMP));
                    RectF rect = new RectF(point.x - (int) shadowBlur, point.y - (int) shadowBlur, point.x + (int) shadowBlur, point.y + (int) shadowBlur);
                    c.drawArc(rect, arcStart, 90, true, paint);
                }
                prevPoint = point;
            }
        }

        // 捲れたページの裏面を描画
        c.save();
        // Encodes the curl corner: x is 0 for leftward and 1 for rightward, and y is 1 for a
        // bottom start.
        Point relativePlace = new Point(leftward?0:1, fromBottom?1:0);
        float degree = (float)((startAngle/3.141592653589793) * 180);

        // Finds the anchor where the back-face bitmap's origin is placed before rotating by
        // startAngle. The top-right case steps back one width from the touch point. The left cases
        // use the first frontPath point, moved one height along the first→last edge for a bottom
        // start.
        int shadowCorrectX = width, shadowCorrectY = this.height;
        int shadowCorrectAboveX, shadowCorrectAboveY;
        if (relativePlace.x == 1 && relativePlace.y == 0) {
            shadowCorrectAboveX = (int)(touchPoint.x - Math.cos(startAngle) * shadowCorrectX);
            shadowCorrectAboveY = (int)(touchPoint.y - Math.sin(startAngle) * shadowCorrectX);
        } else if (relativePlace.x == 1 && relativePlace.y == 1) {
            Point firstAbovePoint = getPointAt(frontPath.points, 0);
            Point lastAbovePoint = getPointAt(frontPath.points, -1);
            int shadowCorrectXTriangle = Math.abs(lastAbovePoint.x - firstAbovePoint.x);
            int shadowCorrectYTriangle = Math.abs(lastAbovePoint.y - firstAbovePoint.y);
            int sign = lastAbovePoint.y - firstAbovePoint.y >= 0 ? 1 : -1;
            double hypotenuse = Math.sqrt(Math.pow(shadowCorrectXTriangle, 2) + Math.pow(shadowCorrectYTriangle, 2));
            // Scales the first→last offsets to length height. Example: offsets 300 and 400
            // (hypotenuse 500) with height 2000 give n 4 and offsets 1200 and 1600.
            double n = shadowCorrectY / hypotenuse;
            Point foot = new Point(firstAbovePoint.x - (int)(shadowCorrectXTriangle * n),
                    firstAbovePoint.y + (int)(shadowCorrectYTriangle * n) * sign);
            shadowCorrectAboveX = (int)(foot.x - Math.cos(startAngle) * shadowCorrectX);
            shadowCorrectAboveY = (int)(foot.y - Math.sin(startAngle) * shadowCorrectX);
        } else if (relativePlace.x == 0 && relativePlace.y == 0) {
            Point firstAbovePoint = getPointAt(frontPath.points, 0);
            shadowCorrectAboveX = firstAbovePoint.x;
            shadowCorrectAboveY = firstAbovePoint.y;
        } else if (relativePlace.x == 0 && relativePlace.y == 1) {
            Point firstAbovePoint = getPointAt(frontPath.points, 0);
            Point lastAbovePoint = getPointAt(frontPath.points, -1);
            int shadowCorrectXTriangle = Math.abs(lastAbovePoint.x - firstAbovePoint.x);
            int shadowCorrectYTriangle = Math.abs(lastAbovePoint.y - firstAbovePoint.y);
            int sign = lastAbovePoint.y - firstAbovePoint.y >= 0 ? 1 : -1;
            double hypotenuse = Math.sqrt(Math.pow(shadowCorrectXTriangle, 2) + Math.pow(shadowCorrectYTriangle, 2));
            double n = shadowCorrectY / hypotenuse;
            shadowCorrectAboveX = firstAbovePoint.x + (int)(shadowCorrectXTriangle * n);
            shadowCorrectAboveY = firstAbovePoint.y + (int)(shadowCorrectYTriangle * n) * sign;
        } else {
            shadowCorrectAboveY = 0;
            shadowCorrectAboveX = 0;
        }

        Point anchor = new Point(shadowCorrectAboveX, shadowCorrectAboveY);

        // 手前領域を指定
        c.clipPath(frontPath);
        c.rotate(degree, anchor.x, anchor.y);
        c.translate(anchor.x, anchor.y);

        if(pageBitmap != null) {
            // The source rectangle is the view rectangle passed through the same scale used to
            // render pageBitmap, so the scaled render is stretched back to full view size.
            Rect rect = new Rect(0, 0, width, this.height);
            Rect scaledRect = new Rect(rect);
            GraphicsUtils.scaleRect(scaledRect, scale);
            c.drawBitmap(pageBitmap, scaledRect, rect, null);
        }

        c.restore();

        // Leftward turns measure the fold position from the right side of the view.
        if (leftward) xDistance = width - xDistance;

        // 折り目に沿った影を描画
        angle = angle / Math.PI * 180;

        // Extra 40% of the height so the tilted shadow band still reaches the corner. Example:
        // height 2000 gives 800.
        int countedPercentage = (int)(this.height*1.4) - this.height;

        int start = Color.argb((int) BSR_PAGE_SHADOW_STRENGTH, 0, 0, 0);
        int end = Color.argb(0, 0, 0, 0);

        Paint grad1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        grad1.setStyle(Paint.Style.FILL);

        Paint grad2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        grad2.setStyle(Paint.Style.FILL);

        // Both gradients are darkest 20 px from the fold line. grad1 covers the 20 px band toward
        // the fold, and grad2 fades over the 80 px from 20 to 100 px outward. Leftward turns use
        // the negative side of x.
        if (leftward) {
            grad1.setShader(new LinearGradient(-shadowBlur * 2 / 3, 0, shadowBlur / 3, 0, start, end, Shader.TileMode.CLAMP));
            grad2.setShader(new LinearGradient(-shadowBlur * 10 / 3, 0,  -shadowBlur * 2 / 3, 0, end, start, Shader.TileMode.CLAMP));
        } else {
            grad1.setShader(new LinearGradient( -shadowBlur / 3, 0,shadowBlur * 2 / 3,0, end, start, Shader.TileMode.CLAMP));
            grad2.setShader(new LinearGradient(shadowBlur * 2 / 3, 0, shadowBlur * 10 / 3, 0,  start, end, Shader.TileMode.CLAMP));
        }

        c.save();

        //領域を決定
        c.clipPath(frontPath);

        // Rotates about the fold's point on the top or bottom edge, then moves x = 0 onto the fold
        // line before drawing the bands.
        c.rotate((float) angle, (float) xDistance, fromBottom ? this.height : 0.0f);
        //キャンバスを移動
        c.translate((float) xDistance, (float) yDistance);

        if (leftward) {
            if (fromBottom) {
                c.drawRect(new RectF(-shadowBlur * 2 / 3, -countedPercentage, 0, this.height), grad1);
                c.drawRect(new RectF(-shadowBlur * 10 / 3, -countedPercentage, -shadowBlur * 2 / 3, this.height), grad2);
            } else {
                c.drawRect(new RectF(-shadowBlur * 2 / 3, 0, 0, this.height + countedPercentage), grad1);
                c.drawRect(new RectF(-shadowBlur * 10 / 3, 0, -shadowBlur * 2 / 3, this.height + countedPercentage), grad2);
            }
        } else {
            if (fromBottom) {
                c.drawRect(new RectF(0, -countedPercentage, shadowBlur * 2 / 3, this.height), grad1);
                c.drawRect(new RectF(shadowBlur * 2 / 3, -countedPercentage, shadowBlur * 10 / 3, this.height), grad2);
            } else {
                c.drawRect(new RectF(0, 0, shadowBlur * 2 / 3, this.height + countedPercentage), grad1);
                c.drawRect(new RectF(shadowBlur * 2 / 3, 0, shadowBlur * 10 / 3, this.height + countedPercentage), grad2);
            }
        }
        c.restore();
    }

    /**
     * Adds finger movement since downPoint to the corner offset. Horizontal motion is weighted 3
     * for forward turns and 5 otherwise, and vertical motion is inverted for bottom starts.
     * Example: corner.x 108, a forward unmirrored rightward drag of 100 px gives x = 408. A fresh
     * Point is passed, since calcFold changes it.
     */
    final void dragTo(Point point) {
        if (point.x == 0 && point.y == 0) {
            return;
        }
        float dragWeight = (forward) ? 3 : 5;
        float mirror = leftward ? -1 : 1;
        if (mirrored) {
            mirror = leftward ? 1 : -1;
        }

        Point deltaPoint = new Point();
        deltaPoint.x = (int)(this.corner.x + (point.x - downPoint.x) * dragWeight * mirror);
        deltaPoint.y = (int)(this.corner.y + (point.y - downPoint.y) * (fromBottom ? -1 : 1));
        calcFold(deltaPoint);
    }

    /**
     * Completed when the fold has passed the middle of the 0..pageWidth*2 range, inverted for
     * mirrored turns, or when the caller forces it. Example: pageWidth 540 and touchX 600 complete
     * the turn. Returns direction on completion and 0 on cancel.
     */
    public final int endTurn(boolean complete) {
        this.completed = touchX > pageWidth;
        if (mirrored) {
            this.completed = !this.completed;
        }
        if (complete) {
            this.completed = true;
        }
        // Only the first call marks the runner running and asks for a redraw.
        if (!animator.running) {
            animator.running = true;
            callback.requestRedraw();
        }
        return this.completed ? this.direction : 0;
    }

    final class AnimationRunner extends Handler {
        boolean running = false;

        private static final int MSG_RUN_ANIMATION_STEP = 0;

        /**
         * Returns unless running, so onFinish is reported at most once per run, and any queued
         * steps are dropped. A null direction means the turn ended without a page change.
         */
        public final void finishAnimation(PhysicalDirection direction) {
            if (!running) return;
            running = false;
            removeMessages(MSG_RUN_ANIMATION_STEP);
            callback.onFinish(direction);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RUN_ANIMATION_STEP:
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RUN_ANIMATION_STEP)");
                    Log.debug();
                    // Steps arriving after stopAnimation do nothing.
                    if (!animating) return;
                    PhysicalDirection finished = null;
                    if (curlPoint != null) {
                        // The target is (pageWidth*2, 0) to complete or (0,0) to cancel,
                        // approached in a straight line at the chosen speed per step.
                        float targetX = completed ? pageWidth * 2 : 0;
                        float targetY = 0;
                        float distanceX = targetX - curlPoint.x;
                        float distanceY = targetY - curlPoint.y;
                        float distance = (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));
                        float angle = (float)Math.atan2(distanceY, distanceX);
                        float speed = completed ? fastSpeed : slowSpeed;
                        if (forward) speed *= 1.3;
                        // Distance from the origin to calcFold's lowest clamped corner. The run
                        // stops within 1.2 times that. Example: pageWidth 1000, height 2000 gives
                        // about 53.9, so the threshold is about 64.6.
                        double borderDistance = Math.sqrt(Math.pow(pageWidth *0.05, 2) + Math.pow(height *0.01, 2));
                        double startFlapDistanceFromBorder = 1.2;
                        if (distance <= borderDistance * startFlapDistanceFromBorder/* 'distance' is remaining distance */) {
                            // Recycles the bitmap and clears animating, snaps to the target, and
                            // maps completion to LEFT for direction > 0 and RIGHT for direction <
                            // 0.
                            stopAnimation();
                            curlPoint.x += distanceX;
                            curlPoint.y += distanceY;
                            finished = (completed && direction > 0) ? PhysicalDirection.LEFT : (completed && direction < 0) ? PhysicalDirection.RIGHT : null;
                        } else {
                            // Coordinates are truncated to int each step. calcFold clamps this
                            // point in place and then replaces curlPoint with a new copy.
                            curlPoint.x = (int) (curlPoint.x + Math.cos(angle) * speed);
                            curlPoint.y = (int) (curlPoint.y + Math.sin(angle) * speed);
                            calcFold(curlPoint);
                        }
                    }
                    // After the last step the result is reported. Otherwise a redraw is requested
                    // to paint this step.
                    if (!animating) {
                        finishAnimation(finished);
                    } else {
                        assert finished == null;
                        callback.requestRedraw();
                    }
                    break;
            }
        }
    }

}
