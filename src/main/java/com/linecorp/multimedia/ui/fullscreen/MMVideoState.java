package com.linecorp.multimedia.ui.fullscreen;

import java.io.Serializable;

/**
 * Serializable so it can travel inside an Intent as part of VideoActivityResult.
 */
public class MMVideoState implements Serializable {

    public static enum State {
        DEFAULT,
        COMPLETE, // 플레이가 시작된 후 끝까지 플레이된 상태
        ERROR, // 플레이중 에러가 발생한 상태
        FORCE_PAUSE, // 광고가 풀광고로 동영상에 대한 잠금/리플레이 상태 유지가 필요한 상태
    }
    
    public State state = State.DEFAULT;
    /**
     * Defaults to 0 until a position is recorded.
     */
    public int seekPosition;

    @Override
    public String toString() {
        return "[MMVideoState] state:" + state + ", seekPosition:" + seekPosition;
    }
}
