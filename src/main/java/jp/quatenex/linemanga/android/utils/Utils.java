/*
 * Static helpers shared across the app. They cover hex conversion, turning exceptions and server
 * errors into toasts, logout or event-bus posts, reflective resource-id lookup, touch-area and
 * background tweaks on views, screen and grid sizing, number and currency formatting, and URL
 * routing. Opening a URL funnels through openUrlInternal. It picks the app's own scheme, an in-app
 * web view, or a confirmation dialog, using isWhiteListedHost and isLineMangaHost to decide. The
 * only state held here is the resource-id cache; the host whitelist is read from preferences and
 * the manga domain from the app singleton on every call.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.TimeoutException;

import jp.linebd.lbdmanga.R;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.OpenExternalUrlConfirmDialogActivity;
import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.eventbus.ServerActionEvent;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.exception.NoServiceRegionException;
import jp.quatenex.linemanga.android.exception.NotDistributeException;
import jp.quatenex.linemanga.android.exception.ServerActionException;
import jp.quatenex.linemanga.android.setting.AppConfig;

import org.json.JSONException;

public class Utils {
    /**
     * Maps "className.fieldName" to a resource id for getResourceId, holding at most 128 entries
     * and evicting the least recently used one, so repeated reflective lookups are skipped.
     */
    private static LruCache<String, Integer> cache = new LruCache<String, Integer>(128);

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes print as their unsigned
     * value, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHex(byte[] buf) {
        // The shift by one doubles the byte count, which is exactly the output length.
        int byteNum = buf.length << 1;
        DebugLog.log("LEN:%d", byteNum);
        StringBuilder val = new StringBuilder(byteNum);
        for (byte b : buf) {
            val.append(String.format("%02x", b));
        }
        return val.toString();
    }

    /**
     * Inverse of bytesToHex: each pair of characters forms one byte, high nibble first, e.g.
     * "0aff" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexToBytes(String hexString) {
        char[] charArray = hexString.toCharArray();
        int length = charArray.length;
        // Every byte needs two digits, so an odd-length string cannot be split into pairs.
        if ((length & 1) != 0) {
            throw new IllegalArgumentException("Odd number of characters.");
        }
        byte[] out = new byte[length >> 1];
        int i = 0;
        int j = 0;
        while (i < length) {
            int high = Character.digit(charArray[i], 16) << 4;
            i++;
            int value = high | Character.digit(charArray[i], 16);
            i++;
            // The mask keeps the low 8 bits, and the cast makes values above 127 negative, e.g.
            // 255 becomes -1.
            out[j] = (byte) (value & 255);
            j++;
        }
        return out;
    }

    public static void showError(Context context, Exception e) {
        showErrorWithListener(context, e, null);
    }

    /**
     * Exceptions are matched by exact class with equals, so a subclass of TimeoutException or
     * AuthException falls through to the default message. ServerActionException is the only type
     * matched with instanceof, so its subclasses are included. The listener is used only for the
     * distribution and region cases, and only when it also implements OpenBookErrorListener.
     */
    public static void showErrorWithListener(Context context, Exception e, ViewerUtil.DeleteBookListener listener) {
        if (context == null || e == null) {
            return;
        }
        DebugLog.log("error message = %s", e.getMessage());
        if (e.getClass().equals(TimeoutException.class)) {
            showNetworkError();
        } else if (e.getClass().equals(JSONException.class)) {
            Toast.makeText(context, context.getString(R.string.error_api), Toast.LENGTH_SHORT).show();
        } else if (e.getClass().equals(UnknownHostException.class)) {
            showNetworkError();
        } else if (e.getClass().equals(AuthException.class)) {
            // An auth failure shows no toast; it logs the user out instead.
            LineManga.getInstance().logout(true);
        } else if (e.getClass().equals(InvalidResponseException.class)) {
            // An empty message or the generic "Invalid Response" text falls back to the default
            // message; any other server text is shown verbatim.
            if (TextUtils.isEmpty(e.getMessage()) || e.getMessage().equals("Invalid Response")) {
                showDefaultError(context);
            } else {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if (e.getClass().equals(NotDistributeException.class)) {
            showNoDistributionError(context);
            if ((listener instanceof ViewerUtil.OpenBookErrorListener)) {
                ((ViewerUtil.OpenBookErrorListener) listener).onBookError();
            }
        } else if (e.getClass().equals(NoServiceRegionException.class)) {
            Toast.makeText(context, context.getString(R.string.error_no_service_region), Toast.LENGTH_SHORT).show();
            if ((listener instanceof ViewerUtil.OpenBookErrorListener)) {
                ((ViewerUtil.OpenBookErrorListener) listener).onBookError();
            }
        } else if ((e instanceof ServerActionException)) {
            // Server action errors are not shown here; the code and message are posted on the
            // default EventBus, and a subscriber decides what to do with them.
            ServerActionEvent event = new ServerActionEvent();
            event.actionId = ((ServerActionException) e).errorCode;
            event.message = e.getMessage();
            EventBus.getDefault().post(event);
        } else {
            showDefaultError(context);
        }
    }

    /**
     * For loading screens, everything except an auth failure collapses into one data-acquisition
     * message.
     */
    public static void showErrorForLoad(Context context, Exception e) {
        if (context == null || e == null) {
            return;
        }
        if (e.getClass().equals(AuthException.class)) {
            LineManga.getInstance().logout(true);
        } else {
            showDataAcquisitionError(context);
        }
    }

    public static void showDefaultError(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, context.getString(R.string.error_default_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike showDefaultError, this needs no Context because it goes through the app-wide toast
     * utility.
     */
    public static void showDefaultErrorMessage() {
        LineManga.getToastUtility().showToast(R.string.error_default_message);
    }

    public static void showDataAcquisitionError(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, context.getString(R.string.error_data_acquisition_failed), Toast.LENGTH_SHORT).show();
    }

    public static void showNoDistributionError(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, context.getString(R.string.no_distribution), Toast.LENGTH_SHORT).show();
    }

    public static void showPassedFixedTermError(Context context) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, context.getString(R.string.error_passed_fixed_term), Toast.LENGTH_SHORT).show();
    }

    public static void showNetworkError() {
        LineManga.getToastUtility().showToast(R.string.network_error);
    }

    public static void showServerError(jp.quatenex.linemanga.android.network.Error error) {
        // Zero means no specific message was found, which selects the default message below.
        int msgId = 0;
        if (error == null) {
            showDefaultErrorMessage();
            return;
        }
        String errorCode = error.getErrorCode();
        // Only this one error code has its own message; every other code, like a null error, gets
        // the default message.
        if ("070102".equals(errorCode)) {
            msgId = R.string.error_send_message_from_line;
        }
        if (msgId == 0) {
            showDefaultErrorMessage();
        } else {
            LineManga.getToastUtility().showToast(msgId);
        }
    }

    /**
     * Reads a public static int field by name, for example from a generated resource class, and
     * returns -1 when the field is missing or unreadable. Only successful lookups are cached, so a
     * failing name is retried on every call.
     */
    public static int getResourceId(Class<?> classType, String fieldName) {
        String key = String.format("%s.%s", classType.getName(), fieldName);
        Integer value = cache.get(key);
        if (value != null) {
            return value.intValue();
        }
        try {
            Field field = classType.getField(fieldName);
            if (field != null) {
                // getInt(null) works only for a static field; an instance field throws here and
                // yields -1.
                int val = field.getInt(null);
                cache.put(key, Integer.valueOf(val));
                return val;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The offsets are added to the edges of the hit rect, so growing the area needs negative top
     * and left values and positive bottom and right values, e.g. top -10 and bottom 10 add 20
     * pixels of height. The delegate goes on the parent and replaces any delegate the parent
     * already had.
     */
    public static void expandTouchArea(View view, int top, int left, int bottom, int right) {
        if (view == null) {
            return;
        }
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        bounds.top += top;
        bounds.bottom += bottom;
        bounds.left += left;
        bounds.right += right;
        TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
        if (View.class.isInstance(view.getParent())) {
            ((View) view.getParent()).setTouchDelegate(touchDelegate);
        }
    }

    /**
     * Lines are joined with their terminators dropped, e.g. "a\nb" reads as "ab". Decoding uses
     * the platform default charset, and the stream is left open for the caller to close.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return builder.toString();
            }
            builder.append(line);
        }
    }

    /**
     * True when the string holds only ASCII spaces, ideographic spaces and newlines; an empty
     * string is blank, while tabs or carriage returns count as content.
     */
    public static boolean isBlank(String str) {
        return str.replace(" ", "").replace("\u3000", "").replace("\n", "").length() == 0;
    }

    public static String removeWhitespace(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        // Removes the ideographic space along with every regex \s character; null or empty input
        // is returned as is.
        return str.replaceAll("\u3000|\\s", "");
    }

    /**
     * Only bitmap backgrounds are switched to repeat tiling, either directly or as children of a
     * state list; any other drawable type is left unchanged.
     */
    public static void setBackgroundTileRepeat(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background == null) {
            return;
        }
        BitmapDrawable bitmapDrawable;
        if (background instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) background;
            // mutate gives this view its own drawable state, so the tiling change does not spread
            // to other views sharing the same resource.
            bitmapDrawable.mutate();
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } else if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            stateListDrawable.mutate();
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            if (constantState instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable drawable : ((DrawableContainer.DrawableContainerState) constantState).getChildren()) {
                    if (drawable instanceof BitmapDrawable) {
                        bitmapDrawable = (BitmapDrawable) drawable;
                        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    }
                }
            }
        }
    }

    /**
     * The answer comes from a boolean resource, so resource qualifiers decide what counts as a
     * tablet; a null context gives false.
     */
    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Phones always get 3 columns. On tablets each item takes the image width plus padding on both
     * sides, and the side margins are reduced by that padding because the items already carry it.
     */
    public static int getGridColumnCount(Context context) {
        boolean isTablet = isTablet(context);

        if (!isTablet) {
            return 3;
        }
        int colCount = 3;

        if (getScreenWidth(context) > 0) {
            Resources res = context.getResources();
            final int defaultSideMargin = res.getDimensionPixelSize(R.dimen.default_side_margin);
            final int imageWidth = res.getDimensionPixelSize(R.dimen.book_image_default_width);
            final int miniumGridPadding = res.getDimensionPixelSize(R.dimen.store_top_list_grid_minimum_margin);
            final int gridItemWidth = imageWidth + miniumGridPadding * 2;
            final int realSideTotalMargin = (defaultSideMargin * 2) - (miniumGridPadding * 2);
            // Example: width 1200, side margin 32, image 160 and padding 8 give an item width of
            // 176 and a margin of 48, so (1200 - 48) / 176 = 6 after integer division.
            final int countWithoutRoundup = (getScreenWidth(context) - realSideTotalMargin) / gridItemWidth;

            DebugLog.log("itemCount:%d sideMargin:%d imageWidth:%d minimumMargin:%d gridItemWidth:%d realSideMargin:%d",
                    countWithoutRoundup,
                    defaultSideMargin,
                    imageWidth,
                    miniumGridPadding,
                    gridItemWidth,
                    realSideTotalMargin
            );

            // The result is capped at 6 columns, and a count of zero or less keeps the default of
            // 3.
            if (countWithoutRoundup > 6) {
                colCount = 6;
            } else if (countWithoutRoundup > 0) {
                colCount = countWithoutRoundup;
            }
        }
        return colCount;
    }

    /**
     * Uses the grouping of the default locale, e.g. 1234567 becomes "1,234,567" under a US locale.
     */
    public static String formatNumber(int num) {
        return NumberFormat.getInstance().format(num);
    }

    /**
     * Applies the given currency to the default locale's currency pattern. TWD is forced to no
     * fraction digits; every other currency uses its standard count, e.g. 2 for USD. An unknown
     * code makes Currency.getInstance throw IllegalArgumentException.
     */
    public static NumberFormat getCurrencyFormat(String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        if ("TWD".equals(currencyCode)) {
            format.setMaximumFractionDigits(0);
        } else {
            format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        }
        return format;
    }

    /**
     * Counts of 1000 and above are shown as "999+", while 999 is still shown in full.
     */
    public static String formatCountMax999(int count) {
        if (count >= 1000) {
            return "999+";
        }
        return String.valueOf(count);
    }

    public static String formatCountMax9999(int count) {
        if (count >= 10000) {
            return "9999+";
        }
        return String.valueOf(count);
    }

    /**
     * Tries the store's app scheme first; if no activity handles it, the web page of the same
     * listing is opened instead.
     */
    public static void openMarket(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean isAutoRotationEnabled(Context context) {
        // When the system setting is missing, the default of 0 reads as auto-rotation being off.
        return Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation", 0) == 1;
    }

    public static void openExternalUrlConfirm(Context context, String url, boolean inAppBrowser) {
        if (context == null) {
            return;
        }
        Intent intent = OpenExternalUrlConfirmDialogActivity.createIntent(context, url, inAppBrowser);
        // setFlags replaces any flags that createIntent may have set.
        intent.setFlags(0x40810000);
        context.startActivity(intent);
    }

    /**
     * Any failure while resolving or launching the view intent shows the default error instead of
     * propagating.
     */
    public static void openExternalBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            showDefaultError(context);
        }
    }

    /**
     * Only strings starting with "intent" are handled; anything else is ignored without feedback.
     */
    public static void openIntentUri(Context context, String url) {
        Intent intent;
        if (context != null && !TextUtils.isEmpty(url) && url.startsWith("intent")) {
            // Starting from null lets the catch block tell a parse failure apart from a failure to
            // launch the parsed intent.
            intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When the target is that specific package and nothing can handle it, the user is
                // sent to the store to install it; otherwise the default error is shown.
                if (intent == null || !"jp.quatenex.line.android".equals(intent.getPackage())) {
                    showDefaultError(context);
                } else {
                    LineUtils.openLineMarket(context);
                }
            } catch (Exception e2) {
                showDefaultError(context);
            }
        }
    }

    public static void openUrl(Context context, String url) {
        openUrlInternal(context, url, null);
    }

    public static void openUrlWithTitle(Context context, String url, String title) {
        openUrlInternal(context, url, title);
    }

    /**
     * The checks run in a fixed order. The app's own scheme goes to the main activity, known hosts
     * open in the in-app web view, and every other URL goes through the confirmation dialog.
     */
    private static void openUrlInternal(Context context, String url, String title) {
        if (url != null && context != null) {
            if (url.startsWith(context.getString(R.string.scheme))) {
                Intent intent = LineMangaMainActivity.createBaseIntent(context);
                intent.putExtra("has_url_scheme", true);
                intent.setData(Uri.parse(url));
                if (title != null) {
                    intent.putExtra("title", title);
                }
                // CLEAR_TOP reuses an existing main activity and removes the activities above it
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            } else if (isWhiteListedHost(context, url) || isLineMangaHost(context, url)) {
                Intent createIntent;
                if (isLineMangaHost(context, url)) {
                    // The manga host gets the web view variant with its header hidden; the other
                    // whitelisted hosts get the normal one.
                    createIntent = WebViewActivity.createHiddenHeaderIntent(context, title, url);
                } else {
                    createIntent = WebViewActivity.createIntent(context, title, url);
                }
                context.startActivity(createIntent);
            } else {
                openExternalUrlConfirm(context, url, true);
            }
        }
    }

    public static boolean isWhiteListedHost(Context context, String url) {
        if (TextUtils.isEmpty(url) || context == null) {
            return false;
        }
        // The stored white list holds host patterns separated by "__"
        List<String> whiteList;
        String filter = PrefUtils.getInstance(context).preferences.getString("whiteList", null);
        if (!TextUtils.isEmpty(filter)) {
            whiteList = Arrays.asList(filter.split("__"));
        } else {
            whiteList = new ArrayList<>();
        }
        // When a stored list exists, only the URL's host is matched, and patterns that fail to
        // compile are skipped. The configured domain pattern, matched against the whole URL, is
        // used only when no list is stored.
        if (CollectionUtils.isNotEmpty(whiteList)) {
            String host = Uri.parse(url).getHost();
            for (String regex : whiteList) {
                try {
                    if (host.matches(regex)) {
                        return true;
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } else if (url.matches(AppConfig.getLineDomainPattern())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the URL host, ignoring case, with the domain kept in lastNotice. With a leading
     * dot, ".example.com" matches "a.example.com" and "example.com". Without one, "example.com"
     * matches itself and "x.example.com" but not "badexample.com".
     */
    public static boolean isLineMangaHost(Context context, String url) {
        if (TextUtils.isEmpty(url) || context == null) {
            return false;
        }
        String domain = LineManga.getInstance().lastNotice;
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        String domainCheck = Uri.parse(url).getHost();
        if (domainCheck == null) {
            return false;
        }
        // Locale.US keeps the lowercasing independent of the device language.
        String host = domainCheck.toLowerCase(java.util.Locale.US);
        String base = domain.toLowerCase(java.util.Locale.US);
        if (base.startsWith(".")) {
            return host.endsWith(base) || host.equals(base.substring(1));
        }
        return host.equals(base) || host.endsWith("." + base);
    }

    public static boolean isOtherAppOnTop(Context context) {
        List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (taskInfo == null || taskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        // True only when the top task's activity belongs to a different package than this app.
        return componentInfo != null && !componentInfo.getPackageName().equals(context.getPackageName());
    }

    /**
     * The view's hit rectangle grown around its center by scale, e.g. 1.8 for a larger touch area.
     */
    public static Rect getScaledRect(View view, Rect rect, float scale) {
        // The passed rect is overwritten and returned. Negative insets grow it on both sides, e.g.
        // a 100x40 hit rect at scale 1.8 is inset by -40 and -16, giving 180x72.
        view.getHitRect(rect);
        rect.inset((int) (-rect.width() * (scale - 1) / 2), (int) (-rect.height() * (scale - 1) / 2));
        return rect;
    }
}
