/*
 * Names the physical left or right side of a page, or a spread, and converts to and from the
 * logical verso and recto sides using a PageProgressionDirection. SPREAD is its own opposite and
 * converts straight to the other enum's SPREAD without consulting the direction.
 */
package com.talbeza.android.nfbookreader.rendering;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PhysicalDirection;

/**
 * 物理ページサイド。「左ページ」か「右ページ」を表す
 */
public enum PhysicalPageSide {
    /**
     * 左ページ
     */
    LEFT {
        @Override
        public PhysicalPageSide opposite() {
            return RIGHT;
        }
    },

    /**
     * 右ページ
     */
    RIGHT {
        @Override
        public PhysicalPageSide opposite() {
            return LEFT;
        }
    },

    /**
     * 見開き
     */
    SPREAD {
        @Override
        public PhysicalPageSide opposite() {
            return this;
        }
    };

    /**
     * 反対側のページサイドを返す
     */
    public abstract PhysicalPageSide opposite();

    /**
     * 論理ページサイドに変換する
     */
    public final LogicalPageSide toLogical(PageProgressionDirection pageProgressionDirection) {
        final PhysicalDirection physicalDirection;
        // LEFT and RIGHT become a physical direction, which the progression direction turns into a
        // logical one; LogicalPageSide.fromDirection then maps that to VERSO or RECTO.
        switch (this) {
        case LEFT:
            physicalDirection = PhysicalDirection.LEFT;
            break;
        case RIGHT:
            physicalDirection = PhysicalDirection.RIGHT;
            break;
        case SPREAD:
            return LogicalPageSide.SPREAD;
        default:
            physicalDirection = null;
        }
        return LogicalPageSide.fromDirection(pageProgressionDirection.toLogicalDirection(physicalDirection));
    }

    public static PhysicalPageSide fromLogical(LogicalPageSide pageSide,
            PageProgressionDirection pageProgressionDirection) {
        final LogicalDirection logicalDirection;
        // VERSO is the backward side and RECTO the forward side, the reverse of the pairing in
        // LogicalPageSide.fromDirection.
        switch (pageSide) {
        case VERSO:
            logicalDirection = LogicalDirection.BACKWARD;
            break;
        case RECTO:
            logicalDirection = LogicalDirection.FORWARD;
            break;
        case SPREAD:
            return SPREAD;
        default:
            logicalDirection = null;
        }
        final PhysicalDirection physicalDirection;
        // The progression direction supplies which physical direction is forward and which is
        // backward; for a direction whose forwardDirection is LEFT, RECTO ends as LEFT.
        switch (logicalDirection) {
        case FORWARD:
            physicalDirection = pageProgressionDirection.forwardDirection;
            break;
        case BACKWARD:
            physicalDirection = pageProgressionDirection.backwardDirection;
            break;
        default:
            throw new AssertionError();
        }
        switch (physicalDirection) {
        case LEFT:
            return LEFT;
        case RIGHT:
            return RIGHT;
        default:
            // A physical direction other than LEFT or RIGHT has no page side, so the result is
            // null.
            return null;
        }
    }
}
