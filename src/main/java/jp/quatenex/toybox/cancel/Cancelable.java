package jp.quatenex.toybox.cancel;

/**
 * 취소 가능한 일의 인터페이스
 */
public interface Cancelable {

    /**
     * 취소
     */
    void cancel();

    /**
     * 취소되었는가?
     */
    boolean isCanceled();

}
