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
import java.util.Calendar;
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
    static final String TERM_PASSED = "20002";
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
                m.addProperty("region_code", region(m)[0]);
                b.db.getAsJsonArray("members").add(m);
            }
            String device = r.s("device_name") == null ? "device" : r.s("device_name");
            JsonArray logins = list(m, "logins");
            List<JsonElement> others = new ArrayList<>();
            JsonElement same = null;
            for (JsonElement login : logins) {
                if (device.equals(str(login, "device_name"))) {
                    same = login;
                } else {
                    others.add(o("line_manga_token", str(login, "token"), "device_name", str(login, "device_name")));
                }
            }
            if (others.size() >= num(service(), "device_limit")) {
                return res(o("error_code", 10002, "message", "too many devices", "logins", others));
            }
            logins.remove(same);
            String token = Backend.token();
            logins.add(o("token", token, "device_name", device, "line_token", r.s("access_token")));
            // the member's region as known (a change since then is reported by api/member/update_region)
            return res(o("error_code", 0, "line_manga_token", token, "member_hash", memberHash(m),
                    "region_code", str(m, "region_code"), "region_language", language(str(m, "region_code")), "logins", others, "is_new_user", isNew));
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
                    "reward", o("offer_wall_url", str(s, "offer_wall_url").isEmpty() ? "" : b.url() + str(s, "offer_wall_url"),
                            "iab_base_domain", str(s, "iab_base_domain")),
                    "mission_event", new JsonArray(),
                    "mission_event2", o("url", b.url() + str(s, "mission_event_url"), "popup_url", b.url() + str(s, "mission_event_url"),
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
        return new String[]{code, language(code)};
    }

    private String language(String region) {
        return str(service(), "region_code").equals(region) ? str(service(), "region_language") : "en";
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
                groups.add(o("mid", str(group, "mid"), "name", str(group, "name"), "pictureUrl", b.url() + "image/group-" + str(group, "mid")));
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
        String picture = str(user, "pictureUrl") != null ? str(user, "pictureUrl") : b.url() + "image/line-" + str(user, "mid"); // LINE's style: the app adds a size ("/large")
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
        return purchase(m, bookId) != null;
    }

    /** The member's purchase of the book (a rental has a term: its end, in epoch seconds), or null. */
    private JsonObject purchase(JsonObject m, String bookId) {
        for (JsonElement p : list(m, "purchases")) {
            if (bookId.equals(str(p, "book"))) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the member rented the book and its term has passed. */
    boolean termPassed(JsonObject m, String bookId) {
        JsonObject purchase = m == null ? null : purchase(m, bookId);
        return purchase != null && purchase.has("term") && num(purchase, "term") < now();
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
                "is_light_novel", lightNovel(p), "is_comic", !flag(p, "novel"), "is_private_brand", flag(p, "private_brand"),
                "distribution_status", 1, "enable_buy", !periodic, "distribution_count", books.size(),
                "last_volume", last == null ? 0 : num(last, "volume"),
                "last_episode_volume", periodic && last != null ? num(last, "volume") : null,
                "book_id_one_volume", books.isEmpty() ? null : str(books.get(0), "id"),
                "sample_book_id_one_volume", books.isEmpty() || periodic ? null : str(books.get(0), "id") + "-sample",
                "valuation", valuation(id), "valuation_count", reviews, "review_count", reviews, "comment_count", comments,
                "iine_count", likes, "is_new", hasNew, "has_new_episode", periodic && hasNew,
                "is_subscribed", m != null && contains(list(m, "subscriptions"), id),
                "modify_date", last == null ? null : date(released(last)),
                "way_of_read", wayOfRead(p), "enable_change_way_of_read", !flag(p, "novel"),
                "enable_ads", false, "is_release_date", true, "has_mission_sticker", false);
        if (periodic) {
            JsonObject s = service();
            json.add("waiting_time", json(num(p, "waiting_hours") * 3600));
            json.add("expiration_days", json(num(p, "expiration_days")));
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
        JsonObject term = bought && purchase(m, id).has("term") ? purchase(m, id) : null;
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
                "is_light_novel", lightNovel(p), "is_comic", !flag(p, "novel"),
                "is_new", isNew(book), "is_read", m != null && contains(list(m, "visits"), id),
                "fin_of_purchase", bought, "is_purchased", bought, "enable_buy", !periodic,
                "payment_required", periodic && !open && price > 0, "allow_charge", periodic && !open && flag(book, "wait"),
                "is_wish_list", m != null && contains(list(m, "wish_list"), str(p, "id")),
                "is_iine", m != null && contains(list(m, "likes"), id), "iine_count", likes(id),
                "is_comment", m != null && commented(m, id), "comment_count", count("comments", "book", id),
                "review_count", count("reviews", "book", id), "valuation", valuation(str(p, "id")),
                "valuation_count", count("reviews", "book", id),
                "distribution_status", true, "distribution_region", true, "is_release_date", true,
                "format_id", flag(p, "novel") ? "novel" : "comic", "way_of_read", wayOfRead(p),
                "start_point", 0, "has_video", false, "is_no_image", false,
                "expiration_sec", periodic ? num(p, "expiration_days") * 86400 : 0, "expired_on", periodic && open ? unlockEnd(m, book) : 0,
                "is_private_brand", flag(p, "private_brand"), "has_mission_sticker", false, "reading_restricted", periodic && !open,
                "fixed_term", term == null ? null : date(num(term, "term")), "is_passed_fixed_term", termPassed(m, id));
    }

    /** How the series reads: as data.json gives it (2: in pages), else 0 for a novel, 1 (scrolled) for a comic. */
    private static int wayOfRead(JsonObject p) {
        return p.has("way_of_read") ? num(p, "way_of_read") : flag(p, "novel") ? 0 : 1;
    }

    /** A light novel to the app: a novel in volumes, or a private-brand serial of HTML episodes (the novel viewer's). */
    private static boolean lightNovel(JsonObject p) {
        return flag(p, "novel") && (!flag(p, "periodic") || flag(p, "private_brand"));
    }

    private boolean commented(JsonObject m, String bookId) {
        return own("comments", m, "book", bookId) != null;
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

    /** A tag's list reply carries the tag, whose name and banner the list's screen shows. */
    private JsonObject withTag(Req r, JsonObject reply) {
        reply.getAsJsonObject("result").add("tag", tagJson(knownTag(r.need("tag_id"))));
        return reply;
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
            JsonObject bought = book == null ? null : purchase(r.member, str(book, "id"));
            boolean passed = book != null && termPassed(r.member, str(book, "id"));
            return res(o("fin_of_purchase", book != null && (bought != null && !passed || unlocked(r.member, book)),
                    "is_passed_fixed_term", passed, "is_fixed_term_book", bought != null && bought.has("term"),
                    "fixed_term", bought != null && bought.has("term") ? date(num(bought, "term")) : null));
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
                Books.color(r.path.replaceFirst("^/?image/", "").replaceFirst("/.*", "")))));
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
                words.add(o("keyword", word.getAsString(), "id", word.getAsString()));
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
            // the feature page as HTML (FeatureApi) linking its products, also under "feature"
            StringBuilder html = new StringBuilder("<html><head><title></title></head><body>");
            for (JsonObject p : tagged(str(tag, "id"), p -> true)) {
                html.append("<p><a href=\"").append(str(service(), "scheme")).append("://product/").append(str(p, "id")).append("\">")
                        .append(str(p, "name")).append("</a></p>");
            }
            JsonObject feature = o("id", str(tag, "id"), "title", str(tag, "name"), "html", html + "</body></html>",
                    "image_url", image("tag-" + str(tag, "id"), 640, 200), "products", dtos(tagged(str(tag, "id"), p -> true), r.member));
            JsonObject result = feature.deepCopy();
            result.add("feature", feature);
            return res(result);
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

    private JsonObject knownTag(String id) {
        JsonObject tag = b.find("tags", id);
        if (tag == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such tag: " + id));
        }
        return tag;
    }

    /** The indies series of a known tag, looked up once. */
    private List<JsonElement> taggedIndies(Req r) {
        JsonArray ids = list(knownTag(r.need("tag_id")), "indies_products");
        return indiesProducts(r.member, x -> contains(ids, str(x, "id")));
    }

    private JsonObject knownAuthor(String id) {
        JsonObject a = b.find("authors", id);
        if (a == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such author: " + id));
        }
        return a;
    }

    /** api/v2/book/detail and api/periodic2/book/detail (is_magic: the latest edition of the book, which is the book itself, as each has one). */
    private Object bookDetail(Req r) {
        JsonObject book = knownBook(r.need("id").replace("-sample", ""));
        JsonObject p = product(str(book, "product"));
        List<JsonObject> volumes = books(str(p, "id"));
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

    private static JsonObject section(String id, List<?> components) {
        return o("section_id", id, "components", components);
    }

    private static List<JsonObject> one(List<JsonElement> items) {
        List<JsonObject> components = new ArrayList<>();
        components.add(o("items", items));
        return components;
    }

    private JsonObject banners(String id, String place) {
        List<JsonElement> banners = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("banners")) {
            if (contains(e.getAsJsonObject().getAsJsonArray("places"), place)) {
                banners.add(banner(e.getAsJsonObject(), place));
            }
        }
        return section(id, one(banners));
    }

    private JsonObject banner(JsonObject banner, String place) {
        return o("banner_id", str(banner, "banner_id"), "group_id", place, "title", str(banner, "title"),
                "image_url", image("banner-" + str(banner, "banner_id"), 640, 240),
                "image_api_4_url", image("banner-" + str(banner, "banner_id"), 640, 240),
                "uri", str(service(), "scheme") + "://" + str(banner, "uri"), "productId", str(banner, "product"),
                "background_color", str(product(str(banner, "product")), "color"));
    }

    private List<JsonObject> tagComponents(Req r, String place, Predicate<JsonObject> filter) {
        List<JsonObject> components = new ArrayList<>();
        for (JsonElement id : service().getAsJsonArray(place + "_tags")) {
            components.add(o("tag", tagJson(b.find("tags", id.getAsString())), "items", dtos(tagged(id.getAsString(), filter), r.member)));
        }
        return components;
    }

    /** Paid series by sales. */
    private List<JsonObject> bookRanking(Predicate<JsonObject> filter) {
        return byRanking(products(p -> !flag(p, "periodic") && filter.test(p)));
    }

    /** Series with a volume free of charge (the campaign), by sales. */
    private List<JsonObject> campaign(Predicate<JsonObject> filter) {
        return byRanking(products(p -> filter.test(p) && !volumes(x -> str(p, "id").equals(str(x, "product")) && num(x, "price") == 0).isEmpty()));
    }

    /** Serials by sales. */
    private List<JsonObject> periodicRanking(Predicate<JsonObject> filter) {
        return byRanking(products(p -> flag(p, "periodic") && filter.test(p)));
    }

    /** Serials by their latest episode, newest first. */
    private List<JsonObject> periodicRecent(Predicate<JsonObject> filter) {
        List<JsonObject> serials = products(p -> flag(p, "periodic") && filter.test(p));
        serials.sort(Comparator.comparingInt(p -> num(books(str(p, "id")).get(books(str(p, "id")).size() - 1), "age")));
        return serials;
    }

    /** Serials by their first episode, newest first. */
    private List<JsonObject> periodicNew(Predicate<JsonObject> filter) {
        List<JsonObject> serials = products(p -> flag(p, "periodic") && filter.test(p));
        serials.sort(Comparator.comparingInt(p -> num(books(str(p, "id")).get(0), "age")));
        return serials;
    }

    /** What the member looked at, latest first: volumes, episodes, serials. */
    private List<JsonObject> visited(JsonObject m, Predicate<JsonObject> filter) {
        List<JsonObject> visited = new ArrayList<>();
        JsonArray visits = list(m, "visits");
        for (int i = visits.size() - 1; i >= 0; i--) {
            String id = visits.get(i).getAsString();
            JsonObject entry = book(id) != null ? book(id) : product(id);
            if (entry != null && filter.test(entry)) {
                visited.add(entry);
            }
        }
        return visited;
    }

    private JsonObject productOf(JsonObject entry) {
        return entry.has("product") ? product(str(entry, "product")) : entry;
    }

    /** Series in the genres that the member bought or read, not bought yet, by sales; else all by sales. */
    private List<JsonObject> recommended(JsonObject m, boolean periodic) {
        List<String> genres = new ArrayList<>();
        for (JsonElement p : list(m, "purchases")) {
            genres.add(str(product(str(book(str(p, "book")), "product")), "genre"));
        }
        for (JsonObject entry : visited(m, x -> true)) {
            genres.add(str(productOf(entry), "genre"));
        }
        List<JsonObject> liked = byRanking(products(p -> flag(p, "periodic") == periodic && genres.contains(str(p, "genre")) && !owns(m, p)));
        return liked.isEmpty() ? byRanking(products(p -> flag(p, "periodic") == periodic)) : liked;
    }

    private boolean owns(JsonObject m, JsonObject product) {
        for (JsonObject book : books(str(product, "id"))) {
            if (!bought(m, str(book, "id"))) {
                return false;
            }
        }
        return true;
    }

    /** New volumes (this month) of series that the member bought or wished for. */
    private List<JsonObject> personalRecent(JsonObject m) {
        return byRelease(volumes(x -> num(x, "age") <= 30 && (contains(list(m, "wish_list"), str(x, "product"))
                || !owns(m, product(str(x, "product"))) && boughtAny(m, str(x, "product")))));
    }

    private boolean boughtAny(JsonObject m, String productId) {
        for (JsonObject book : books(productId)) {
            if (bought(m, str(book, "id"))) {
                return true;
            }
        }
        return false;
    }

    /** Series like the given one: the same genre, another series of the same kind. */
    private List<JsonObject> like(JsonObject p) {
        return byRanking(products(x -> x != p && flag(x, "periodic") == flag(p, "periodic") && str(p, "genre").equals(str(x, "genre"))));
    }

    /** Lists for what the member read: for a serial (type 1) serials like it, for a volume (type 0) the volumes of series like it. */
    private List<JsonElement> itemRecommendList(JsonObject m) {
        List<JsonElement> lists = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (JsonObject entry : visited(m, x -> true)) {
            JsonObject p = productOf(entry);
            boolean periodic = flag(p, "periodic");
            List<JsonObject> like = like(p);
            if (!periodic) {
                List<JsonObject> volumes = new ArrayList<>();
                for (JsonObject series : like) {
                    volumes.addAll(books(str(series, "id")));
                }
                like = volumes;
            }
            if (!seen.contains(str(p, "id")) && !like.isEmpty() && lists.size() < 3) {
                seen.add(str(p, "id"));
                lists.add(o("type", periodic ? 1 : 0, "item", periodic ? productJson(p, m) : bookJson(entry, m), "list", dtos(like, m)));
            }
        }
        return lists;
    }

    /** A list answer that fills every key that the app's list responses read. */
    private JsonObject listed(Req r, List<JsonObject> entries) {
        return res(page(r, 20, dtos(entries, r.member), "items", "products", "books"));
    }

    private static Predicate<JsonObject> genre(Req r) {
        String genre = r.s("genre_id");
        return p -> genre == null || genre.equals(str(p, "genre"));
    }

    private JsonObject weekDays(Req r) {
        Calendar day = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+9"));
        int today = day.get(Calendar.DAY_OF_WEEK);
        List<JsonElement> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            int weekDay = day.get(Calendar.DAY_OF_WEEK);
            List<JsonObject> serials = products(p -> flag(p, "periodic") && num(p, "weekday") == weekDay && gender(r, "gender").test(p));
            days.add(o("week_day_type", weekDay, "week_date", String.format(Locale.US, "%tY.%<tm.%<td", day),
                    "description", serials.isEmpty() ? null : str(serials.get(0), "caption"), "items", dtos(serials, r.member)));
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return o("today_week_day_type", today, "week_days", days, "gender", r.i("gender", 0));
    }

    private void lists() {
        b.on("api/v2/home/", r -> {
            Predicate<JsonObject> g = gender(r, "gender");
            List<JsonObject> sections = new ArrayList<>();
            sections.add(banners("home_top_banners", "home"));
            sections.add(section("item_recommend_list", one(itemRecommendList(r.member))));
            sections.add(section("book_visit_history", one(dtos(visited(r.member, x -> x.has("product") && !flag(productOf(x), "periodic")), r.member))));
            sections.add(section("personal_recent_list", one(dtos(personalRecent(r.member), r.member))));
            sections.add(section("periodic_recommend", one(dtos(recommended(r.member, true), r.member))));
            sections.add(section("ads", new ArrayList<>()));
            sections.add(section("periodic2_daily_ranking", one(dtos(periodicRanking(g), r.member))));
            sections.add(section("recommend_list", one(dtos(recommended(r.member, false), r.member))));
            sections.add(section("book_weekly_ranking", one(dtos(bookRanking(g), r.member))));
            sections.add(section("ads", new ArrayList<>()));
            sections.add(section("campaign_ranking", one(dtos(campaign(g), r.member))));
            sections.add(section("tags", tagComponents(r, "home", g)));
            return res(o("sections", sections));
        });
        b.on("api/home/item_recommend_list", r -> res(o("item_recommend_list", itemRecommendList(r.member))));
        b.on("api/v2/store/", r -> {
            Predicate<JsonObject> g = gender(r, "category_gender");
            List<JsonElement> genres = new ArrayList<>();
            for (JsonElement genre : b.db.getAsJsonArray("genres")) {
                genres.add(o("id", str(genre, "id"), "name", str(genre, "name")));
            }
            List<JsonObject> sections = new ArrayList<>();
            sections.add(banners("store_top_banners", "store"));
            sections.add(section("book_recent_list", one(dtos(byRelease(volumes(x -> g.test(product(str(x, "product"))))), r.member))));
            sections.add(section("book_ranking", one(dtos(bookRanking(g), r.member))));
            sections.add(section("campaign_book_recent_list", one(dtos(byRelease(volumes(x -> num(x, "price") == 0)), r.member))));
            sections.add(section("genre_list", one(genres)));
            sections.add(section("tags", tagComponents(r, "store", g)));
            return res(o("sections", sections));
        });
        b.on("api/v2/periodic2/", r -> {
            Predicate<JsonObject> g = gender(r, "gender");
            JsonObject today = weekDays(r).getAsJsonArray("week_days").get(0).getAsJsonObject();
            List<JsonObject> sections = new ArrayList<>();
            sections.add(banners("periodic_top_banners", "periodic"));
            sections.add(section("today_updates", java.util.Collections.singletonList(today)));
            sections.add(section("ads", new ArrayList<>()));
            sections.add(section("periodic_visit_history", one(dtos(visited(r.member, x -> flag(productOf(x), "periodic") && !x.has("product")), r.member))));
            sections.add(section("periodic_new_titles", one(dtos(periodicNew(g), r.member))));
            sections.add(section("periodic_ranking", one(dtos(periodicRanking(g), r.member))));
            sections.add(section("ads", new ArrayList<>()));
            sections.add(section("tags", tagComponents(r, "periodic", g)));
            return res(o("sections", sections));
        });
        b.on("api/periodic2/weekly_list", r -> res(weekDays(r)));
        b.on("api/periodic2/top", r -> res(weekDays(r)));
        b.on("api/v2/periodic2/recent_list", r -> listed(r, periodicRecent(gender(r, "gender"))));
        b.on("api/periodic2/visit_history", r -> listed(r, visited(r.member, x -> !x.has("product") && flag(x, "periodic"))));
        b.on("api/periodic2/daily_ranking", r -> listed(r, periodicRanking(genre(r))));
        b.on("api/ranking/free_weekly_ranking", r -> res(page(r, 20, dtos(campaign(p -> true), r.member), "frees")));
        b.on("api/book/recent_list", r -> listed(r, byRelease(volumes(x -> true))));
        b.on("api/book/light_novel_recent_list", r -> listed(r, byRelease(volumes(x -> flag(product(str(x, "product")), "novel")))));
        b.on("api/v2/book/recent_list", r -> listed(r, byRelease(volumes(x -> genre(r).test(product(str(x, "product")))))));
        b.on("api/book/visit_history", r -> listed(r, visited(r.member, x -> x.has("product") && !flag(productOf(x), "periodic"))));
        b.on("api/v2/book/personal_recent_list", r -> listed(r, personalRecent(r.member)));
        b.on("api/v2/ranking/book_weekly_ranking", r -> listed(r, bookRanking(genre(r))));
        b.on("api/product/campaign/list", r -> {
            List<JsonObject> free = campaign(genre(r));
            if (r.i("sort_type", 0) == 1) {
                free.sort(Comparator.comparingInt(p -> num(byRelease(books(str(p, "id"))).get(0), "age")));
            }
            return listed(r, free);
        });
        b.on("api/book/campaign_ranking", r -> listed(r, campaign(gender(r, "gender"))));
        b.on("api/recommend/product/free/list", r -> listed(r, campaign(p -> true)));
        b.on("api/recommend/book/list", r -> listed(r, recommended(r.member, false)));
        b.on("api/recommend/periodic2/list", r -> listed(r, recommended(r.member, true)));
        b.on("api/recommend/book/list_by_product", r -> likeList(r, true));
        b.on("api/recommend/periodic2/list_by_product", r -> likeList(r, false));
        b.on("api/tag_item/list", r -> {
            if (r.s("indies_top") != null) {
                return res(page(r, 20, taggedIndies(r), "products"));
            }
            return withTag(r, listed(r, tagged(r.need("tag_id"), p -> true)));
        });
        b.on("api/tag_item/book_list", r -> withTag(r, listed(r, volumes(x -> tagged(r.need("tag_id"), p -> true).contains(product(str(x, "product")))))));
        b.on("api/tag_item/product_list", r -> withTag(r, listed(r, tagged(r.need("tag_id"), p -> !flag(p, "periodic")))));
        b.on("api/tag_item/periodic_product_list", r -> withTag(r, listed(r, tagged(r.need("tag_id"), p -> flag(p, "periodic")))));
        b.on("api/tag_item/indies_product_list", r -> withTag(r, res(page(r, 20,
                taggedIndies(r), "items", "products"))));
        b.on("api/recommend/end_guide", r -> {
            JsonObject read = knownBook(r.need("item_id"));
            JsonObject next = null;
            for (JsonObject volume : books(str(read, "product"))) {
                if (next == null && num(volume, "volume") > num(read, "volume") && !bought(r.member, str(volume, "id"))) {
                    next = volume;
                }
            }
            List<JsonObject> like = like(product(str(read, "product")));
            JsonObject item = next != null ? dto(next, r.member) : like.isEmpty() ? null : dto(like.get(0), r.member);
            if (item != null) {
                item.add("item", item.deepCopy());
            }
            return res(item);
        });
    }

    /** Series like the given one (api/recommend/.../list_by_product; the book list: their volumes), with that series. */
    private Object likeList(Req r, boolean volumes) {
        JsonObject p = knownProduct(r.need("id"));
        List<JsonObject> like = like(p);
        JsonObject result = listed(r, volumes ? volumes(x -> like.contains(product(str(x, "product")))) : like).getAsJsonObject("result");
        result.add("product", productJson(p, r.member));
        return res(result);
    }

    // ---- buying volumes with coins, the purchase history, download links ----

    /** The member's coins, bonus coins void once their limit has passed. */
    private JsonObject coin(JsonObject m) {
        String limit = str(m, "bonus_coin_limit");
        if (limit != null && limit.compareTo(date(now()).substring(0, 10)) < 0) {
            m.addProperty("bonus_coin", 0);
            m.remove("bonus_coin_limit");
        }
        int paid = num(m, "paid_coin");
        int bonus = num(m, "bonus_coin");
        return o("paid_coin", String.valueOf(paid), "bonus_coin", String.valueOf(bonus), "total_coin", String.valueOf(paid + bonus),
                "bonus_coin_limit", limit == null ? null : str(m, "bonus_coin_limit"));
    }

    /** Spends coins, bonus coins first, then paid ones; false when the balance is short. */
    boolean spend(JsonObject m, int price, String title) {
        coin(m);
        int bonus = num(m, "bonus_coin");
        int paid = num(m, "paid_coin");
        if (bonus + paid < price) {
            return false;
        }
        int fromBonus = Math.min(bonus, price);
        m.addProperty("bonus_coin", bonus - fromBonus);
        m.addProperty("paid_coin", paid - (price - fromBonus));
        if (price > 0) {
            log(m, "use", price, title);
        }
        return true;
    }

    /** Gives bonus coins, which stay valid for 180 days. */
    private void bonus(JsonObject m, int coins, String title) {
        if (coins > 0) {
            m.addProperty("bonus_coin", num(m, "bonus_coin") + coins);
            m.addProperty("bonus_coin_limit", date(now() + 180L * 86400).substring(0, 10));
            log(m, "bonus", coins, title);
        }
    }

    private static void log(JsonObject m, String kind, int amount, String title) {
        list(m, "coin_log").add(o("kind", kind, "amount", amount, "title", title, "on", now()));
    }

    private boolean serviced(JsonObject m) {
        return contains(service().getAsJsonArray("regions"), region(m)[0]);
    }

    private static JsonObject failed(String code, String message) {
        JsonObject error = error(code, message);
        return o("result", o("error", error), "error", error);
    }

    private static JsonObject buyHistory(JsonObject book, JsonObject p, JsonObject purchase) {
        boolean periodic = flag(p, "periodic");
        return o("book_id", str(book, "id"), "book_unique_id", str(book, "id"), "product_id", str(p, "id"), "product_name", str(p, "name"),
                "name", periodic ? str(book, "name") : str(p, "name") + " " + num(book, "volume"),
                "book_name", periodic ? str(book, "name") : str(p, "name") + " " + num(book, "volume"), "type", periodic ? 1 : 0,
                "episode_volume", periodic ? num(book, "volume") : null, "selling_price", num(purchase, "price"),
                "regular_price", num(book, "price"), "buy_date", num(purchase, "on"),
                "download_limit", purchase.has("term") ? date(num(purchase, "term")) : null,
                "payed_fixed_term", periodic && num(p, "expiration_days") > 0 ? num(purchase, "on") + num(p, "expiration_days") * 86400L : null);
    }

    private void purchase() {
        b.on("api/v2/buy/commit/post", r -> {
            String id = r.need("book_id");
            JsonObject book = book(id);
            if (book == null || flag(product(str(book, "product")), "periodic")) {
                return failed(NOT_DISTRIBUTED, "not for sale");
            }
            if (!serviced(r.member)) {
                return failed(NO_SERVICE_REGION, "not serviced in this region");
            }
            if (bought(r.member, id)) {
                return failed(ALREADY_PURCHASED, "already purchased");
            }
            int price = num(book, "price");
            if (r.i("selling_price_" + id, -1) != price) {
                return failed(NO_LONGER_AVAILABLE, "the price has changed");
            }
            JsonObject p = product(str(book, "product"));
            boolean first = list(r.member, "purchases").size() == 0;
            boolean firstOfSeries = !boughtAny(r.member, str(p, "id"));
            String title = str(p, "name") + " " + num(book, "volume");
            if (!spend(r.member, price, title)) {
                return failed(NOT_ENOUGH_COIN, "not enough coins");
            }
            list(r.member, "purchases").add(o("book", id, "price", price, "on", now()));
            bonus(r.member, num(book, "bonus"), title);
            return res(o("first_purchase", first, "first_purchased_book", firstOfSeries, "mission_stickers", new JsonArray(),
                    "custom_genres", java.util.Collections.singletonList(o("id", str(p, "genre")))));
        });
        b.on("api/v2/buy/reserve/post", r -> {
            String id = r.need("book_id");
            if (!b.books.readable(r.member, id)) {
                return termPassed(r.member, id) ? failed(TERM_PASSED, "the rental's term has passed") : failed(NOT_PURCHASED, "this book is not bought");
            }
            JsonObject p = product(str(book(id.replace("-sample", "")), "product"));
            return res(o("dl_link", b.books.link(r.member, id, 0), "license_key", Books.license(r.member, id), "viewer_drm_type", 1,
                    "enable_change_way_of_read", !flag(p, "novel")));
        });
        b.on("api/buy/history/list", r -> {
            List<JsonObject> purchases = new ArrayList<>();
            for (JsonElement e : list(r.member, "purchases")) {
                JsonObject p = product(str(book(str(e, "book")), "product"));
                String word = r.s("word");
                if (word == null || matches(p, word, true, true)) {
                    purchases.add(e.getAsJsonObject());
                }
            }
            purchases.sort(r.i("sort", 0) == 1 ? Comparator.comparing(x -> str(product(str(book(str(x, "book")), "product")), "reading"))
                    : Comparator.comparingInt((JsonObject x) -> num(x, "on")).reversed());
            List<JsonElement> history = new ArrayList<>();
            for (JsonObject e : purchases) {
                JsonObject book = book(str(e, "book"));
                history.add(buyHistory(book, product(str(book, "product")), e));
            }
            return res(page(r, 20, history, "history"));
        });
        b.on("api/buy/history/list2", r -> {
            int since = r.i("last_buy_epoch", 0);
            List<JsonElement> history = new ArrayList<>();
            for (JsonElement e : list(r.member, "purchases")) {
                if (num(e, "on") > since) {
                    JsonObject book = book(str(e, "book"));
                    history.add(0, o("buy_epoch", num(e, "on"), "regular_price", num(book, "price"), "selling_price", num(e, "price"),
                            "item", bookJson(book, r.member)));
                }
            }
            JsonObject result = page(r, 20, history, "history");
            result.addProperty("refresh_required", false);
            result.addProperty("purchased_count", list(r.member, "purchases").size());
            return res(result);
        });
    }

    // ---- free serials: episodes, waiting, unlocking ----

    JsonObject periodicState(JsonObject m, String productId) {
        JsonObject all = m == null ? new JsonObject() : m.has("periodic") ? m.getAsJsonObject("periodic") : o();
        if (m != null) {
            m.add("periodic", all);
        }
        if (!all.has(productId)) {
            all.add(productId, o("wait_until", 0, "unlocked", o(), "videos", 0, "shared", new JsonArray()));
        }
        return all.getAsJsonObject(productId);
    }

    /**
     * Whether the member may read the episode: a free one, or one unlocked by waiting or coins
     * (unlocked: episode id to when) within the serial's expiration_days.
     */
    boolean unlocked(JsonObject m, JsonObject book) {
        if (num(book, "price") == 0 && !flag(book, "wait")) {
            return true;
        }
        long end = unlockEnd(m, book);
        return periodicState(m, str(book, "product")).getAsJsonObject("unlocked").has(str(book, "id")) && (end == 0 || end > now());
    }

    /** When the member's unlock of the episode ends (epoch seconds); 0 when there is none or it has no end. */
    private long unlockEnd(JsonObject m, JsonObject book) {
        JsonElement on = periodicState(m, str(book, "product")).getAsJsonObject("unlocked").get(str(book, "id"));
        int days = num(product(str(book, "product")), "expiration_days");
        return on == null || days == 0 ? 0 : on.getAsLong() + days * 86400L;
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

    /** The pages of an episode: images for a comic, one HTML page each for a novel. */
    private JsonObject content(JsonObject m, JsonObject book, JsonObject series) {
        boolean novel = flag(series, "novel");
        List<JsonElement> images = new ArrayList<>();
        List<JsonElement> indexes = new ArrayList<>();
        List<JsonElement> htmls = new ArrayList<>();
        for (int i = 1; i <= num(book, "pages"); i++) {
            images.add(o("url", b.books.link(m, str(book, "id"), i), "width", 600, "height", 850, "size", 0));
            indexes.add(json(i - 1));
            htmls.add(o("html", "<html><body><h1>" + str(book, "name") + " - " + i + "</h1><p>"
                    + str(series, "explanation") + "</p></body></html>"));
        }
        return novel ? o("novel", o("htmls", htmls)) : o("image_data", o("image_count", images.size(), "index_list", indexes, "images", images));
    }

    private JsonObject episode(Req r) {
        JsonObject book = book(r.need("book_id"));
        if (book == null || !flag(product(str(book, "product")), "periodic")) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such episode"));
        }
        return book;
    }

    /** Shortens the member's wait for a serial's next free episode. */
    private void shorten(JsonObject state, int hours) {
        state.addProperty("wait_until", Math.max(0, num(state, "wait_until") - hours * 3600L));
    }

    private void periodic() {
        b.on("api/v2/periodic2/reserve", r -> {
            JsonObject book = episode(r);
            JsonObject p = product(str(book, "product"));
            JsonObject state = periodicState(r.member, str(p, "id"));
            if (!unlocked(r.member, book)) {
                if (!flag(book, "wait") || num(state, "wait_until") > now()) {
                    JsonObject error = error(READING_AHEAD_RESTRICTED, "wait for the next free episode, or unlock it with coins");
                    return o("result", o("error_code", Integer.parseInt(READING_AHEAD_RESTRICTED), "error", error), "error", error);
                }
                state.getAsJsonObject("unlocked").addProperty(str(book, "id"), now());
                state.addProperty("wait_until", now() + num(p, "waiting_hours") * 3600L);
                state.addProperty("videos", 0);
            }
            visit(r.member, str(book, "id"));
            JsonObject result = content(r.member, book, p);
            result.addProperty("dl_link", b.books.link(r.member, str(book, "id"), 0));
            result.addProperty("license_key", Books.license(r.member, str(book, "id")));
            result.addProperty("viewer_drm_type", 1);
            result.addProperty("enable_ads", false);
            result.addProperty("enable_change_way_of_read", !flag(p, "novel"));
            result.addProperty("has_video", false);
            result.add("mission_stickers", new JsonArray());
            return res(result);
        });
        b.on("api/v2/periodic2/commit", r -> {
            JsonObject book = episode(r);
            if (unlocked(r.member, book)) {
                return res(o("error_code", ALREADY_PURCHASED));
            }
            if (r.i("selling_price", -1) != num(book, "price")) {
                return res(o("error_code", NO_LONGER_AVAILABLE));
            }
            boolean first = list(r.member, "pay_history").size() == 0;
            if (!spend(r.member, num(book, "price"), str(product(str(book, "product")), "name") + " " + str(book, "name"))) {
                return res(o("error_code", NOT_ENOUGH_COIN));
            }
            periodicState(r.member, str(book, "product")).getAsJsonObject("unlocked").addProperty(str(book, "id"), now());
            list(r.member, "pay_history").add(o("book", str(book, "id"), "price", num(book, "price"), "on", now()));
            return res(o("first_purchase", list(r.member, "purchases").size() == 0 && first, "first_purchased_periodic", first));
        });
        b.on("api/periodic2/episode_list", r -> {
            JsonObject p = knownProduct(r.need("product_id"));
            List<JsonObject> episodes = books(str(p, "id"));
            if (r.i("sort_type", 0) == 1) {
                java.util.Collections.reverse(episodes);
            }
            List<JsonElement> books = new ArrayList<>();
            for (JsonObject episode : episodes) {
                books.add(bookJson(episode, r.member));
            }
            JsonObject result = page(r, 20, books, "books");
            result.add("product", productJson(p, r.member));
            result.addProperty("distribution_region", true);
            result.addProperty("is_unsupported_version", false);
            return res(result);
        });
        b.on("api/periodic2/pay_history", r -> {
            List<JsonElement> history = new ArrayList<>();
            for (JsonElement e : list(r.member, "pay_history")) {
                JsonObject book = book(str(e, "book"));
                history.add(0, buyHistory(book, product(str(book, "product")), e.getAsJsonObject()));
            }
            return res(page(r, 20, history, "history"));
        });
        b.on("api/time_shortening/friend_share/list", r -> {
            JsonArray shared = periodicState(r.member, knownProduct(r.need("product_id")).get("id").getAsString()).getAsJsonArray("shared");
            List<JsonElement> friends = new ArrayList<>();
            for (JsonElement mid : list(lineUser(str(r.member, "mid")), "friends")) {
                JsonObject profile = lineProfile(lineUser(mid.getAsString()));
                friends.add(o("mid", str(profile, "mid"), "displayName", str(profile, "displayName"), "display_name", str(profile, "displayName"),
                        "pictureUrl", str(profile, "pictureUrl"), "picture_url", str(profile, "pictureUrl"), "didShare", shared.contains(mid)));
            }
            return res(page(r, 20, friends, "friends"));
        });
        b.on("api/time_shortening/friend_share/send", r -> {
            JsonObject state = periodicState(r.member, knownProduct(r.need("product_id")).get("id").getAsString());
            String friend = r.need("friend_mid");
            if (!contains(list(lineUser(str(r.member, "mid")), "friends"), friend)) {
                throw new Refusal(400, o("status", o("code", "400", "message", "not a friend"), "error", error("400", "not a friend")));
            }
            if (state.getAsJsonArray("shared").size() >= num(service(), "friend_share_max") || contains(state.getAsJsonArray("shared"), friend)) {
                throw new Refusal(400, o("status", o("code", "400", "message", "share limit"), "error", error(SHARE_LIMIT, "share limit")));
            }
            state.getAsJsonArray("shared").add(friend);
            shorten(state, num(service(), "friend_share_hours"));
            return res(o("end_of_waiting_time", num(state, "wait_until")));
        });
        b.on("api/video_reward/complete", r -> {
            JsonObject state = periodicState(r.member, knownProduct(r.need("product_id")).get("id").getAsString());
            if (num(state, "videos") >= num(service(), "video_reward_max")) {
                throw new Refusal(400, o("status", o("code", "400", "message", "video limit"), "error", error("400", "video limit")));
            }
            state.addProperty("videos", num(state, "videos") + 1);
            shorten(state, num(service(), "video_reward_hours"));
            return res(o("end_of_waiting_time", num(state, "wait_until")));
        });
    }

    // ---- indies: self-published serials, free to read ----

    JsonObject indiesBook(String id) {
        return b.find("indies_books", id);
    }

    private List<JsonObject> indiesBooks(String productId) {
        List<JsonObject> books = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("indies_books")) {
            if (productId.equals(str(e, "product"))) {
                books.add(e.getAsJsonObject());
            }
        }
        books.sort(Comparator.comparingInt(x -> num(x, "volume")));
        return books;
    }

    private JsonObject indiesProductJson(JsonObject p, JsonObject m) {
        String id = str(p, "id");
        List<JsonObject> books = indiesBooks(id);
        int likes = 0;
        int comments = 0;
        boolean hasNew = false;
        for (JsonObject book : books) {
            likes += likes(str(book, "id"));
            comments += count("comments", "book", str(book, "id"));
            hasNew |= isNew(book);
        }
        return o("id", id, "type", 5, "name", str(p, "name"), "author_id", str(p, "author"), "author_name", name("authors", str(p, "author")),
                "genre_id", str(p, "genre"), "genre_name", name("genres", str(p, "genre")), "explanation", str(p, "explanation"),
                "thumbnail", image(id, 240, 340), "product_image", image(id + "-wide", 640, 360), "product_image_w", image(id + "-wide", 1280, 720),
                "square_thumbnail", image(id + "-square", 200, 200), "background_color", str(p, "color"),
                "iine_count", likes, "comment_count", comments, "last_volume", books.isEmpty() ? 0 : num(books.get(books.size() - 1), "volume"),
                "distribution_count", books.size(), "distribution_status", 1, "has_new_episode", hasNew,
                "book_id_one_volume", books.isEmpty() ? null : str(books.get(0), "id"),
                "is_subscription", m != null && contains(list(m, "subscriptions"), id),
                "release_date", books.isEmpty() ? null : date(released(books.get(0))), "conclusion", false, "is_completed", false);
    }

    private JsonObject indiesBookJson(JsonObject book, JsonObject m, boolean neighbours) {
        String id = str(book, "id");
        JsonObject p = b.find("indies_products", str(book, "product"));
        JsonObject json = o("id", id, "type", 4, "name", str(book, "name"), "product_id", str(p, "id"), "product_name", str(p, "name"),
                "volume", num(book, "volume"), "author_id", str(p, "author"), "author_name", name("authors", str(p, "author")),
                "author_profile_image", image("author-" + str(p, "author"), 96, 96), "explanation", str(p, "explanation"),
                "thumbnail", image(id, 240, 340), "square_thumbnail", image(id + "-square", 200, 200),
                "iine_count", likes(id), "is_iine", m != null && contains(list(m, "likes"), id),
                "comment_count", count("comments", "book", id), "is_comment", m != null && commented(m, id),
                "is_new", isNew(book), "is_read", m != null && contains(list(m, "visits"), id), "distribution_region", true,
                "distribution_status", 1, "way_of_read", 1, "start_point", 0, "conclusion", false,
                "is_user_report", m != null && reported(m, id));
        if (neighbours) {
            List<JsonObject> books = indiesBooks(str(p, "id"));
            int index = books.indexOf(book);
            json.add("next_book", index + 1 < books.size() ? indiesBookJson(books.get(index + 1), m, false) : null);
            json.add("prev_book", index > 0 ? indiesBookJson(books.get(index - 1), m, false) : null);
        }
        return json;
    }

    private boolean reported(JsonObject m, String bookId) {
        for (JsonElement report : list(b.db, "reports")) {
            if (bookId.equals(str(report, "book")) && num(report, "member") == num(m, "id")) {
                return true;
            }
        }
        return false;
    }

    /** Indies series (IndiesProduct) that pass the filter, by sales. */
    List<JsonElement> indiesProducts(JsonObject m, Predicate<JsonObject> filter) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray("indies_products")) {
            if (filter.test(e.getAsJsonObject())) {
                products.add(e.getAsJsonObject());
            }
        }
        products.sort(Comparator.comparingInt((JsonObject x) -> num(x, "sales") + likes(str(x, "id"))).reversed());
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject p : products) {
            out.add(indiesProductJson(p, m));
        }
        return out;
    }

    private JsonObject knownIndiesBook(String id) {
        JsonObject book = indiesBook(id);
        if (book == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such episode: " + id));
        }
        return book;
    }

    private void indies() {
        b.on("api/indies/", r -> {
            List<JsonElement> all = indiesProducts(r.member, x -> true);
            List<JsonElement> genres = new ArrayList<>();
            for (JsonElement genre : b.db.getAsJsonArray("genres")) {
                genres.add(o("id", str(genre, "id"), "name", str(genre, "name")));
            }
            return res(o("banners", new JsonArray(), "ranking", o("caption", "Weekly ranking", "items", all), "tags", new JsonArray(),
                    "heatingup_ranking", all, "update_list", all, "recent_list", all, "genre_list", genres));
        });
        b.on("api/indies/product/recent_list", r -> res(page(r, 20, indiesProducts(r.member, x -> true), "products")));
        b.on("api/indies/product/update_list", r -> res(page(r, 20, indiesProducts(r.member, x -> true), "products")));
        b.on("api/indies/product/weekly_ranking", r -> res(page(r, 20, indiesProducts(r.member, x -> true), "products")));
        b.on("api/indies/product/heatingup_ranking", r -> res(page(r, 20, indiesProducts(r.member, x -> true), "products")));
        b.on("api/indies/product/genre_ranking", r -> res(page(r, 20, indiesProducts(r.member, x -> genre(r).test(x)), "products")));
        b.on("api/indies/product/detail", r -> {
            JsonObject p = b.find("indies_products", r.need("id"));
            if (p == null) {
                throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such series"));
            }
            List<JsonElement> books = new ArrayList<>();
            List<JsonElement> volumes = new ArrayList<>();
            Integer lastRead = null;
            for (JsonObject book : indiesBooks(str(p, "id"))) {
                books.add(indiesBookJson(book, r.member, false));
                volumes.add(json(num(book, "volume")));
                if (contains(list(r.member, "visits"), str(book, "id"))) {
                    lastRead = num(book, "volume");
                }
            }
            return res(o("distribution_region", true, "product", indiesProductJson(p, r.member), "books", books, "book_has_next", false,
                    "max_episode_volume", volumes.size(), "indies_event_tags", new JsonArray(), "last_read_volume", lastRead,
                    "all_active_book_volumes", volumes));
        });
        b.on("api/indies/book/product_list", r -> {
            List<JsonElement> books = new ArrayList<>();
            for (JsonObject book : indiesBooks(r.need("product_id"))) {
                books.add(indiesBookJson(book, r.member, false));
            }
            if (r.i("sort_type", 0) == 1) {
                java.util.Collections.reverse(books);
            }
            return res(page(r, 20, books, "books"));
        });
        b.on("api/indies/book/detail", r -> res(o("book", indiesBookJson(knownIndiesBook(r.need("id")), r.member, true))));
        b.on("api/v2/indies/reserve", r -> {
            JsonObject book = knownIndiesBook(r.need("book_id"));
            visit(r.member, str(book, "id"));
            JsonObject result = content(r.member, book, b.find("indies_products", str(book, "product")));
            result.addProperty("enable_ads", false);
            return res(result);
        });
        b.on("api/indies/search_product/author_list", r -> {
            JsonObject author = knownAuthor(r.need("author_id"));
            JsonObject result = page(r, 20, indiesProducts(r.member, x -> str(author, "id").equals(str(x, "author"))), "products");
            result.add("author", authorJson(author));
            return res(result);
        });
        b.on("api/indies/user_report/create", r -> {
            JsonObject book = knownIndiesBook(r.need("book_id"));
            if (reported(r.member, str(book, "id"))) {
                return o("code", 400, "error_code", 1, "message", "already reported");
            }
            list(b.db, "reports").add(o("book", str(book, "id"), "member", num(r.member, "id"), "reason", r.i("report_reason", 0),
                    "body", r.s("body"), "on", now()));
            return o("code", 200, "message", "OK");
        });
    }

    // ---- comments, reviews, likes, reports, sharing, wish list, subscriptions ----

    private JsonObject post(String table, String id) {
        for (JsonElement e : b.db.getAsJsonArray(table)) {
            if (id != null && id.equals(str(e, "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member's own comment (the first) or review on a book (or series), or null. */
    private JsonObject own(String table, JsonObject m, String field, String id) {
        for (JsonElement e : b.db.getAsJsonArray(table)) {
            if (id.equals(str(e, field)) && num(e, "member") == num(m, "id")) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject commentJson(JsonObject c, JsonObject m) {
        JsonObject author = null;
        for (JsonElement e : b.db.getAsJsonArray("members")) {
            if (num(e, "id") == num(c, "member")) {
                author = e.getAsJsonObject();
            }
        }
        JsonArray likes = list(c, "likes");
        return o("id", num(c, "id"), "nickname", str(c, "nickname"), "body", str(c, "body"), "created_on", num(c, "on"),
                "is_myself_post", num(c, "member") == num(m, "id"), "iine_count", likes.size(), "fin_of_iine", likes.contains(json(num(m, "id"))),
                "thumbnail", author == null ? null : str(author, "thumbnail"),
                "valuation", c.has("valuation") ? String.valueOf(num(c, "valuation")) : null,
                "fin_of_purchase", author != null && c.has("book") && bought(author, str(c, "book")));
    }

    /** Comments (or reviews) on a book: by date (sort 0) or by likes (sort 1), the most liked first as best. */
    private List<JsonObject> posts(String table, String field, String id, int sort) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : b.db.getAsJsonArray(table)) {
            if (id.equals(str(e, field))) {
                posts.add(e.getAsJsonObject());
            }
        }
        posts.sort(sort == 1 ? Comparator.comparingInt((JsonObject x) -> list(x, "likes").size()).reversed()
                : Comparator.comparingInt((JsonObject x) -> num(x, "on")).reversed());
        return posts;
    }

    private int best(List<JsonObject> posts) {
        JsonObject best = null;
        for (JsonObject post : posts) {
            if (list(post, "likes").size() > 0 && (best == null || list(post, "likes").size() > list(best, "likes").size())) {
                best = post;
            }
        }
        return best == null ? 0 : num(best, "id");
    }

    private JsonObject commentList(Req r) {
        List<JsonObject> comments = posts("comments", "book", r.need("book_id"), r.i("sort_type", 0));
        List<JsonElement> json = new ArrayList<>();
        for (JsonObject c : comments) {
            json.add(commentJson(c, r.member));
        }
        JsonObject result = page(r, 20, json, "comments");
        result.addProperty("comment_count", comments.size());
        result.addProperty("best_id", best(comments));
        return res(result);
    }

    private JsonObject writeComment(Req r, boolean indies) {
        String bookId = r.need("book_id");
        if (indies ? indiesBook(bookId) == null : book(bookId) == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such book"));
        }
        if (flag(r.member, "post_denied")) {
            throw new Refusal(403, Backend.status("403", 403, "posting is denied"));
        }
        JsonObject c = o("id", nextId("comments"), "book", bookId, "member", num(r.member, "id"), "likes", new JsonArray());
        b.db.getAsJsonArray("comments").add(c);
        c.addProperty("nickname", r.s("nickname") != null ? r.s("nickname") : str(r.member, "nickname"));
        c.addProperty("body", r.need("body"));
        c.addProperty("on", now());
        return res(o("id", num(c, "id")));
    }

    private int nextId(String table) {
        int id = 0;
        for (JsonElement e : b.db.getAsJsonArray(table)) {
            id = Math.max(id, num(e, "id"));
        }
        return id + 1;
    }

    /** Deletes the member's own post (for a comment, telling whether the member still has one on the book); a post of another member is refused. */
    private JsonObject delete(Req r, String table, JsonObject post) {
        if (post == null || num(post, "member") != num(r.member, "id")) {
            throw new Refusal(403, Backend.status("403", 403, "not your post"));
        }
        b.db.getAsJsonArray(table).remove(post);
        return res(table.equals("comments") ? o("message", "OK", "is_comment", commented(r.member, str(post, "book"))) : o("message", "OK"));
    }

    private JsonObject writeReview(Req r, String field) {
        String id = r.need(field);
        if (field.equals("book_id") ? book(id) == null : product(id) == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such title"));
        }
        int valuation = Integer.parseInt(r.need("valuation"));
        if (valuation < 1 || valuation > 5) {
            throw new Refusal(400, Backend.status("400", 400, "valuation is 1 to 5"));
        }
        String key = field.equals("book_id") ? "book" : "product";
        JsonObject review = own("reviews", r.member, key, id);
        if (review == null) {
            review = o("id", nextId("reviews"), key, id, "member", num(r.member, "id"), "likes", new JsonArray());
            b.db.getAsJsonArray("reviews").add(review);
        }
        review.addProperty("valuation", valuation);
        review.addProperty("nickname", r.s("nickname") != null ? r.s("nickname") : str(r.member, "nickname"));
        review.addProperty("body", r.s("body"));
        review.addProperty("on", now());
        return res(o("id", num(review, "id")));
    }

    /** Likes (or takes back the like of) a comment or review named by one of the request's ids. */
    private JsonObject likePost(Req r, boolean like) {
        String review = r.s("book_review_id");
        JsonObject post = review != null ? post("reviews", review) : post("comments", r.s("book_comment_id") != null
                ? r.s("book_comment_id") : r.need("indies_book_comment_id"));
        if (post == null) {
            throw new Refusal(404, Backend.status("404", 404, "no such post"));
        }
        JsonArray likes = list(post, "likes");
        likes.remove(json(num(r.member, "id")));
        if (like) {
            likes.add(num(r.member, "id"));
        }
        return res(o("iine_count", likes.size()));
    }

    private JsonObject likeBook(Req r, boolean like) {
        String id = r.s("book_id") != null ? r.s("book_id") : r.need("indies_book_id");
        if (book(id) == null && indiesBook(id) == null) {
            return res(o("error_code", Integer.parseInt(NOT_DISTRIBUTED), "message", "no such book"));
        }
        JsonArray likes = list(r.member, "likes");
        likes.remove(json(id));
        if (like) {
            likes.add(id);
        }
        return res(o("error_code", 0, "message", "OK", "iine_count", likes(id)));
    }

    /** Adds (or drops) a series on one of the member's lists (subscriptions, wish list). */
    private JsonObject mark(Req r, String list, boolean on) {
        String id = r.s("product_id") != null ? r.s("product_id") : r.need("indies_product_id");
        if (product(id) == null && b.find("indies_products", id) == null) {
            throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "no such series"));
        }
        JsonArray ids = list(r.member, list);
        ids.remove(json(id));
        if (on) {
            ids.add(id);
        }
        return res(o("message", "OK"));
    }

    /** The member's subscribed serials, and their episodes out this week that the member has not read. */
    private JsonObject subscriptions(Req r, String allKey, String newKey) {
        List<JsonObject> subscribed = new ArrayList<>();
        List<JsonObject> fresh = new ArrayList<>();
        for (JsonElement id : list(r.member, "subscriptions")) {
            JsonObject p = product(id.getAsString());
            if (p != null) {
                subscribed.add(p);
                for (JsonObject episode : books(str(p, "id"))) {
                    if (isNew(episode) && !contains(list(r.member, "visits"), str(episode, "id"))) {
                        fresh.add(episode);
                    }
                }
            }
        }
        JsonObject result = page(r, 20, dtos(subscribed, r.member), allKey);
        result.add(newKey, json(dtos(fresh, r.member)));
        result.addProperty("new_episode_count", fresh.size());
        return res(result);
    }

    /** The item that a share names (book_id, product_id, indies ids), its name and link. */
    private String[] shared(Req r) {
        String[] kinds = {"book_id", "product_id", "indies_product_id", "indies_book_id"};
        for (String kind : kinds) {
            String id = r.s(kind);
            JsonObject item = id == null ? null : kind.equals("book_id") ? book(id) : kind.equals("product_id") ? product(id)
                    : kind.equals("indies_book_id") ? indiesBook(id) : b.find("indies_products", id);
            if (item != null) {
                String name = kind.equals("book_id") && str(item, "name") == null ? str(product(str(item, "product")), "name") + " " + num(item, "volume")
                        : str(item, "name");
                String host = kind.startsWith("book") ? "book" : kind.startsWith("product") ? "product" : "indies";
                return new String[]{id, name, str(service(), "scheme") + "://" + host + "/" + id};
            }
        }
        throw new Refusal(404, Backend.status("404", Integer.parseInt(NOT_DISTRIBUTED), "nothing to share"));
    }

    private JsonObject share(Req r, String to, String target) {
        String[] item = shared(r);
        if ((to.equals("twitter") || to.equals("facebook")) && !list(r.member, "sns").contains(json(to))) {
            return res(o("error_code", "20003", "message", "the " + to + " account is not linked", "is_authenticated", false,
                    "redirect_url", b.tlsUrl() + "auth/" + to + "?key=" + Books.key(r.member, to)));
        }
        list(r.member, "shares").add(o("item", item[0], "to", to, "target", target, "comment", r.s("comment"), "on", now()));
        return res(o("is_share_success", true, "message", "OK", "share_url", item[2]));
    }

    private void social() {
        b.on("api/book_comment/list", this::commentList);
        b.on("api/indies/book_comment/list", this::commentList);
        b.on("api/book_comment/create_or_update", r -> writeComment(r, false));
        b.on("api/indies/book_comment/create_or_update", r -> writeComment(r, true));
        b.on("api/book_comment/delete_by_book_comment_id", r -> delete(r, "comments", post("comments", r.need("book_comment_id"))));
        b.on("api/indies/book_comment/delete_by_indies_book_comment_id",
                r -> delete(r, "comments", post("comments", r.need("indies_book_comment_id"))));
        b.on("api/iine/create_or_update", r -> likeBook(r, true));
        b.on("api/iine/delete", r -> likeBook(r, false));
        b.on("api/iine/review_comment_create", r -> likePost(r, true));
        b.on("api/iine/review_comment_cancel", r -> likePost(r, false));
        b.on("api/book_review/list", r -> {
            List<JsonObject> reviews = posts("reviews", "book", r.need("book_id"), r.i("sort_type", 0));
            List<JsonElement> json = new ArrayList<>();
            List<JsonElement> best = new ArrayList<>();
            int bestId = best(reviews);
            for (JsonObject review : reviews) {
                json.add(commentJson(review, r.member));
                if (num(review, "id") == bestId) {
                    best.add(commentJson(review, r.member));
                }
            }
            JsonObject result = page(r, 20, json, "reviews");
            result.add("best_reviews", json(best));
            result.addProperty("best_id", bestId);
            result.addProperty("review_count", reviews.size());
            return res(result);
        });
        b.on("api/book_review/top_list", r -> {
            List<JsonObject> reviews = posts("reviews", "book", r.need("book_id"), 1);
            return res(o("reviews", dtoPosts(reviews.subList(0, Math.min(3, reviews.size())), r.member), "review_count", reviews.size()));
        });
        b.on("api/book_review/detail", r -> {
            JsonObject review = own("reviews", r.member, "book", r.need("book_id"));
            return res(o("review", review == null ? null : commentJson(review, r.member)));
        });
        b.on("api/product_review/detail", r -> {
            JsonObject review = own("reviews", r.member, "product", r.need("product_id"));
            return res(o("review", review == null ? null : commentJson(review, r.member)));
        });
        b.on("api/book_review/create_or_update", r -> writeReview(r, "book_id"));
        b.on("api/product_review/create_or_update", r -> writeReview(r, "product_id"));
        b.on("api/book_review/delete", r -> delete(r, "reviews", own("reviews", r.member, "book", r.need("book_id"))));
        b.on("api/wish_list2/list", r -> {
            List<JsonObject> wished = new ArrayList<>();
            for (JsonElement id : list(r.member, "wish_list")) {
                if (product(id.getAsString()) != null) {
                    wished.add(0, product(id.getAsString()));
                }
            }
            JsonObject result = page(r, 20, dtos(wished, r.member), "wish_lists");
            result.addProperty("total_count", wished.size());
            return res(result);
        });
        b.on("api/wish_list2/create_or_update", r -> mark(r, "wish_list", true));
        b.on("api/wish_list2/delete", r -> mark(r, "wish_list", false));
        b.on("api/subscription/create_or_update", r -> mark(r, "subscriptions", true));
        b.on("api/subscription/delete", r -> mark(r, "subscriptions", false));
        b.on("api/v2/subscription/subscription_list", r -> subscriptions(r, "subscriptions", "new_episode_list"));
        b.on("api/v2/subscription/new_episode_list", r -> subscriptions(r, "subscriptions", "new_episode_list"));
        b.on("api/subscription/subscription_list", r -> subscriptions(r, "all_lists", "new_episode_lists"));
        b.on("api/subscription/new_episode_list", r -> subscriptions(r, "all_lists", "new_episode_lists"));
        b.on("api/share/line_friend", r -> share(r, "line_friend", r.need("friend_mid")));
        b.on("api/share/line_group", r -> share(r, "line_group", r.need("group_mid")));
        b.on("api/share/line_timeline", r -> share(r, "line_timeline", null));
        b.on("api/share/twitter", r -> share(r, "twitter", null));
        b.on("api/share/facebook", r -> share(r, "facebook", null));
        b.on("api/share/get_sns_share_string", r -> {
            String[] item = shared(r);
            return res(o("message", item[1] + " " + item[2], "explanation", str(service(), "share_explanation"), "share_url", item[2]));
        });
        b.on("api/share/get_line_timeline_share_string", r -> {
            String[] item = shared(r);
            return res(o("message", item[1] + " " + item[2]));
        });
        b.on("api/auth/*", r -> {
            String[] parts = r.path.split("/");
            String sns = parts[2];
            if (parts.length > 3 && parts[3].equals("revoke")) {
                list(r.member, "sns").remove(json(sns));
                return res(o("message", "OK"));
            }
            boolean linked = list(r.member, "sns").contains(json(sns));
            return res(o("auth_status", linked ? 1 : 0, "account_name", linked ? str(r.member, "nickname") : null,
                    "redirect_url", linked ? null : b.tlsUrl() + "auth/" + sns + "?key=" + Books.key(r.member, sns)));
        });
        b.on("auth/*", r -> {
            String sns = r.path.substring("auth/".length());
            for (JsonElement m : b.db.getAsJsonArray("members")) {
                if (Books.key(m.getAsJsonObject(), sns).equals(r.s("key")) && !list(m.getAsJsonObject(), "sns").contains(json(sns))) {
                    list(m.getAsJsonObject(), "sns").add(sns);
                    return new Backend.Blob("text/html; charset=UTF-8", ("<html><body><a href=\"" + b.tlsUrl() + "auth/finish\">"
                            + sns + " linked</a></body></html>").getBytes(StandardCharsets.UTF_8));
                }
            }
            throw new Refusal(403, Backend.status("403", 403, "unknown link key"));
        });
        b.on("api/invite_code/get_invite_code_url", r -> res(o("invite_code_url", str(service(), "scheme") + "://share/invite/" + memberHash(r.member))));
    }

    private List<JsonElement> dtoPosts(List<JsonObject> posts, JsonObject m) {
        List<JsonElement> json = new ArrayList<>();
        for (JsonObject post : posts) {
            json.add(commentJson(post, m));
        }
        return json;
    }

    // ---- coins: balance, table, charge and confirm, history ----

    /** The reserved coin order with this id and its member, or null. */
    private JsonObject[] order(String id) {
        for (JsonElement m : b.db.getAsJsonArray("members")) {
            for (JsonElement order : list(m.getAsJsonObject(), "orders")) {
                if (id != null && id.equals(str(order, "id")) && "reserved".equals(str(order, "state"))) {
                    return new JsonObject[]{m.getAsJsonObject(), order.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** One page of the member's coin history of a kind, within the days stdt..eddt (yyyyMMdd, GMT+9). */
    private JsonArray coinHistory(Req r, String kind) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : list(r.member, "coin_log")) {
            String day = date(num(e, "on")).substring(0, 10).replace("-", "");
            if (kind.equals(str(e, "kind")) && day.compareTo(r.need("stdt")) >= 0 && day.compareTo(r.need("eddt")) <= 0) {
                entries.add(0, e.getAsJsonObject());
            }
        }
        int size = r.i("pagesize", 20);
        int from = Math.min((Math.max(1, r.i("pageno", 1)) - 1) * size, entries.size());
        JsonArray page = new JsonArray();
        for (JsonObject e : entries.subList(from, Math.min(entries.size(), from + size))) {
            String when = date(num(e, "on"));
            page.add(kind.equals("charge") ? o("CHRG1AMT", num(e, "amount"), "PAYDTTM", when, "TRTYPE", 1, "TITLE", str(e, "title"))
                    : kind.equals("bonus") ? o("CHRG2AMT", num(e, "amount"), "PAYDTTM", when, "CANCELFG", "N", "TITLE", str(e, "title"))
                    : o("PAYAMT", num(e, "amount"), "PAYDTTM", when, "TRTYPE", 1, "TITLE", str(e, "title")));
        }
        return page;
    }

    private void coins() {
        b.on("api/coin/balance", r -> res(o("coin", coin(r.member))));
        b.on("api/coin/coin_list", r -> o("items", b.db.getAsJsonArray("coin_table")));
        b.on("api/coin/top", r -> {
            for (JsonElement e : b.db.getAsJsonArray("banners")) {
                if (contains(e.getAsJsonObject().getAsJsonArray("places"), "coin")) {
                    return res(o("banner", banner(e.getAsJsonObject(), "coin")));
                }
            }
            return res(o("banner", o()));
        });
        b.on("api/coin/charge_message", r -> res(o("message", str(service(), "charge_message"))));
        b.on("api/coin/charge", r -> {
            JsonObject item = null;
            for (JsonElement e : b.db.getAsJsonArray("coin_table")) {
                if (str(e, "coin_id").equals(r.s("productId"))) {
                    item = e.getAsJsonObject();
                }
            }
            if (item == null) {
                return o("status", 1, "errorCode", "NO_ITEM", "msg", "no such coin item");
            }
            String id = Backend.token();
            list(r.member, "orders").add(o("id", id, "coin_id", str(item, "coin_id"), "state", "reserved", "on", now()));
            return o("status", 0, "orderId", id, "confirmUrl", b.url() + "api/coin/confirm?order=" + id, "extras", o());
        });
        b.on("api/coin/confirm", r -> {
            JsonObject[] found = order(r.s("order"));
            if (found == null) {
                return o("status", 1, "msg", "no such order waiting for payment", "orderId", r.s("order"));
            }
            JsonObject m = found[0];
            JsonObject order = found[1];
            JsonObject receipt;
            try {
                receipt = new com.google.gson.JsonParser().parse(r.need("receipt")).getAsJsonObject();
            } catch (RuntimeException e) {
                return o("status", 1, "msg", "the receipt cannot be read", "orderId", str(order, "id"));
            }
            if ("true".equals(r.s("ignoreReceipt")) || r.s("signature") == null
                    || !str(order, "coin_id").equals(str(receipt, "productId"))
                    || str(receipt, "developerPayload") == null || !str(receipt, "developerPayload").contains(str(order, "id"))) {
                return o("status", 1, "msg", "the receipt does not match the order", "orderId", str(order, "id"));
            }
            JsonObject item = null;
            for (JsonElement e : b.db.getAsJsonArray("coin_table")) {
                if (str(e, "coin_id").equals(str(order, "coin_id"))) {
                    item = e.getAsJsonObject();
                }
            }
            order.addProperty("state", "confirmed");
            m.addProperty("paid_coin", num(m, "paid_coin") + num(item, "coin"));
            log(m, "charge", num(item, "coin"), num(item, "coin") + " coins");
            bonus(m, num(item, "free_coin"), num(item, "coin") + " coins: bonus");
            return o("status", 0, "msg", "OK", "orderId", str(order, "id"));
        });
        b.on("api/coin/charge_history", r -> coinHistory(r, "charge"));
        b.on("api/coin/charge_bonus_history", r -> coinHistory(r, "bonus"));
        b.on("api/coin/use_history", r -> coinHistory(r, "use"));
    }

    // ---- my menu, notices, notifications, presents, stickers, rewards ----

    /** The notices that apply to the member: to all, to new members (this week), or to the member by LINE id. */
    private boolean noticeFor(JsonObject notice, JsonObject m) {
        int type = num(notice, "display_type");
        return type == 1 || type == 3 && now() - num(m, "created_on") < 7 * 86400L || type == 4 && contains(list(notice, "mids"), str(m, "mid"));
    }

    private JsonObject notification(JsonObject n) {
        String key = str(n, "product") != null ? str(n, "product") : "notice-" + str(n, "key");
        return o("key", str(n, "key"), "text", str(n, "text"), "type", str(n, "type"), "type_text", str(n, "type_text"),
                "uri", str(service(), "scheme") + "://" + str(n, "uri"), "thumbnails", thumbnails(key), "timestamp", now() - num(n, "age_hours") * 3600L);
    }

    private JsonObject present(JsonObject p) {
        long expires = num(p, "given") + num(p, "expires_in_days") * 86400L;
        return o("mission_event2", o("id", num(p, "id"), "title", str(p, "event")),
                "mission_event2_mission", o("id", num(p, "id"), "incentive_type", 1, "coin_amount", num(p, "coin"),
                        "prize_name", num(p, "coin") + " coins", "description", str(p, "mission"), "label", str(p, "event")),
                "mission_event2_incentive_winner", o("incentive_status", p.has("received_on") ? 2 : 1, "received_on", num(p, "received_on"),
                        "receiving_expired_on", expires, "is_receiving_expired", expires < now()));
    }

    private JsonObject sticker(JsonObject st) {
        return o("id", str(st, "id"), "title", str(st, "title"), "description", str(st, "description"), "copyright", str(st, "copyright"),
                "thumbnail_url", image("sticker-" + str(st, "id"), 240, 240), "key_visual_url", image("sticker-" + str(st, "id"), 640, 200),
                "line_shop_url", b.url() + "line/shop/sticker/" + str(st, "id"));
    }

    private void menu() {
        b.on("api/mymenu/info", r -> res(o("line_manga_twitter_id", str(service(), "twitter_id"),
                "line_official_account_url", str(service(), "official_account_url"))));
        b.on("api/mymenu/twitter_follow", r -> {
            if (!list(r.member, "sns").contains(json("twitter"))) {
                return res(o("auth_status", 0, "redirect_url", b.tlsUrl() + "auth/twitter?key=" + Books.key(r.member, "twitter"), "error_code", 0));
            }
            if (flag(r.member, "follows_official")) {
                return res(o("auth_status", 1, "account_name", str(r.member, "nickname"), "error_code", 20001));
            }
            r.member.addProperty("follows_official", true);
            return res(o("auth_status", 1, "account_name", str(r.member, "nickname"), "error_code", 0));
        });
        b.on("api/notice/list", r -> {
            List<JsonElement> notices = new ArrayList<>();
            for (JsonElement n : b.db.getAsJsonArray("notices")) {
                if (noticeFor(n.getAsJsonObject(), r.member)) {
                    notices.add(o("id", str(n, "id"), "title", str(n, "title"), "description", str(n, "description"),
                            "display_type", num(n, "display_type"), "uri", str(service(), "scheme") + "://" + str(n, "uri"),
                            "thumbnail", image("notice-" + str(n, "id"), 480, 270)));
                }
            }
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject book : personalRecent(r.member)) {
                items.add(o("notice_book", o("thumbnail", image(str(book, "id"), 240, 340)), "book", bookJson(book, r.member),
                        "product", productJson(product(str(book, "product")), r.member)));
            }
            return res(o("notices", notices, "items", items, "gender", num(r.member, "gender")));
        });
        b.on("api/notice/detail_by_contents_id", r -> {
            JsonObject entry = r.s("book_id") != null ? knownBook(r.s("book_id")) : knownProduct(r.need("product_id"));
            JsonObject item = dto(entry, r.member);
            item.add("item", item.deepCopy());
            return res(item);
        });
        b.on("api/in_app_notification/list", r -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement n : b.db.getAsJsonArray("notifications")) {
                list.add(notification(n.getAsJsonObject()));
            }
            r.member.addProperty("notifications_seen", now());
            return res(page(r, 20, list, "list"));
        });
        b.on("api/in_app_notification/unread_latest", r -> {
            List<JsonElement> unread = new ArrayList<>();
            for (JsonElement n : b.db.getAsJsonArray("notifications")) {
                JsonObject json = notification(n.getAsJsonObject());
                if (num(json, "timestamp") > num(r.member, "notifications_seen")) {
                    unread.add(json);
                }
            }
            return res(page(r, 1, unread, "unread_latest"));
        });
        // the mission card page (web), closed by its link back to the app
        b.on("mission_event2/*", r -> new Backend.Blob("text/html; charset=UTF-8", ("<html><body><a href=\"" + str(service(), "scheme")
                + "://mission_event2/callback\">Missions</a></body></html>").getBytes(StandardCharsets.UTF_8)));
        b.on("api/mission_event2/check_unread_updates", r -> {
            boolean unread = false;
            for (JsonElement p : list(r.member, "presents")) {
                unread |= !p.getAsJsonObject().has("seen");
            }
            return res(o("has_unread_updates", unread));
        });
        b.on("api/mission_event2/present/check_new_items", r -> {
            boolean fresh = false;
            for (JsonElement p : list(r.member, "presents")) {
                fresh |= !p.getAsJsonObject().has("received_on");
            }
            return res(o("has_new_items", fresh));
        });
        b.on("api/mission_event2/present/list", r -> {
            List<JsonElement> presents = new ArrayList<>();
            for (JsonElement p : list(r.member, "presents")) {
                if (!p.getAsJsonObject().has("given")) {
                    p.getAsJsonObject().addProperty("given", now());
                }
                p.getAsJsonObject().addProperty("seen", true);
                presents.add(present(p.getAsJsonObject()));
            }
            return res(page(r, 20, presents, "presents"));
        });
        b.on("api/mission_event2/present/update_received_on", r -> {
            for (JsonElement e : list(r.member, "presents")) {
                JsonObject p = e.getAsJsonObject();
                if (num(p, "id") == r.i("mission_event2_mission_id", -1) && !p.has("received_on")
                        && num(p, "given") + num(p, "expires_in_days") * 86400L >= now()) {
                    p.addProperty("received_on", now());
                    bonus(r.member, num(p, "coin"), str(p, "event"));
                    return res(o("message", "OK"));
                }
            }
            throw new Refusal(400, Backend.status("400", 400, "nothing to receive"));
        });
        b.on("api/mission_sticker_campaign/detail2", r -> {
            List<JsonElement> stickers = new ArrayList<>();
            for (JsonElement st : b.db.getAsJsonArray("stickers")) {
                stickers.add(sticker(st.getAsJsonObject()));
            }
            return res(o("mission_sticker_campaign", o("title", "Stickers", "key_visual_url", image("stickers", 640, 200),
                    "mission_stickers", stickers, "page", 1, "hasNext", false, "row", stickers.size())));
        });
        b.on("api/mission_sticker/book_list2", r -> {
            JsonObject sticker = sticker(b.find("stickers", r.need("mission_sticker_id")));
            sticker.add("books", json(dtos(books(str(b.find("stickers", r.need("mission_sticker_id")), "product")), r.member)));
            sticker.add("page", json(1));
            return res(o("mission_sticker", sticker));
        });
        b.on("api/mission_sticker_log/list", r -> {
            // a product's sticker set is the member's once a volume of it is bought
            List<JsonElement> logs = new ArrayList<>();
            for (JsonElement p : list(r.member, "purchases")) {
                for (JsonElement st : b.db.getAsJsonArray("stickers")) {
                    if (str(st, "product").equals(str(book(str(p, "book")), "product"))) {
                        logs.add(0, o("title", str(st, "title"), "publisher_name", name("publishers", str(product(str(st, "product")), "publisher")),
                                "mission_sticker_id", str(st, "id"), "line_shop_url", str(sticker(st.getAsJsonObject()), "line_shop_url"),
                                "created_on", num(p, "on")));
                    }
                }
            }
            return res(page(r, 20, logs, "logs"));
        });
        b.on("api/reward/ad_lead_info", r -> res(o("is_display", !str(service(), "offer_wall_url").isEmpty(),
                "new_label_hash", str(service(), "offer_wall_url").isEmpty() ? null : hash(str(service(), "offer_wall_url")))));
    }
}
