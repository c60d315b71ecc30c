/*
 * Stands in for the app's main API and profile API (part of the backend replacement, see
 * Backend): the paths that the app's Retrofit interfaces, model/API and the other APIBase clients,
 * and the coin billing call, each computed from the state and the request.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static backend.Backend.Refusal;
import static backend.Backend.Req;
import static backend.Backend.date;
import static backend.Backend.flag;
import static backend.Backend.hash;
import static backend.Backend.json;
import static backend.Backend.list;
import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.o;
import static backend.Backend.str;

final class MainApi {

    /** Error codes that the app tells apart (API, DownloadLink, PeriodicBookPurchaseManager...). */
    static final String ALREADY_PURCHASED = "10002";
    static final String NOT_ENOUGH_COIN = "10004";
    static final String NOT_PURCHASED = "10006";
    static final String NOT_DISTRIBUTED = "10008";
    static final String READING_AHEAD_RESTRICTED = "10010";
    static final String NO_SERVICE_REGION = "10011";
    static final String NO_LONGER_AVAILABLE = "030005";
    static final String SHARE_LIMIT = "070004";

    private final Backend b;

    MainApi(Backend backend) {
        this.b = backend;
    }

    private static JsonObject res(Object result) {
        return o("result", result);
    }

    private static JsonObject error(String code, String message) {
        return o("error_code", code, "message", message);
    }

    void register() {
        account();
        line();
        catalogue();
        lists();
        purchase();
        periodic();
        indies();
        social();
        coins();
        menu();
    }

    // ---- sign-in, session, member ----

    private void account() {
        b.on("api/login/post", r -> {
            String mid = b.lineUser(r.s("access_token"));
            if (mid == null || (r.s("mid") != null && !mid.equals(r.s("mid")))) {
                return res(o("error_code", 10001, "message", "denied by LINE"));
            }
            JsonObject user = lineUser(mid);
            if (flag(user, "overseas")) {
                return res(o("error_code", 10003, "message", "overseas user"));
            }
            JsonObject m = null;
            for (JsonElement e : b.db.getAsJsonArray("members")) {
                if (mid.equals(str(e, "mid"))) {
                    m = e.getAsJsonObject();
                }
            }
            boolean isNew = m == null;
            if (isNew) {
                m = o("id", b.db.getAsJsonArray("members").size() + 1, "mid", mid, "nickname", str(user, "displayName"),
                        "gender", 0, "created_on", now(), "paid_coin", 0, "bonus_coin", 0, "logins", new JsonArray());
                b.db.getAsJsonArray("members").add(m);
            }
            String device = r.s("device_name") == null ? "device" : r.s("device_name");
            JsonArray logins = list(m, "logins");
            List<JsonElement> others = new ArrayList<>();
            for (JsonElement login : logins.deepCopy()) {
                if (device.equals(str(login, "device_name"))) {
                    logins.remove(login);
                } else {
                    others.add(o("line_manga_token", str(login, "token"), "device_name", str(login, "device_name")));
                }
            }
            if (others.size() >= num(service(), "device_limit")) {
                return res(o("error_code", 10002, "message", "too many devices", "logins", others));
            }
            String token = Backend.token();
            logins.add(o("token", token, "device_name", device, "line_token", r.s("access_token")));
            m.addProperty("region_code", region(m)[0]);
            return res(o("error_code", 0, "line_manga_token", token, "member_hash", memberHash(m),
                    "region_code", region(m)[0], "region_language", region(m)[1], "logins", others, "is_new_user", isNew));
        });
        b.on("api/login/login_list", r -> {
            List<JsonElement> logins = new ArrayList<>();
            for (JsonElement login : list(r.member, "logins")) {
                logins.add(o("line_manga_token", str(login, "token"), "device_name", str(login, "device_name")));
            }
            return res(o("logins", logins));
        });
        b.on("api/logout/post", r -> {
            String token = r.header("X-LINE-MANGA-TOKEN");
            for (JsonElement login : list(r.member, "logins")) {
                if (token.equals(str(login, "token"))) {
                    list(r.member, "logins").remove(login);
                    break;
                }
            }
            return res(o("message", "OK"));
        });
        b.on("api/line/oauth/verify", r -> {
            String token = r.header("X-LINE-MANGA-TOKEN");
            for (JsonElement login : list(r.member, "logins")) {
                if (token.equals(str(login, "token")) && b.lineUser(str(login, "line_token")) != null) {
                    return res(o("mid", str(r.member, "mid")));
                }
            }
            return o("statusCode", "401", "statusMessage", "LINE access token expired");
        });
        b.on("api/member/member_hash", r -> res(o("member_hash", memberHash(r.member))));
        b.on("api/member/update_region", r -> {
            String[] region = region(r.member);
            boolean changed = !region[0].equals(str(r.member, "region_code"));
            boolean serviced = contains(service().getAsJsonArray("regions"), region[0]);
            if (serviced) {
                r.member.addProperty("region_code", region[0]);
            }
            return res(o("region_code", region[0], "region_language", region[1], "is_change_region", changed,
                    "servicing_region", serviced));
        });
        b.on("api/member/my_info", r -> res(o("nickname", str(r.member, "nickname"), "thumbnail", str(r.member, "thumbnail"),
                "is_post_denied", flag(r.member, "post_denied"))));
        b.on("api/member/update_nickname", r -> {
            r.member.addProperty("nickname", r.need("nickname"));
            return res(o("nickname", str(r.member, "nickname")));
        });
        b.on("api/bootstrap/", r -> {
            JsonObject s = service();
            JsonObject m = r.member;
            return res(o("config", o("iab_whitelist_domain", s.get("iab_whitelist_domain"), "internal_domain", s.get("internal_domain"),
                            "lap", o("enable", flag(s, "lap"))),
                    "terms", o("need_agreement", num(m, "terms_version") < num(s, "terms_version"), "version", num(s, "terms_version")),
                    "member", o("id", num(m, "id"), "nickname", str(m, "nickname"), "region_code", str(m, "region_code"),
                            "review_denied", flag(m, "post_denied"), "gender", num(m, "gender"), "created_on", num(m, "created_on")),
                    "reward", o("offer_wall_url", str(s, "offer_wall_url"), "iab_base_domain", str(s, "iab_base_domain")),
                    "mission_event", new JsonArray(),
                    "mission_event2", o("url", str(s, "mission_event_url"), "popup_url", str(s, "mission_event_url"),
                            "show_popup", false, "has_available_missions", list(m, "presents").size() > 0)));
        });
        b.on("api/terms/agree", r -> {
            r.member.addProperty("terms_version", num(service(), "terms_version"));
            return res(o("terms", o("version", num(r.member, "terms_version"))));
        });
        b.on("api/analytics/bookshelf", r -> {
            r.member.add("bookshelf", o("book_count", r.i("book_count", 0), "bookshelf_mode", r.i("bookshelf_mode", 0),
                    "display_unit_mode", r.i("display_unit_mode", 0)));
            return res(o("message", "OK"));
        });
        b.on("api/analytics/mat", r -> {
            r.member.addProperty("ad_id", r.need("ad_id"));
            return res(o("message", "OK"));
        });
        b.on("api/notification/register", r -> {
            r.member.addProperty("device_token", r.need("device_token"));
            return o();
        });
        b.on("api/notification/unregister", r -> {
            r.member.remove("device_token");
            return o();
        });
        b.on("profile/profile_image/upload", r -> {
            byte[] image = Books.multipartFile(r);
            int version = num(r.member, "thumbnail_version") + 1;
            r.member.addProperty("thumbnail_version", version);
            r.member.addProperty("thumbnail_data", java.util.Base64.getEncoder().encodeToString(image));
            r.member.addProperty("thumbnail", b.url() + "profile/image/" + memberHash(r.member) + "-" + version + ".jpg");
            return res(o("thumbnail", str(r.member, "thumbnail")));
        });
        b.on("profile/profile_image/remove", r -> {
            r.member.remove("thumbnail");
            r.member.remove("thumbnail_data");
            return res(o("message", "OK"));
        });
        b.on("profile/image/*", r -> {
            for (JsonElement m : b.db.getAsJsonArray("members")) {
                String thumbnail = str(m, "thumbnail");
                if (thumbnail != null && thumbnail.endsWith("/" + r.path.substring(r.path.lastIndexOf('/') + 1))) {
                    return new Backend.Blob("image/jpeg", java.util.Base64.getDecoder().decode(str(m, "thumbnail_data")));
                }
            }
            throw new Refusal(404, Backend.status("404", null, "no such image"));
        });
    }

    String memberHash(JsonObject m) {
        return hash("member:" + num(m, "id"));
    }

    private JsonObject service() {
        return b.db.getAsJsonObject("service");
    }

    JsonObject lineUser(String mid) {
        for (JsonElement e : b.db.getAsJsonArray("line_users")) {
            if (mid.equals(str(e, "mid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member's region now (its LINE user's, else the service's) and that region's language. */
    private String[] region(JsonObject m) {
        JsonObject user = lineUser(str(m, "mid"));
        String code = user != null && str(user, "region") != null ? str(user, "region") : str(service(), "region_code");
        String language = code.equals(str(service(), "region_code")) ? str(service(), "region_language") : "en";
        return new String[]{code, language};
    }

    private static boolean contains(JsonArray array, Object value) {
        return value != null && array.contains(json(value));
    }

    // ---- the LINE platform stand-in (line/) and the app's LINE paths (api/line/...) ----

    private void line() {
        b.on("line/token", r -> {
            String mid = r.need("user");
            if (lineUser(mid) == null) {
                b.db.getAsJsonArray("line_users").add(o("mid", mid, "displayName", mid));
            }
            String token = Backend.token();
            long seconds = 30L * 24 * 3600;
            b.lineTokens.put(token, new Object[]{mid, System.currentTimeMillis() + seconds * 1000});
            return o("access_token", token, "refresh_token", Backend.token(), "expires_in", seconds, "mid", mid);
        });
        b.on("line/profile", r -> {
            String auth = r.header("Authorization");
            String mid = b.lineUser(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            if (mid == null) {
                throw new Refusal(401, o("statusCode", "401", "statusMessage", "invalid access token"));
            }
            return lineProfile(lineUser(mid));
        });
        b.on("api/line/profile", r -> lineProfile(lineUser(str(r.member, "mid"))));
        b.on("api/line/friends", r -> {
            List<JsonElement> friends = new ArrayList<>();
            for (JsonElement mid : list(lineUser(str(r.member, "mid")), "friends")) {
                JsonObject profile = lineProfile(lineUser(mid.getAsString()));
                profile.addProperty("display_name", str(profile, "displayName"));
                profile.addProperty("picture_url", str(profile, "pictureUrl"));
                friends.add(profile);
            }
            return slice("contacts", friends, r.i("start", 1), r.i("display", 100));
        });
        b.on("api/line/groups", r -> {
            List<JsonElement> groups = new ArrayList<>();
            for (JsonElement group : list(lineUser(str(r.member, "mid")), "groups")) {
                groups.add(o("mid", str(group, "mid"), "name", str(group, "name"), "pictureUrl", image("group-" + str(group, "mid"), 96, 96)));
            }
            return slice("groups", groups, r.i("start", 1), r.i("display", 100));
        });
        b.on("api/line_official_account/status", r -> res(o("status", o("is_friend", flag(r.member, "official_account_friend"),
                "is_no_relation", !flag(r.member, "official_account_friend")))));
        b.on("api/line_official_account/add_contact", r -> {
            if (flag(r.member, "official_account_friend")) {
                return res(o("error_code", 1, "message", "already a friend"));
            }
            r.member.addProperty("official_account_friend", true);
            return res(o("message", "OK"));
        });
    }

    private JsonObject lineProfile(JsonObject user) {
        String picture = str(user, "pictureUrl") != null ? str(user, "pictureUrl") : image("line-" + str(user, "mid"), 96, 96);
        return o("mid", str(user, "mid"), "displayName", str(user, "displayName"), "pictureUrl", picture);
    }

    /** A LINE-style page: start is 1-based. */
    private static JsonObject slice(String key, List<JsonElement> all, int start, int count) {
        int from = Math.min(Math.max(start, 1) - 1, all.size());
        List<JsonElement> part = all.subList(from, Math.min(all.size(), from + count));
        return o(key, part, "start", start, "count", part.size(), "total", all.size());
    }

    // ---- the catalogue: products, books, authors, images ----

    String image(String key, int width, int height) {
        return b.url() + "image/" + key + ".png?w=" + width + "&h=" + height;
    }

    private JsonObject thumbnails(String key) {
        JsonObject thumbnails = new JsonObject();
        int[][] sizes = {{60, 85}, {120, 170}, {240, 340}, {360, 510}};
        String[] names = {"small", "middle", "large", "xlarge"};
        for (int i = 0; i < names.length; i++) {
            thumbnails.add(names[i], o("url", image(key, sizes[i][0], sizes[i][1]), "width", sizes[i][0], "height", sizes[i][1]));
        }
        thumbnails.add("square", o("url", image(key + "-square", 200, 200), "width", 200, "height", 200));
        return thumbnails;
    }

    JsonObject product(String id) {
        return b.find("products", id);
    }

    JsonObject book(String id) {
        return b.find("books", id);
    }

    /** The books of a product, by volume (or episode). */
    List<JsonObject> books(String productId) {
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("books")) {
            if (productId.equals(str(e, "product"))) {
                books.add(e.getAsJsonObject());
            }
        }
        books.sort(Comparator.comparingInt(x -> num(x, "volume")));
        return books;
    }

    private String name(String table, String id) {
        JsonObject entry = id == null ? null : b.find(table, id);
        return entry == null ? null : str(entry, "name");
    }

    private static boolean isNew(JsonObject book) {
        return num(book, "age") <= 7;
    }

    private static long released(JsonObject book) {
        return now() - num(book, "age") * 86400L;
    }

    boolean bought(JsonObject m, String bookId) {
        for (JsonElement p : list(m, "purchases")) {
            if (bookId.equals(str(p, "book"))) {
                return true;
            }
        }
        return false;
    }

    /** Sales: the data's base figure plus every member's purchases of the product's books. */
    private int sales(JsonObject product) {
        int sales = num(product, "sales");
        for (JsonElement m : b.db.getAsJsonArray("members")) {
            for (JsonElement p : list(m.getAsJsonObject(), "purchases")) {
                JsonObject book = book(str(p, "book"));
                if (book != null && str(product, "id").equals(str(book, "product"))) {
                    sales++;
                }
            }
        }
        return sales;
    }

    private float valuation(String productId) {
        float sum = 0;
        int count = 0;
        for (JsonElement review : b.db.getAsJsonArray("reviews")) {
            JsonObject book = book(str(review, "book"));
            if (str(review, "product") != null ? productId.equals(str(review, "product"))
                    : book != null && productId.equals(str(book, "product"))) {
                sum += num(review, "valuation");
                count++;
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    private int count(String table, String field, String value) {
        int count = 0;
        for (JsonElement e : b.db.getAsJsonArray(table)) {
            if (value.equals(str(e, field))) {
                count++;
            }
        }
        return count;
    }

    private int likes(String bookId) {
        int likes = 0;
        for (JsonElement m : b.db.getAsJsonArray("members")) {
            if (contains(list(m.getAsJsonObject(), "likes"), bookId)) {
                likes++;
            }
        }
        return likes;
    }

    /** A product in the shape that Product (Gson and org.json) and BookDTO (type 1) read. */
    JsonObject productJson(JsonObject p, JsonObject m) {
        String id = str(p, "id");
        List<JsonObject> books = books(id);
        boolean periodic = flag(p, "periodic");
        JsonObject state = periodic ? periodicState(m, id) : new JsonObject();
        long waitUntil = num(state, "wait_until");
        boolean hasNew = false;
        int reviews = 0;
        int comments = 0;
        int likes = 0;
        for (JsonObject book : books) {
            hasNew |= isNew(book);
            reviews += count("reviews", "book", str(book, "id"));
            comments += count("comments", "book", str(book, "id"));
            likes += likes(str(book, "id"));
        }
        JsonObject last = books.isEmpty() ? null : books.get(books.size() - 1);
        JsonObject json = o("id", id, "type", 1, "name", str(p, "name"), "series_name", str(p, "name"), "reading", str(p, "reading"),
                "explanation", str(p, "explanation"), "caption", str(p, "caption"), "brief", str(p, "caption"),
                "periodic_description", periodic ? str(p, "caption") : null,
                "author_id", str(p, "author"), "author_name", name("authors", str(p, "author")),
                "publisher_id", str(p, "publisher"), "publisher_name", name("publishers", str(p, "publisher")),
                "genre_id", str(p, "genre"), "genre_name", name("genres", str(p, "genre")),
                "magazine_id", str(p, "magazine"), "magazine_name", name("magazines", str(p, "magazine")),
                "thumbnail", image(id, 240, 340), "thumbnails", thumbnails(id),
                "thumbnail_periodic_square_1", image(id + "-square", 200, 200),
                "thumbnail_periodic_square_2", image(id + "-square", 400, 400),
                "thumbnail_periodic_landscape_1", image(id + "-wide", 400, 200),
                "thumbnail_periodic_landscape_3", image(id + "-wide", 600, 300),
                "thumbnail_periodic_landscape_5", image(id + "-wide", 1000, 500),
                "background_color", str(p, "color"), "theme_color_main", str(p, "color"), "theme_color_sub", str(p, "color"),
                "conclusion", flag(p, "conclusion"), "is_completed", flag(p, "conclusion"),
                "is_periodic", periodic, "product_type", periodic ? 1 : 0,
                "is_light_novel", flag(p, "novel") && !periodic, "is_comic", !flag(p, "novel"),
                "distribution_status", 1, "enable_buy", !periodic, "distribution_count", books.size(),
                "last_volume", last == null ? 0 : num(last, "volume"),
                "last_episode_volume", periodic && last != null ? num(last, "volume") : null,
                "book_id_one_volume", books.isEmpty() ? null : str(books.get(0), "id"),
                "sample_book_id_one_volume", books.isEmpty() || periodic ? null : str(books.get(0), "id") + "-sample",
                "valuation", valuation(id), "valuation_count", reviews, "review_count", reviews, "comment_count", comments,
                "iine_count", likes, "is_new", hasNew, "has_new_episode", periodic && hasNew,
                "is_subscribed", m != null && contains(list(m, "subscriptions"), id),
                "modify_date", last == null ? null : date(released(last)),
                "way_of_read", flag(p, "novel") ? 0 : 1, "enable_change_way_of_read", !flag(p, "novel"),
                "enable_ads", false, "is_release_date", true, "has_mission_sticker", false);
        if (periodic) {
            JsonObject s = service();
            json.add("waiting_time", json(num(p, "waiting_hours") * 3600));
            json.add("end_of_waiting_time", json(waitUntil > now() ? waitUntil : 0));
            json.add("enable_time_shortening", json(true));
            json.add("enable_friend_share", json(true));
            json.add("friend_share_shortened_time", json(num(s, "friend_share_hours") * 3600));
            json.add("friend_share_max", json(num(s, "friend_share_max")));
            json.add("enable_video_reward", json(true));
            json.add("can_video_reward", json(num(state, "videos") < num(s, "video_reward_max") && waitUntil > now()));
            json.add("enable_video_reward_max_count", json(num(s, "video_reward_max")));
            json.add("video_reward_shorten_time", json(num(s, "video_reward_hours") * 3600));
        }
        return json;
    }

    /** A book (volume or episode) in the shape that Book (Gson and org.json) and BookDTO (type 0) read. */
    JsonObject bookJson(JsonObject book, JsonObject m) {
        String id = str(book, "id");
        JsonObject p = product(str(book, "product"));
        boolean periodic = flag(p, "periodic");
        boolean bought = m != null && bought(m, id);
        boolean open = !periodic || m != null && unlocked(m, book);
        int price = num(book, "price");
        String name = periodic ? str(book, "name") : str(p, "name") + " " + num(book, "volume");
        return o("id", id, "type", 0, "book_unique_id", id, "name", name, "book_name", name,
                "title", str(p, "name"), "product_name", str(p, "name"), "product_id", str(p, "id"),
                "series_id", str(p, "id"), "series_name", str(p, "name"), "series_row", num(book, "volume"),
                "volume", num(book, "volume"), "episode_volume", periodic ? num(book, "volume") : null,
                "author_id", str(p, "author"), "author_name", name("authors", str(p, "author")),
                "author_comment", periodic ? str(book, "comment") : null,
                "author_profile_image", image("author-" + str(p, "author"), 96, 96),
                "publisher_id", str(p, "publisher"), "publisher_name", name("publishers", str(p, "publisher")),
                "genre_id", str(p, "genre"), "genre_name", name("genres", str(p, "genre")),
                "magazine_id", str(p, "magazine"), "magazine_name", name("magazines", str(p, "magazine")),
                "explanation", str(book, "explanation") != null ? str(book, "explanation") : str(p, "explanation"),
                "reading", str(p, "reading"), "product_reading", str(p, "reading"),
                "regular_price", price, "selling_price", price, "bonus_coin", num(book, "bonus"),
                "currency_code", str(service(), "currency"),
                "permit_start", date(released(book)), "release_date", date(released(book)),
                "thumbnail", image(id, 240, 340), "thumbnails", thumbnails(id),
                "sample_book_id", periodic ? null : id + "-sample",
                "conclusion", flag(p, "conclusion"), "is_periodic", periodic, "product_type", periodic ? 1 : 0,
                "is_light_novel", flag(p, "novel") && !periodic, "is_comic", !flag(p, "novel"),
                "is_new", isNew(book), "is_read", m != null && contains(list(m, "visits"), id),
                "fin_of_purchase", bought, "is_purchased", bought, "enable_buy", !periodic && !bought,
                "payment_required", periodic && !open && price > 0, "allow_charge", periodic && !open && flag(book, "wait"),
                "is_wish_list", m != null && contains(list(m, "wish_list"), str(p, "id")),
                "is_iine", m != null && contains(list(m, "likes"), id), "iine_count", likes(id),
                "is_comment", m != null && commented(m, id), "comment_count", count("comments", "book", id),
                "review_count", count("reviews", "book", id), "valuation", valuation(str(p, "id")),
                "valuation_count", count("reviews", "book", id),
                "distribution_status", true, "distribution_region", true, "is_release_date", true,
                "format_id", flag(p, "novel") ? "novel" : "comic", "way_of_read", flag(p, "novel") ? 0 : 1,
                "start_point", 0, "expiration_sec", 0, "expired_on", 0, "has_video", false, "is_no_image", false,
                "is_private_brand", false, "has_mission_sticker", false, "reading_restricted", periodic && !open,
                "is_passed_fixed_term", false, "download_limit", bought ? "unlimited" : null);
    }

    private boolean commented(JsonObject m, String bookId) {
        for (JsonElement c : b.db.getAsJsonArray("comments")) {
            if (bookId.equals(str(c, "book")) && num(c, "member") == num(m, "id")) {
                return true;
            }
        }
        return false;
    }

    /** Each item of a list: a product (BookDTO type 1) or a book (type 0). */
    private JsonObject dto(JsonObject entry, JsonObject m) {
        return entry.has("product") ? bookJson(entry, m) : productJson(entry, m);
    }

    private List<JsonElement> dtos(List<JsonObject> entries, JsonObject m) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject entry : entries) {
            out.add(dto(entry, m));
        }
        return out;
    }

    /** The products that pass the filter, in data order. */
    List<JsonObject> products(Predicate<JsonObject> filter) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("products")) {
            if (filter.test(e.getAsJsonObject())) {
                products.add(e.getAsJsonObject());
            }
        }
        return products;
    }

    /** The volumes (not episodes) that pass the filter. */
    private List<JsonObject> volumes(Predicate<JsonObject> filter) {
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            if (!flag(product(str(book, "product")), "periodic") && filter.test(book)) {
                books.add(book);
            }
        }
        return books;
    }

    private static Predicate<JsonObject> gender(Req r, String parameter) {
        int gender = r.i(parameter, 0);
        return p -> gender == 0 || num(p, "gender") == 0 || num(p, "gender") == gender;
    }

    private List<JsonObject> byRanking(List<JsonObject> products) {
        products.sort(Comparator.comparingInt(this::sales).reversed());
        return products;
    }

    private List<JsonObject> byRelease(List<JsonObject> books) {
        books.sort(Comparator.comparingInt(x -> num(x, "age")));
        return books;
    }

    /** One page of a list (page is 1-based, rows from the request or the default). */
    private static JsonObject page(Req r, int rows, List<JsonElement> all, String... keys) {
        rows = r.i("rows", r.i("row", rows));
        int page = Math.max(1, r.i("page", 1));
        int from = Math.min((page - 1) * rows, all.size());
        List<JsonElement> part = all.subList(from, Math.min(all.size(), from + rows));
        JsonObject result = o("page", page, "hasNext", from + rows < all.size(), "rows", rows, "total", all.size());
        for (String key : keys) {
            result.add(key, json(part));
        }
        return result;
    }

    private JsonObject tagJson(JsonObject tag) {
        return o("id", str(tag, "id"), "name", str(tag, "name"), "banner_image_url", image("tag-" + str(tag, "id"), 640, 200),
                "title_image_url", image("tag-" + str(tag, "id") + "-title", 640, 100), "view_type", 0, "item_type", 1);
    }

    private List<JsonObject> tagged(String tagId, Predicate<JsonObject> filter) {
        JsonObject tag = b.find("tags", tagId);
        List<JsonObject> products = new ArrayList<>();
        if (tag != null) {
            for (JsonElement id : tag.getAsJsonArray("products")) {
                JsonObject p = product(id.getAsString());
                if (p != null && filter.test(p)) {
                    products.add(p);
                }
            }
        }
        return products;
    }

    private void catalogue() {
        b.on("api/v2/book/detail", this::bookDetail);
        b.on("api/periodic2/book/detail", this::bookDetail);
        b.on("api/book/is_bought", r -> {
            JsonObject book = book(r.need("id"));
            return res(o("fin_of_purchase", book != null && (bought(r.member, str(book, "id")) || unlocked(r.member, book)),
                    "is_passed_fixed_term", false, "is_fixed_term_book", false));
        });
        b.on("api/book/series_list", r -> {
            JsonObject book = knownBook(r.need("id"));
            List<JsonElement> books = new ArrayList<>();
            for (JsonObject volume : books(str(book, "product"))) {
                books.add(bookJson(volume, r.member));
            }
            return res(page(r, 10000, books, "books"));
        });
        b.on("api/book/product_list", r -> {
            JsonObject p = knownProduct(r.need("product_id"));
            List<JsonElement> books = new ArrayList<>();
            for (JsonObject volume : books(str(p, "id"))) {
                books.add(bookJson(volume, r.member));
            }
            JsonObject result = page(r, 20, books, "books");
            result.add("product", productJson(p, r.member));
            result.addProperty("distribution_region", true);
            result.addProperty("is_unsupported_version", false);
            return res(result);
        });
        b.on("api/product/detail", r -> res(o("product", productJson(knownProduct(r.need("id")), r.member))));
        b.on("api/product/periodic", this::periodicDetail);
        b.on("api/v2/product/periodic", this::periodicDetail);
        b.on("api/product/periodic_related_books", r -> {
            JsonObject p = knownProduct(r.need("id"));
            return res(page(r, 20, dtos(products(x -> x != p && str(p, "genre").equals(str(x, "genre"))), r.member), "books"));
        });
        b.on("image/*", r -> new Backend.Blob("image/png", Books.png(r.i("w", 240), r.i("h", 340),
                Books.color(r.path.substring(r.path.lastIndexOf('/') + 1)))));
        b.on("api/search_product/suggest", r -> {
            String word = r.need("word").toLowerCase(Locale.ROOT);
            List<JsonElement> products = new ArrayList<>();
            List<JsonElement> authors = new ArrayList<>();
            for (JsonObject p : products(x -> str(x, "name").toLowerCase(Locale.ROOT).contains(word))) {
                products.add(json(str(p, "name")));
            }
            for (JsonElement a : b.db.getAsJsonArray("authors")) {
                if (str(a, "name").toLowerCase(Locale.ROOT).contains(word)) {
                    authors.add(json(str(a, "name")));
                }
            }
            return res(o("page", 1, "hasNext", false, "rows", products.size(), "products", products, "authors", authors));
        });
        b.on("api/search_product/product_or_author", r -> search(r, p -> matches(p, r.need("name"), true, true)));
        b.on("api/search_product/product", r -> search(r, p -> matches(p, r.need("name"), true, false)));
        b.on("api/search_product/author", r -> search(r, p -> matches(p, r.need("name"), false, true)));
        b.on("api/search_product/genre_list", r -> search(r, p -> r.need("genre_id").equals(str(p, "genre"))));
        b.on("api/search_product/magazine_list", r -> search(r, p -> r.need("magazine_id").equals(str(p, "magazine"))));
        b.on("api/search_product/author_list", r -> {
            JsonObject author = knownAuthor(r.need("author_id"));
            JsonObject result = search(r, p -> str(author, "id").equals(str(p, "author"))).getAsJsonObject("result");
            result.add("author", authorJson(author));
            return res(result);
        });
        b.on("api/featured_search_magazine/list", r -> res(o("magazines", b.db.getAsJsonArray("magazines"))));
        b.on("api/pickup_keyword/list", r -> {
            List<JsonElement> words = new ArrayList<>();
            for (JsonElement word : service().getAsJsonArray("pickup_keywords")) {
                words.add(o("word", word.getAsString(), "id", word.getAsString()));
            }
            return res(o("pickup_keywords", words));
        });
        b.on("api/genre/list", r -> {
            List<JsonElement> genres = new ArrayList<>();
            for (JsonElement g : b.db.getAsJsonArray("genres")) {
                genres.add(o("id", str(g, "id"), "name", str(g, "name")));
            }
            return res(o("genres", genres));
        });
        b.on("api/feature/detail", r -> {
            JsonObject tag = b.find("tags", r.need("id"));
            if (tag == null) {
                return res(o("error_code", Integer.parseInt(NOT_DISTRIBUTED)));
            }
            return res(o("feature", o("id", str(tag, "id"), "title", str(tag, "name"), "image_url", image("tag-" + str(tag, "id"), 640, 200),
                    "products", dtos(tagged(str(tag, "id"), p -> true), r.member))));
        });
    }

    private boolean matches(JsonObject p, String word, boolean byName, boolean byAuthor) {
        String w = word.toLowerCase(Locale.ROOT);
        return byName && (str(p, "name") + " " + str(p, "reading")).toLowerCase(Locale.ROOT).contains(w)
                || byAuthor && name("authors", str(p, "author")).toLowerCase(Locale.ROOT).contains(w);
    }

    private JsonObject search(Req r, Predicate<JsonObject> filter) {
        return res(page(r, 15, dtos(products(filter), r.member), "products"));
    }

    private JsonObject authorJson(JsonObject a) {
        return o("id", str(a, "id"), "name", str(a, "name"), "profile_text", str(a, "profile_text"),
                "profile_image", image("author-" + str(a, "id"), 96, 96), "twitter", str(a, "twitter"));
    }

    private JsonObject knownBook(String id) {
        JsonObject book = book(id);
        if (book == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such book: " + id));
        }
        return book;
    }

    private JsonObject knownProduct(String id) {
        JsonObject p = product(id);
        if (p == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such product: " + id));
        }
        return p;
    }

    private JsonObject knownAuthor(String id) {
        JsonObject a = b.find("authors", id);
        if (a == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such author: " + id));
        }
        return a;
    }

    /** api/v2/book/detail and api/periodic2/book/detail (is_magic: the product's latest book). */
    private Object bookDetail(Req r) {
        JsonObject book = knownBook(r.need("id").replace("-sample", ""));
        JsonObject p = product(str(book, "product"));
        List<JsonObject> volumes = books(str(p, "id"));
        if (r.s("is_magic") != null) {
            book = volumes.get(volumes.size() - 1);
        }
        if (r.i("record_history", 0) == 1) {
            visit(r.member, str(book, "id"));
        }
        int index = volumes.indexOf(book);
        JsonObject json = bookJson(book, r.member);
        JsonObject next = index + 1 < volumes.size() ? bookJson(volumes.get(index + 1), r.member) : null;
        if (next != null) {
            json.add("next_book", next);
            json.addProperty("next_episode_volume", num(volumes.get(index + 1), "volume"));
        }
        if (index > 0) {
            json.add("prev_book", bookJson(volumes.get(index - 1), r.member));
        }
        return res(o("book", json, "next_book", next, "product", productJson(p, r.member),
                "author", authorJson(b.find("authors", str(p, "author"))),
                "products", dtos(products(x -> x != p && str(p, "author").equals(str(x, "author"))), r.member)));
    }

    private void visit(JsonObject m, String bookId) {
        JsonArray visits = list(m, "visits");
        visits.remove(json(bookId));
        visits.add(bookId);
    }

    // ---- lists: home, store, rankings, tags, recommendations, history ----

    private void lists() {
    }

    // ---- buying volumes with coins, the purchase history, download links ----

    private void purchase() {
    }

    // ---- free serials: episodes, waiting, unlocking ----

    JsonObject periodicState(JsonObject m, String productId) {
        JsonObject all = m == null ? new JsonObject() : m.has("periodic") ? m.getAsJsonObject("periodic") : o();
        if (m != null) {
            m.add("periodic", all);
        }
        if (!all.has(productId)) {
            all.add(productId, o("wait_until", 0, "unlocked", new JsonArray(), "videos", 0, "shared", new JsonArray()));
        }
        return all.getAsJsonObject(productId);
    }

    /** Whether the member may read the episode: a free one, or one unlocked by waiting or coins. */
    boolean unlocked(JsonObject m, JsonObject book) {
        return num(book, "price") == 0 && !flag(book, "wait")
                || contains(periodicState(m, str(book, "product")).getAsJsonArray("unlocked"), str(book, "id"));
    }

    /** A serial with its episodes (api/v2/product/periodic, and the older api/product/periodic). */
    private Object periodicDetail(Req r) {
        JsonObject p = knownProduct(r.need("id"));
        List<JsonObject> episodes = books(str(p, "id"));
        List<JsonElement> volumes = new ArrayList<>();
        Integer lastRead = null;
        for (JsonObject episode : episodes) {
            volumes.add(json(num(episode, "volume")));
            if (contains(list(r.member, "visits"), str(episode, "id"))) {
                lastRead = num(episode, "volume");
            }
        }
        if (r.i("record_history", 0) == 1) {
            visit(r.member, str(p, "id"));
        }
        return res(o("product", productJson(p, r.member), "books", dtos(episodes, r.member), "book_has_next", false,
                "first_book", episodes.isEmpty() ? null : bookJson(episodes.get(0), r.member),
                "max_episode_volume", episodes.isEmpty() ? 0 : num(episodes.get(episodes.size() - 1), "volume"),
                "all_active_book_volumes", volumes, "last_read_volume", lastRead, "distribution_region", true,
                "recommends", dtos(products(x -> x != p && flag(x, "periodic")), r.member),
                "relateds", dtos(products(x -> x != p && str(p, "genre").equals(str(x, "genre"))), r.member),
                "permit_start_of_first_volume", episodes.isEmpty() ? 0 : released(episodes.get(0)),
                "permit_end_of_last_volume", 0, "show_permit_end", false));
    }

    private void periodic() {
    }

    private void indies() {
    }

    // ---- comments, reviews, likes, reports, sharing, wish list, subscriptions ----

    private void social() {
    }

    // ---- coins: balance, table, charge and confirm, history ----

    private void coins() {
    }

    // ---- my menu, notices, notifications, presents, stickers, rewards ----

    private void menu() {
    }
}
