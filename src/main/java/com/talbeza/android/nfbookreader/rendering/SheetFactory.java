/*
 * Builds sheets holding one or two pages; the standard factory fills a missing side of a two-page
 * sheet with a dummy page derived from the page that is present, and passes its layout flag to
 * every two-page sheet it creates.
 */
package com.talbeza.android.nfbookreader.rendering;

public abstract class SheetFactory<P extends Page> {
    public abstract Sheet createTwoPageSheet(P verso, P recto);

    public abstract Sheet createOnePageSheet(P page);

    public static final class StandardSheetFactory extends SheetFactory<Page> {
        private final boolean twoPageLayout;
        private final boolean dummyPageFlag;
        public StandardSheetFactory(boolean twoPageLayout, boolean dummyPageFlag) {
            this.twoPageLayout = twoPageLayout;
            this.dummyPageFlag = dummyPageFlag;
        }

        @Override
        public final Sheet createTwoPageSheet(Page verso, Page recto) {
            // Only the null side is replaced, so a pair with both pages present is used as given.
            if (verso == null) {
                verso = new DummyPage(recto, dummyPageFlag);
            } else if (recto == null) {
                recto = new DummyPage(verso, dummyPageFlag);
            }
            return new TwoPageSheet(verso, recto, twoPageLayout);
        }

        @Override
        public final Sheet createOnePageSheet(Page page) {
            return new OnePageSheet(page);
        }
    }
}
