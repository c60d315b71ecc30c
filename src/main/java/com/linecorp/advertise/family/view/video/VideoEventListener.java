package com.linecorp.advertise.family.view.video;

/**
 * 비디오 재생 이벤트 리스너
 */
public interface VideoEventListener {
    /**
     * 최초 재생 시작 콜백
     */
    void onStart(int position);
    void onSeekStart(int position);
    void onResume(int position);
    void onPause(int position);
    void onSkip(int position);

    /**
     * 재생 완료 시 호출된다.
     */
    void onComplete();

    void onError(int position);

    void onProgress(int position);
    void onTick();
    void onClose();
}
