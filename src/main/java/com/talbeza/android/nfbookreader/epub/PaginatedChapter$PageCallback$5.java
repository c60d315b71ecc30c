package com.talbeza.android.nfbookreader.epub;

class PaginatedChapter$PageCallback$5 implements PaginatedChapter.ContentPropertiesListener {
    final PaginatedChapter.PageCallback pageCallback;

    PaginatedChapter$PageCallback$5(PaginatedChapter.PageCallback pageCallback) {
        this.pageCallback = pageCallback;
    }

    @Override
    public final void onContentProperties(HTMLElementProperties properties) {
        // This stores into a static field, so all chapters share the latest properties.
        PaginatedChapter.contentProperties = properties;
    }
}
