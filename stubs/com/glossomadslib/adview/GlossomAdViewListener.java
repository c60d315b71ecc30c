// Stand-in for the Glossom ads library's ad view (com.glossomadslib, not served): the events of a
// GlossomAdView.
package com.glossomadslib.adview;

public interface GlossomAdViewListener {
    void onPrepared();

    void onStart();

    void onSkip();

    void onPause();

    void onResume();

    void onChangedPlayTime(int msec, int totalMsec);

    void onFinish(boolean isComplete);

    void onReplay();

    void onClose(boolean isRewardSuccess);

    void onFailure(GlossomAdView.Error errorCode, String message);

    void onClicked(GlossomAdView.ClickedType clickedType);

    void onSoundChange(boolean isSound);
}
