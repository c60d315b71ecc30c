/*
 * Builds parameter maps and item-list strings and sends them to TrackingService as screen, click
 * or impression events. ParamBuilder collects string key-value pairs through chained setters, and
 * its params map is handed to trackClick or trackImpression. ItemListBuilder turns positions and
 * key-value pairs into a bracketed list string, which setItemList stores. LAEventObject carries
 * one impression entry for addEventItem.
 */
package jp.quatenex.linemanga.android.utils;

import android.text.TextUtils;

import com.linecorp.trackingservice.android.TrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.util.CollectionUtils;

public class LineAnalyticsUtil {

    /**
     * Trackingログのパラメータ生成
     */
    public static class ParamBuilder {
        /** コントロールパラメータディクショナリ */
        public Map<String, String> params;

        public ParamBuilder() {
            params = new HashMap<String, String>();
        }

        public final ParamBuilder setScreen(String value) {
            params.put("screen", value);
            return this;
        }

        public final ParamBuilder setMenu(String value) {
            params.put("menu", value);
            return this;
        }

        public final ParamBuilder setUri(String value) {
            params.put("uri", value);
            return this;
        }

        public final ParamBuilder setClickTarget(String target) {
            params.put("click_target", target);
            return this;
        }

        /**
         * Integers are stored as decimal strings, since the map holds only strings. Every setter
         * replaces an earlier value under the same key.
         */
        public final ParamBuilder setPosition(int position) {
            params.put("position", String.valueOf(position));
            return this;
        }

        public final ParamBuilder setProductId(String productId) {
            params.put("product_id", productId);
            return this;
        }

        public final ParamBuilder setBookId(String bookId) {
            params.put("book_id", bookId);
            return this;
        }

        public final ParamBuilder setTagId(String tagId) {
            params.put("tag_id", tagId);
            return this;
        }

        /**
        * 順番
        * @param order 順番
        */
        public final ParamBuilder setOrder(int order) {
            params.put("order", String.valueOf(order));
            return this;
        }

        /**
         * 種別
         * @param type 種別
         */
        public final ParamBuilder setType(String type) {
            params.put("type", type);
            return this;
        }

        /**
         * id/Productのarray
         * @param items array形式の文字列
         */
        public final ParamBuilder setItemList(String items) {
            params.put("itemlist", items);
            return this;
        }

        /**
         * コントロールパラメータ追加
         * @param key キー値
         * @param value 内容
         */
        public final ParamBuilder put(String key, String value) {
            // Adds keys beyond the named setters and, like them, replaces any existing value for
            // the key.
            params.put(key, value);
            return this;
        }
    }

    /**
     * id/Productのarrayの生成
     */
    public static class ItemListBuilder {
        /** アイテムのリスト */
        public List<String> items;

        public ItemListBuilder() {
            items = new ArrayList<String>();
        }

        /**
         * 項目の追加
         * @param position
         * @param key
         * @param value
         */
        public final void addItem(int position, String key, String value) {
            // Items keep insertion order; formatItem decides the text of each.
            items.add(formatItem(position, key, value));
        }

        /**
         * 項目の追加
         * @param item LAEventObject引数
         */
        public final void addEventItem(LAEventObject item) {
            // item must be non-null, and its id is not part of the text.
            items.add(formatItem(item.position, item.key, item.value));
        }

        @Override
        public String toString() {
            // With no items this returns "[]". Otherwise the items are joined by commas, so two
            // items give "[{position:1,a:x},{b:y}]".
            if (CollectionUtils.isEmpty(items)) {
                return "[]";
            }
            return "[" + TextUtils.join(",", items) + "]";
        }

        /**
         * A negative position is left out: (2, "book_id", "10") gives "{position:2,book_id:10}",
         * while (-1, "book_id", "10") gives "{book_id:10}". Key and value are written without
         * quotes.
         */
        private static String formatItem(int position, String key, String value) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            if (position >= 0) {
                sb.append("position:").append(position).append(",");
            }
            sb.append(key).append(":").append(value);
            sb.append("}");
            return sb.toString();
        }
    }

    public interface LineAnalyticsScrollEvent {
        public void onScrollStart();
        public void onScrollEnd();
    }

    /**
     * インプレッションを送る時に使う構造体
     */
    public static class LAEventObject {

        /** 画面位置 */
        public int position;
        /** 区別用キー */
        public String key;
        /** 内容 */
        public String value;
        public String id;

        @Override
        public boolean equals(Object object) {
            // Equality compares id, key and value only, not position. If any of them is null on
            // this object, the result is false, even against itself.
            if (!(object instanceof LAEventObject)) {
                return false;
            }
            LAEventObject e = (LAEventObject)object;
            return id != null && id.equals(e.id) && key != null && key.equals(e.key)
                    && value != null && value.equals(e.value);
        }
    }

    /**
     * スクリーンTrakcer
     * -> 画面を遷移した時
     * @param screen 対象の画面
     */
    public static void trackScreen(String screen) {
        // The null map makes trackScreenWithParams create one holding only screen_name.
        trackScreenWithParams(screen, (Map<String, String>)null);
    }

    /**
     * スクリーンTrakcer
     * -> 画面を遷移した時
     * @param screen 対象の画面
     * @param params コントロールパラメータ辞書
     */
    public static void trackScreenWithParams(String screen, Map<String, String> params) {
        // A null map is replaced with a new one. Otherwise screen_name is put into the caller's
        // own map, so the caller sees it afterwards.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("screen_name", screen);
        TrackingService.logEvent("linemanga.screen", params);
    }

    /**
     * イベントクリックTracker
     * -> ボタンをクリックした時
     * @param params コントロールパラメータ辞書
     */
    public static void trackClick(Map<String, String> params) {
        // A null map sends nothing, unlike trackScreenWithParams, which creates a new one.
        if (params == null) {
            return;
        }
        TrackingService.logEvent("linemanga.click", params);
    }

    /**
     * インプレッションTrakcer
     * @param params コントロールパラメータ辞書
     */
    public static void trackImpression(Map<String, String> params) {
        if (params == null) {
            return;
        }
        TrackingService.logEvent("linemanga.imp", params);
    }

    /**
     * インプレッションTrakcer
     * @param screen スクリーン名Tag
     * @param menu メニュー名Tag
     */
    public static void trackScreenImpression(String screen, String menu) {

        // Sends an impression whose map holds only screen and menu.
        ParamBuilder builder = new ParamBuilder();
        builder.setScreen(screen).setMenu(menu);
        trackImpression(builder.params);
    }
}
