/*
 * Part of the backend replacement (stubs/backend): the main API's comment report paths
 * (CommentUserReportApi): reports of others' comments and reviews, and the member's own posts with
 * the operator's removals among them. Its state is data.json's "comment_reports" and "removed_posts".
 */
package backend;

import static backend.Backend.flag;
import static backend.Backend.json;
import static backend.Backend.list;
import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.o;
import static backend.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CommentReports {
    private final Backend b;

    CommentReports(Backend backend) {
        this.b = backend;
    }

    void register() {
        b.on("api/comment_user_report/create", r -> {
            String id = r.s("book_comment_id") != null ? r.s("book_comment_id") : r.s("indies_book_comment_id");
            String table = id != null ? "comments" : "reviews";
            id = id != null ? id : r.s("book_review_id");
            JsonObject post = b.find(table, id);
            if (post == null) {
                throw new Backend.Refusal(404, Backend.status("404", 404, "no such post"));
            }
            int reason = Integer.parseInt(r.need("reason_id"));
            for (JsonElement report : list(b.db, "comment_reports")) {
                if (num(report, "member") == num(r.member, "id") && table.equals(str(report, "table")) && id.equals(str(report, "post"))) {
                    throw new Backend.Refusal(409, Backend.status("409", 409, "already reported"));
                }
            }
            list(b.db, "comment_reports").add(o("member", num(r.member, "id"), "table", table, "post", id,
                    "reason", reason, "comment", r.s("comment"), "on", now()));
            return o("result", o("message", "OK"));
        });
        b.on("api/comment_user_report/my_comment_list", r -> {
            List<JsonObject> posts = new ArrayList<>();
            for (String table : new String[]{"comments", "reviews", "removed_posts"}) {
                for (JsonElement e : list(b.db, table)) {
                    if (num(e, "member") == num(r.member, "id")) {
                        posts.add(myComment(table, e.getAsJsonObject()));
                    }
                }
            }
            posts.sort(Comparator.comparingInt((JsonObject x) -> num(x, "created_on")).reversed());
            int page = Math.max(1, r.i("page", 1));
            int from = Math.min((page - 1) * 20, posts.size());
            return o("result", o("comments", json(new ArrayList<>(posts.subList(from, Math.min(posts.size(), from + 20)))),
                    "page", page, "has_next", from + 20 < posts.size()));
        });
        b.on("api/comment_user_report/detail", r -> {
            JsonObject removed = removed(r);
            removed.addProperty("read", true);
            return o("result", o("user_report", o("report_reason", str(removed, "reason"), "is_query_form", flag(removed, "query_form"))));
        });
        b.on("api/comment_user_report/delete_comment", r -> {
            list(b.db, "removed_posts").remove(removed(r));
            return o("result", o("message", "OK"));
        });
        b.on("api/comment_user_report/read_status", r -> {
            boolean unread = false;
            for (JsonElement e : list(b.db, "removed_posts")) {
                unread |= num(e, "member") == num(r.member, "id") && !flag(e, "read");
            }
            return o("result", o("has_unread", unread));
        });
    }

    /** The member's removed post that the report id names. */
    private JsonObject removed(Backend.Req r) {
        for (JsonElement e : list(b.db, "removed_posts")) {
            if (str(e, "id").equals(r.need("id")) && num(e, "member") == num(r.member, "id")) {
                return e.getAsJsonObject();
            }
        }
        throw new Backend.Refusal(404, Backend.status("404", 404, "no such report"));
    }

    private JsonObject myComment(String table, JsonObject post) {
        boolean removed = table.equals("removed_posts");
        boolean comment = removed ? !post.has("valuation") : table.equals("comments");
        JsonObject book = b.find("books", str(post, "book"));
        boolean indies = book == null;
        if (indies) {
            book = b.find("indies_books", str(post, "book"));
        }
        JsonObject product = b.find(indies ? "indies_products" : "products", str(book, "product"));
        boolean periodic = flag(product, "periodic");
        String name = indies || periodic ? str(book, "name") : str(product, "name") + " " + num(book, "volume");
        return o("iine_count", list(post, "likes").size(), "is_read", flag(post, "read"),
                "valuation", post.has("valuation") ? String.valueOf(num(post, "valuation")) : null,
                "fixed_comment_user_report_id", removed ? str(post, "id") : null, "body", str(post, "body"),
                "comment_type", comment ? 1 : 0, "created_on", num(post, "on"),
                "book_comment_id", comment && !indies ? str(post, "id") : null,
                "indies_book_comment_id", comment && indies ? str(post, "id") : null, "is_deleted", removed,
                "entity", o("type", indies ? 4 : 0, "is_periodic", periodic, "product_id", str(product, "id"),
                        "product_name", str(product, "name"), "name", name, "id", str(book, "id"), "title", str(product, "name"),
                        "volume", num(book, "volume"), "episode_volume", periodic ? num(book, "volume") : null));
    }
}
