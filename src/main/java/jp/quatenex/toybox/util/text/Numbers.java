package jp.quatenex.toybox.util.text;

/**
 * 숫자 변환 유틸리티.
 */
public final class Numbers {

    private Numbers() {
    }

    /**
     * Returns -1 for text that is not a number.
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
