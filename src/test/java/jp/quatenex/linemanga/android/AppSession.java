package jp.quatenex.linemanga.android;

import java.io.InputStreamReader;
import java.net.URL;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend;
import jp.quatenex.linemanga.android.api.LoginApi;
import jp.quatenex.linemanga.android.utils.PrefUtils;

/**
 * Test helper: a user signed in to the backend replacement through the app's own login call.
 */
public class AppSession {

    /**
     * Signs the LINE user in (the LINE platform stand-in issues the access token) and stores the
     * app token as the app does.
     */
    public static String login(String mid) throws Exception {
        JsonObject line;
        try (InputStreamReader in = new InputStreamReader(new URL(Backend.shared().url() + "line/token?user=" + mid).openStream(), "UTF-8")) {
            line = new JsonParser().parse(in).getAsJsonObject();
        }
        LoginApi.LoginResponse response = LineManga.createApi(LoginApi.class).login(line.get("access_token").getAsString(),
                line.get("refresh_token").getAsString(), line.get("expires_in").getAsLong(), mid, "test device").execute().body();
        String token = response.getResult().getLineMangaToken();
        PrefUtils.getInstance(LineManga.getInstance()).setToken(token);
        return token;
    }
}
