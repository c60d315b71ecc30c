package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

/**
 * A video on an episode page.
 */
public class Video implements Serializable {

    public String url;

    public String getUrl() {
        return url;
    }
}
