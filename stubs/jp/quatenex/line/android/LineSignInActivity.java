/*
 * Stand-in for LINE's sign-in (the LINE app's login screen and LINE's web login), which can't be
 * had: a plain screen that signs a LINE user id in at the LINE platform paths of the backend
 * replacement (POST {linemanga.line.url}token, form user=<id>) and hands the access token it gets
 * to the LINE SDK. The user id field starts with the setting linemanga.line.user (for the start
 * command, whose taps click the sign-in button by its id).
 */
package jp.quatenex.line.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.model.AccessToken;

import org.json.JSONObject;

public class LineSignInActivity extends Activity {

    private EditText userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        userId = new EditText(this);
        userId.setHint("LINE user id");
        userId.setText(System.getProperty("linemanga.line.user", ""));
        layout.addView(userId);
        Button signIn = new Button(this);
        signIn.setText("Sign in to LINE");
        signIn.setId(jp.linebd.lbdmanga.R.id.ok_btn);
        signIn.setOnClickListener(v -> signIn(userId.getText().toString().trim()));
        layout.addView(signIn);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setId(jp.linebd.lbdmanga.R.id.cancel_btn);
        cancel.setOnClickListener(v -> answer(null, null));
        layout.addView(cancel);
        setContentView(layout);
    }

    private void signIn(String user) {
        if (user.isEmpty()) {
            return;
        }
        new Thread(() -> {
            AccessToken token = null;
            Exception error = null;
            try {
                token = requestToken(user);
            } catch (Exception e) {
                error = e;
            }
            AccessToken result = token;
            Exception failure = error;
            runOnUiThread(() -> answer(result, failure));
        }).start();
    }

    static AccessToken requestToken(String user) throws Exception {
        String base = System.getProperty("linemanga.line.url", "https://api.line.example/");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("user=" + URLEncoder.encode(user, "UTF-8")).getBytes("UTF-8"));
        }
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("LINE token request refused: " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        long expire = System.currentTimeMillis() + json.getLong("expires_in") * 1000L;
        return new AccessToken(json.getString("mid"), json.getString("access_token"), expire, null);
    }

    /** A token, or the error that stopped the sign-in, or neither when the user cancelled. */
    private void answer(AccessToken token, Exception error) {
        LineSdkContextManager.getInstance().getAuthManager().onLoginResult(token, error);
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(null, null);
    }
}
