/*
 * Maps each page progression to the physical direction that a forward page turn moves toward. The
 * constructor derives the backward direction as the opposite of the forward one, and
 * toLogicalDirection converts a physical direction back to a logical one.
 */
package com.talbeza.android.nfbookreader;

public enum PageProgressionDirection {
    LEFT_TO_RIGHT(PhysicalDirection.RIGHT),
    RIGHT_TO_LEFT(PhysicalDirection.LEFT),
    TOP_TO_BOTTOM(PhysicalDirection.DOWN);

    public final PhysicalDirection forwardDirection;
    public final PhysicalDirection backwardDirection;

    PageProgressionDirection(PhysicalDirection forwardDirection) {
        this.forwardDirection = forwardDirection;
        PhysicalDirection backwardDirection;
        // Example: RIGHT_TO_LEFT has forward LEFT, so its backward direction is RIGHT.
        switch (forwardDirection) {
            case LEFT:
                backwardDirection = PhysicalDirection.RIGHT;
                break;
            case RIGHT:
                backwardDirection = PhysicalDirection.LEFT;
                break;
            case UP:
                backwardDirection = PhysicalDirection.DOWN;
                break;
            case DOWN:
                backwardDirection = PhysicalDirection.UP;
                break;
            default:
                throw new AssertionError();
        }
        this.backwardDirection = backwardDirection;
    }

    /**
     * 物理方向から論理方向への変換
     * @param physicalDirection 変換したい物理方向
     * @return physicalDirection に対応する論理方向。対応する論理方向がなければ null
     */
    public final LogicalDirection toLogicalDirection(PhysicalDirection physicalDirection) {
        if (physicalDirection == forwardDirection) return LogicalDirection.FORWARD;
        if (physicalDirection == backwardDirection) return LogicalDirection.BACKWARD;
        // A perpendicular direction has no logical meaning, e.g. UP under LEFT_TO_RIGHT returns
        // null, so callers must handle null.
        return null;
    }

    /**
     * ページの送り方向が横か縦かを得る。
     * @return true: 横方向, false: 縦方向
     */
    public final boolean isHorizontal() {
        // forwardDirection と backwardDirection の horizontal は等しくなければならない
        assert (forwardDirection.horizontal == backwardDirection.horizontal);
        // True for LEFT_TO_RIGHT and RIGHT_TO_LEFT, false for TOP_TO_BOTTOM.
        return forwardDirection.horizontal;
    }
}
