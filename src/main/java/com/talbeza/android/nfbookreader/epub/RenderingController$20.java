/*
 * Installs a highlight change listener on the controller and on its current highlight set. Because
 * the controller keeps the listener, setHighlightSet attaches it to sets that are installed later.
 */
package com.talbeza.android.nfbookreader.epub;

class RenderingController$20 implements Runnable {
    final RenderingController controller;
    final HighlightSet.ChangeListener listener;

    RenderingController$20(RenderingController controller, HighlightSet.ChangeListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void run() {
        controller.highlightSetListener = listener;
        controller.highlightSet.changeListener = listener;
    }
}
