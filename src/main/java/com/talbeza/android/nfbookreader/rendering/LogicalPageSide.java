/*
 * Names the logical side of a page as verso, recto or a two-page spread; opposite swaps verso and
 * recto and leaves a spread as it is.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.LogicalDirection;

/**
 * 論理ページサイド。「表ページ」か「裏ページ」を表す
 */
public enum LogicalPageSide {
    /**
     * 裏ページ(verso)
     */
    VERSO {
        @Override
        public LogicalPageSide opposite() {
            return RECTO;
        }
    },

    /**
     * 表ページ(recto)
     */
    RECTO {
        @Override
        public LogicalPageSide opposite() {
            return VERSO;
        }
    },

    /**
     * 見開き
     */
    SPREAD {
        @Override
        public LogicalPageSide opposite() {
            return this;
        }
    };

    /**
     * 反対側のページサイドを返す
     */
    public abstract LogicalPageSide opposite();

    /**
     * BACKWARD maps to VERSO and FORWARD to RECTO; any other direction ends in AssertionError, and
     * a null direction fails in the switch with NullPointerException.
     */
    public static LogicalPageSide fromDirection(LogicalDirection direction) {
        switch (direction) {
        case BACKWARD:
            return VERSO;
        case FORWARD:
            return RECTO;
        }
        throw new AssertionError();
    }
}
