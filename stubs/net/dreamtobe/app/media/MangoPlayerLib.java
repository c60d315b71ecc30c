// Stand-in for the MangoPlayer RTSP library (net.dreamtobe, not served): the members that
// com.linecorp.multimedia calls. It plays through Android's MediaPlayer.
package net.dreamtobe.app.media;

import android.media.MediaPlayer;

public class MangoPlayerLib extends MediaPlayer {
    /** Told when the RTSP server drops the connection. */
    public interface OnMangoPlayerServerDisconnectListener {
        void a(int extra);
    }

    /** flag set by the caller, extra request headers ("Name: value;"), disconnect listener */
    public boolean a;
    public String b;
    public OnMangoPlayerServerDisconnectListener c;
}
