/*
 * Draws a FactoryDrawable and paces its animation. draw() locks the shared holder through
 * entry.obtain(), applies an optional view Animation's matrix and alpha, and draws either the
 * holder's image or the state's fallback bitmap or drawable. It then schedules InvalidateTask so
 * the owner draws again. For animated native images, computeDelay() steps the frame index kept in
 * frameState.width and returns the wait until the next step. Every path must unlock entry.lock,
 * because obtain() takes the lock even when it returns null.
 */
package jp.quatenex.toybox.drawablefactory;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import jp.quatenex.toybox.decoder.AnimatedNativeImage;
import jp.quatenex.toybox.decoder.NativeImage;

/**
 * FactoryDrawable 의 그리기와 애니메이션 진행을 담당.
 *
 */
public class DrawableAnimator {


    final FactoryDrawable owner;

    Animation animation;

    private Transformation transformation;

    /**
     * Reused as frame-loop state. width is the current frame index, height a loop-count override,
     * and state the number of wraps back to frame 0. sizeKnown says whether playback runs.
     * lastAccess and timestamp hold the time of the last frame step and the delay stored then, and
     * loadCount the redraws still owed.
     */
    FactoryDrawable.LoadInfo frameState = new FactoryDrawable.LoadInfo();

    boolean shaderDirty;

    boolean boundsDirty;

    /**
     * Redraws owed after playback stops. With 10, InvalidateTask runs ten more times, and each
     * draw reschedules while loadCount stays above 0.
     */
    static int extraRedrawCount = 10;

    final class InvalidateTask implements Runnable {
        @Override
        public final void run() {
            frameState.loadCount--;
            if (frameState.loadCount < 0) {
                frameState.loadCount = 0;
            }

            owner.invalidateSelf();
        }
    }
    private InvalidateTask invalidateTask;

    private final Rect bounds = new Rect();

    public DrawableAnimator(FactoryDrawable owner) {
        this.owner = owner;
    }

    public final void draw(Canvas canvas) {
        // Drops any pending redraw so that this draw leaves at most one scheduled; it reschedules
        // below if frames or owed redraws remain.
        if (invalidateTask != null) {
            owner.unscheduleSelf(invalidateTask);
        }
        final FactoryDrawable.FactoryConstantState cs = owner.bitmapState;

        Paint paint;
        long elapsed;
        boolean animating = false;
        boolean more = false;

        BitmapData data = cs.entry.obtain();
        // no gif bytes, no plain bitmap.
        if (data == null && cs.bitmap == null && cs.drawable == null) {
            // release lock
            cs.entry.lock.unlock();
            return;
        }

        paint = cs.paint;
        int prevAlpha = paint.getAlpha();
        {
            elapsed = AnimationUtils.currentAnimationTimeMillis();
            if (animation != null) {
                long startTime = animation.getStartTime();
                long duration = animation.getDuration();
                if (startTime == Animation.START_ON_FIRST_FRAME) {
                    animation.setStartTime(startTime = elapsed);
                }
                // The transformation applies only inside the animation's duration. For example,
                // start 1000 and duration 300 give a transformed draw at elapsed 1200 but a plain
                // one at 1350, with animating left false.
                if (elapsed - startTime < duration) {
                    if (!animation.isInitialized()) {
                        animation.initialize(cs.intrinsicWidth, cs.intrinsicHeight, cs.intrinsicWidth, cs.intrinsicHeight);
                    }
                    if (transformation == null) {
                        transformation = new Transformation();
                    }
                    more = animation.getTransformation(elapsed, transformation);
                    // concat matrix and alpha
                    Matrix matrix = transformation.getMatrix();
                    float alpha = transformation.getAlpha();
                    canvas.save();
                    canvas.concat(matrix);
                    // Maps alpha 0.0–1.0 onto 0–255; for example, 0.5 gives 127.
                    paint.setAlpha((int)(alpha * 255));
                    animating = true;
                }
            }
        }


        // Shaders are built only for Android-backed data. With both tile modes null the shader is
        // removed; a single null axis falls back to CLAMP.
        if (shaderDirty && data != null && data.backend == BitmapData.BitmapBackend.ANDROID) {
            Shader.TileMode tileX = cs.tileModeX;
            Shader.TileMode tileY = cs.tileModeY;
            if (tileX == null && tileY == null) {
                paint.setShader(null);
            } else {
                Bitmap bmp = BitmapData.getBitmap(data);
                paint.setShader(new BitmapShader(bmp, tileX == null ? Shader.TileMode.CLAMP : tileX, tileY == null ? Shader.TileMode.CLAMP : tileY));
            }
            shaderDirty = false;
        }

        long delay = 0;
        if (paint.getShader() == null) {
            if (boundsDirty) {
                Rect gravityRect = owner.getBounds();
                Gravity.apply(Gravity.FILL, cs.intrinsicWidth, cs.intrinsicHeight, gravityRect, bounds);
                boundsDirty = false;
            }

            if (data != null) {
                BitmapData.BitmapBackend type = data.backend;
                if (type == BitmapData.BitmapBackend.ANDROID) {
                    canvas.drawBitmap(BitmapData.getBitmap(data), null, bounds, paint);
                    frameState.reset();
                } else if (type == BitmapData.BitmapBackend.NATIVE) {
                    NativeImage image = BitmapData.getNativeImage(data);
                    // computeDelay() runs before drawCurrentFrame() because getFrameDuration() is
                    // the call that renders the chosen frame into the image's buffer.
                    if (image instanceof AnimatedNativeImage) {
                        AnimatedNativeImage animNativeImg = (AnimatedNativeImage) image;
                        if (animNativeImg != null && !animNativeImg.isRecycled()) {
                            delay = computeDelay(elapsed, animNativeImg);
                            animNativeImg.drawCurrentFrame(canvas, bounds, paint);
                        } else {
                            delay = 0;
                        }
                    } else {
                        image.draw(canvas, bounds, paint);
                        frameState.reset();
                    }
                }
            } else if (cs.bitmap != null && !cs.bitmap.isRecycled()) {
                // draw bitmap.
                canvas.drawBitmap(owner.bitmapState.bitmap, null, bounds, paint);
            } else if (cs.drawable != null) {
                cs.drawable.draw(canvas);
            }
        } else {
            // in case of using shader
            if (boundsDirty) {
                // With a shader, the rect is the owner's bounds as they are, and drawRect fills it
                // with the shader's tiles.
                owner.copyBounds(bounds);
                boundsDirty = false;
            }
            if (data != null) {
                canvas.drawRect(bounds, paint);
            } else if (cs.bitmap != null && !cs.bitmap.isRecycled()) {
                // draw bitmap.
                canvas.drawBitmap(owner.bitmapState.bitmap, null, bounds, paint);
            } else if (cs.drawable != null) {
                cs.drawable.draw(canvas);
            }
        }

        // While a view Animation runs, its fixed 34 ms tick (about 29 redraws a second) replaces
        // any frame delay. On its last step, when more is false, nothing is scheduled here.
        if (animating) {
            canvas.restore();
            paint.setAlpha(prevAlpha);
            if (more) {
                long miliSecPerFrame = 34;
                delay = miliSecPerFrame;
                scheduleNext(elapsed + delay);
            }
        } else {
            if (delay > 0 || frameState.loadCount > 0) {
                scheduleNext(elapsed + delay);
            }
        }
        // release lock
        cs.entry.lock.unlock();
    }


    /**
     * Reschedules the next redraw without drawing. computeDelay() may step the frame index here,
     * just as it does in draw().
     */
    public final void resume() {
        if (invalidateTask != null) {
            owner.unscheduleSelf(invalidateTask);
        }
        long elapsed;
        long delay = 0;
        final FactoryDrawable.FactoryConstantState cs = owner.bitmapState;

        BitmapData data = cs.entry.obtain();
        if (data != null) {
            elapsed = AnimationUtils.currentAnimationTimeMillis();

            NativeImage image = BitmapData.getNativeImage(data);
            if (image instanceof AnimatedNativeImage) {
                AnimatedNativeImage animImg = (AnimatedNativeImage) image;
                delay = computeDelay(elapsed, animImg);
            }
            // schedule on-demand.
            if (delay > 0 || frameState.loadCount > 0) {
                scheduleNext(elapsed + delay);
            }
        }
        cs.entry.lock.unlock();
    }

    private long computeDelay(final long elapsed, final AnimatedNativeImage animImg) {
        long delay = 0;
        // compute next delay
        boolean continuing = true;
        boolean invalid = false;
        if (animImg == null || animImg.isRecycled()) {
            // 이미지가 없거나 이미 해제됨.
            return 0;
        } else {
            // 이전 프레임 이후 지난 시간
            long sinceLast = elapsed - frameState.lastAccess;
            long frameDuration; // 프레임별 딜레이
            if (frameState.timestamp != 0) {
                // Either the stored delay has not passed yet or playback is off. The current frame
                // is rendered again and the remaining wait is returned; for example, duration 100
                // and sinceLast 40 give 60. No timing is stored in this case, so the next call
                // still measures from the last real step.
                if (frameState.timestamp > sinceLast || !frameState.sizeKnown) {
                    // 특정 프레임의 시간까지 기다림
                    invalid = true;
                    frameDuration = animImg.getFrameDuration(frameState.width);
                    // 남은 delay 시간
                    delay = frameDuration > 0 ? frameDuration - sinceLast : frameDuration;
                    if (delay <= 0) {
                        delay = 1;
                    }
                } else {
                    // 재생 중
                    frameState.width = (frameState.width + 1) % animImg.frameCount;

                    if (frameState.width == 0) {
                        // 마지막 프레임
                        frameState.state++;
                        // 루프를 넘는지 안넘는지 판단
                        int loopCount = frameState.height == FactoryDrawable.OPACITY_TRANSLUCENT ? animImg.loopCount : frameState.height;
                        // A height equal to OPACITY_TRANSLUCENT means the image's own loopCount is
                        // used, and a loop count equal to OPACITY_OPAQUE never stops. With
                        // loopCount 2 and state counted from 0, playback ends on the third wrap.
                        if (loopCount != FactoryDrawable.OPACITY_OPAQUE && frameState.state > loopCount) {
                            // 재생 종료
                            frameState.sizeKnown = false;
                            // Stopping clears the timing and leaves extraRedrawCount redraw
                            // ticks.
                            frameState.lastAccess = 0;
                            frameState.timestamp = 0;
                            frameState.loadCount = extraRedrawCount;
                            continuing = false;
                        }
                    }

                    frameDuration = animImg.getFrameDuration(frameState.width);
                    delay = frameDuration;

                    if (delay > 0) {
                        // Subtracts how far this step overshot the stored delay. For example, a
                        // stored delay of 100, sinceLast 105 and a next frame of 80 give 75. A
                        // late step still waits at least 1.
                        delay = delay - (sinceLast - frameState.timestamp);
                        if (delay <= 0) {
                            // 딜레이 보증
                            delay = 1;
                        }
                    }
                    if (!continuing) {
                        delay = 0;
                    }
                }
            } else {
                // 최초 딜레이
                frameDuration = animImg.getFrameDuration(frameState.width);
                delay = frameDuration;
            }

            // Timing is kept only for a real step while playing, so lastAccess marks when this
            // frame started.
            if (frameState.sizeKnown && !invalid) {
                frameState.lastAccess = elapsed;
                frameState.timestamp = delay;
            }

            if (!frameState.sizeKnown || delay <= 0) {
                delay = 0;
            }
        }
        return delay;
    }

    /**
     * The argument is an absolute time (elapsed plus delay at each call site) passed on to
     * scheduleSelf. A single InvalidateTask is created and reused, so unscheduleSelf in draw() and
     * resume() can remove it.
     */
    private void scheduleNext(long delay) {
        if (invalidateTask == null) {
            invalidateTask = new InvalidateTask();
        }
        owner.scheduleSelf(invalidateTask, delay);
    }
}
