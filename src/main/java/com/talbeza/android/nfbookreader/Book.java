/*
 * Base type for an openable book behind the viewer. Subclasses must say whether the content is
 * reflowable and which page ranges are visible, and must build the PaginatedContent that works
 * through a TaskBroker. Every other setter and hook has an empty body here, so a subclass
 * overrides only the settings it honours and the rest are silently ignored. As a Closeable, a book
 * must be closed when finished.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;

import java.io.Closeable;
import java.io.Serializable;

public abstract class Book implements Closeable {
    protected String title;

    protected String author;

    protected String path;

    protected String publishedDate;

    // abstract
    public abstract boolean isReflowable();
    public abstract boolean isPageVisible(int start, int end);
    public abstract PaginatedContent createContent(TaskBroker<Serializable, ?> taskBroker);

    public void setCoverImage(Drawable cover) {
    }
    public void setContentMessageListener(ContentMessage.ContentMessageListener listener) { }
    public void postContentMessage(ContentMessage msg) { }
    public void setExternalMediaPlayerListener(ExternalMediaPlayerListener listener) { }
    public void addExtraHighlight(ExtraHighlight extraHighlight) { }
    public void setAnimationType(PageView.AnimationType animationType) { }
    public void setScrollDirection(PageView.ScrollDirection scrollDirection) { }
    public void setNightMode(boolean nightMode) { }
    public void setHighlightChangeListener(HighlightChangeListener listener) { }
    public void setAdvertisementManager(AdvertisementManager manager) { }
    public void setVideoSettingCallback(VideoSettingCallback callback) { }
    public void setLineSpacing(int lineSpacing) { }
    public void setMargin(int margin) { }
    public void setBrightness(int brightness) { }
    public void setLanguage(String language) { }
    public void setFontSize(int fontSize) { }

    public void setSearchText(String searchText) { }
    public void setStartIndex(int index) { }
    public void setLoadingImageId(int imageId) { }
    public void setSelectionMode(int selectionMode) { }
    public void setInterPageSpace(int interPageSpace) { }
    public void setPublicationName(String name) { }
    public void clearExtraHighlights() { }

    /**
     * Reads title, author and publication date. False when they can't be read.
     */
    public boolean loadMetadata() {
        // Base books read no metadata, so title, author and publishedDate stay unset unless a
        // subclass overrides this.
        return false;
    }

    public void onResume() { }
}
