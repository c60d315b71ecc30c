// Stand-in for the book engine's own WebKit browser ("nflifebrowser", a native renderer that
// can't be had): the settings that the engine sets. The page size and text zoom drive the
// stand-in's layout; the others are kept and not used.
package com.talbeza.android.nflifebrowser.webkit;

public class WebSettings {
    public enum LayoutAlgorithm {
        NORMAL
    }

    int pageWidth;
    int pageHeight;
    int textZoom = 100;

    public void setPageWidth(int width) {
        pageWidth = width;
    }

    public void setPageHeight(int height) {
        pageHeight = height;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public void setJavaScriptEnabled(boolean enabled) {
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setUseFixedViewport(boolean use) {
    }

    public void setSupportMultipleWindows(boolean support) {
    }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
    }

    public void setLoadsImagesAutomatically(boolean load) {
    }

    public void setBlockNetworkImage(boolean block) {
    }

    public void setSupportZoom(boolean support) {
    }

    public void setBuiltInZoomControls(boolean enabled) {
    }

    public void setStandardFontFamily(String family) {
    }

    public void setForceInitialFontFamily(boolean force) {
    }

    public void setShouldTrackVisitedLinks(boolean track) {
    }

    public void setUserStyleSheetLocation(String location) {
    }
}
