package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * An ad that follows the lifecycle of the activity it was made for; AdfurikunSdk passes that
 * activity's lifecycle on to it.
 */
public abstract class AdfurikunLifeCycleObserver {
    protected String tag;
    protected Activity activity;

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();
}
