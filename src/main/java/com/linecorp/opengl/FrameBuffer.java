/*
 * Base class for render targets that track their size and call registered listeners whenever
 * setSize is called; subclasses supply bind.
 */
package com.linecorp.opengl;

import java.util.ArrayList;
import java.util.List;

public abstract class FrameBuffer {

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract void bind();

    public void clearListeners() {
        sizeListeners.clear();
    }

    public final void addSizeListener(OnUpdateSizeListener listener) {
        sizeListeners.add(listener);
    }

    public final void removeSizeListener(OnUpdateSizeListener listener) {
        sizeListeners.remove(listener);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        // The count is read once, so a listener added during notification is not called in this
        // pass. Listeners are notified even when the size is unchanged.
        final int size = sizeListeners.size();
        for (int i = 0; i < size; i++) {
            OnUpdateSizeListener listener = sizeListeners.get(i);
            listener.onSizeChanged(this);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    protected List<OnUpdateSizeListener> sizeListeners = new ArrayList<FrameBuffer.OnUpdateSizeListener>();

    protected int width, height;

    public static interface OnUpdateSizeListener {
        void onSizeChanged(FrameBuffer frameBuffer);
    }
}
