/*
 * Wraps another sheet factory and, before delegating, records on each EPUBPage whether it shares
 * its sheet with another page, which decides its drop shadow.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.rendering.Page;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.android.nfbookreader.rendering.SheetFactory;

final class EPUBSheetFactory extends com.talbeza.android.nfbookreader.rendering.SheetFactory {
    private final com.talbeza.android.nfbookreader.rendering.SheetFactory<? super EPUBPage> pageSheetFactory;

    public EPUBSheetFactory(SheetFactory<? super EPUBPage> pageSheetFactory) {
        this.pageSheetFactory = pageSheetFactory;
    }

    @Override
    public Sheet createOnePageSheet(Page page) {
        EPUBPage castedPage = (EPUBPage)page;
        castedPage.paired = false;
        return pageSheetFactory.createOnePageSheet(castedPage);
    }

    @Override
    public Sheet createTwoPageSheet(Page leftPage, Page rightPage) {
        EPUBPage castedLeftPage = (EPUBPage)leftPage;
        EPUBPage castedRightPage = (EPUBPage)rightPage;
        // Either page may be null. A page counts as paired only when the page on the other side is
        // present, so a two-page sheet with one side missing gives the remaining page its unpaired
        // shadow.
        if (castedLeftPage != null) { castedLeftPage.paired = (castedRightPage != null); }
        if (castedRightPage != null) { castedRightPage.paired = (castedLeftPage != null); }
        return pageSheetFactory.createTwoPageSheet(castedLeftPage, castedRightPage);
    }
}
