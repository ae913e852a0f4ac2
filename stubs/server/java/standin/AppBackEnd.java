// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: the app back end's pull notifications, product reviews and web pages, over
// stubs/server/data/app_backend.json (and the catalog's products).
package standin;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * Notifications and reviews need the app's App-Id header. GET /notifications?limit&amp;after&amp;last_visited&amp;customer_id:
 * newest first, the page after the cursor id, with the count of those newer than last_visited
 * (epoch seconds); a feature link's value is its feature JSON in Base64. GET /reviews?product_id&amp;page&amp;limit:
 * newest first, with count, rounded average and the next page; POST /reviews stores a complete
 * review of a catalog product. /pages/&lt;handle&gt;: GET the page (?session= fills it with what was
 * posted), POST {"json_data": {...}} the page filled with json_data, or with response_type json a
 * session and {"url"} of it; the pay page also takes the order and hands it to the app's bridge.
 */
final class AppBackEnd {
    private static final String BASE = "backend.garlania.example/";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern FIELD = Pattern.compile("\\{\\{(\\w+)}}");

    private final String appId;
    private final List<Map<String, Object>> notifications, reviews = new ArrayList<>();
    private final Map<String, Object> pages, products = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final AtomicInteger orders = new AtomicInteger(1000);

    private AppBackEnd(Path data) throws IOException {
        Map<String, Object> backEnd = StandInServer.readJson(data.resolve("app_backend.json"));
        appId = str(backEnd.get("app_id"));
        notifications = new ArrayList<>(maps(backEnd.get("notifications")));
        notifications.sort(Comparator.comparing((Map<String, Object> n) -> (Long) n.get("created_at")).reversed());
        reviews.addAll(maps(backEnd.get("reviews")));
        pages = map(backEnd.get("pages"));
        for (Map<String, Object> p : maps(StandInServer.readJson(data.resolve("catalog.json")).get("products"))) {
            products.put(str(p.get("id")), p);
        }
    }

    static void routes(Path data) throws IOException {
        AppBackEnd backEnd = new AppBackEnd(data);
        StandInServer.route(BASE + "notifications", r -> backEnd.checked(r, backEnd::notifications));
        StandInServer.route(BASE + "reviews", r -> backEnd.checked(r, r.method().equals("POST") ? backEnd::writeReview : backEnd::reviews));
        StandInServer.route(BASE + "pages/", backEnd::page);
    }

    private Reply checked(Request r, StandInServer.Handler handler) throws Exception {
        return appId.equals(r.header("App-Id")) ? handler.handle(r) : Reply.error(401, "Unknown app");
    }

    private static int number(Request r, String name, int fallback) {
        return r.query().containsKey(name) ? Integer.parseInt(r.query().get(name)) : fallback;
    }

    private synchronized Reply notifications(Request r) {
        String customer = r.query().get("customer_id"), after = r.query().get("after");
        long lastVisit = Long.parseLong(r.query().getOrDefault("last_visited", "0"));
        List<Map<String, Object>> mine = notifications.stream()
                .filter(n -> n.get("customer_id") == null || n.get("customer_id").equals(customer)).toList();
        int from = 0;
        if (after != null) {
            while (from < mine.size() && !after.equals(mine.get(from).get("notification_id"))) from++;
            if (from++ == mine.size()) return Reply.error(400, "Unknown cursor " + after);
        }
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> n : mine.subList(from, Math.min(mine.size(), from + number(r, "limit", 10)))) {
            Map<String, Object> item = new LinkedHashMap<>(n);
            Object feature = item.remove("feature");
            if (feature != null) {
                item.put("value", Base64.getEncoder().encodeToString(StandInServer.GSON.toJson(feature).getBytes(StandardCharsets.UTF_8)));
            }
            page.add(item);
        }
        long unread = mine.stream().filter(n -> (Long) n.get("created_at") > lastVisit).count();
        return Reply.json(200, Map.of("unread_count", unread, "notifications", page));
    }

    private synchronized Reply reviews(Request r) {
        String productId = r.query().get("product_id");
        if (!products.containsKey(productId)) return Reply.error(404, "No product " + productId);
        List<Map<String, Object>> listed = reviews.stream().filter(v -> productId.equals(str(v.get("product_id"))))
                .sorted(Comparator.comparing((Map<String, Object> v) -> str(v.get("created_at"))).reversed()).toList();
        int page = number(r, "page", 1), limit = number(r, "limit", 10), from = (page - 1) * limit;
        double average = listed.stream().mapToLong(v -> (Long) v.get("score")).average().orElse(0);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("total_reviews", listed.size());
        answer.put("average_score", Math.round(average));
        answer.put("next_page", page + 1);
        answer.put("is_end", from >= listed.size());
        answer.put("reviews", from >= listed.size() ? List.of() : listed.subList(from, Math.min(listed.size(), from + limit)));
        return Reply.json(200, answer);
    }

    private synchronized Reply writeReview(Request r) {
        Map<String, Object> in = map(StandInServer.parseJson(r.body()));
        Object score = in.get("review_score");
        String refusal = !products.containsKey(str(in.get("sku"))) ? "unknown product"
                : !(score instanceof Long s && s >= 1 && s <= 5) ? "the score is 1 to 5"
                : blank(in, "display_name") || !str(in.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "name and e-mail are needed"
                : blank(in, "review_title") || blank(in, "review_content") ? "title and text are needed" : null;
        if (refusal != null) return Reply.json(422, Map.of("error", 1, "message", refusal));
        Map<String, Object> review = new LinkedHashMap<>();
        review.put("product_id", str(in.get("sku")));
        review.put("display_name", in.get("display_name"));
        review.put("created_at", LocalDateTime.now(ZoneOffset.UTC).format(STAMP));
        review.put("score", score);
        review.put("title", in.get("review_title"));
        review.put("content", in.get("review_content"));
        review.put("votes_up", 0L);
        review.put("votes_down", 0L);
        reviews.add(review);
        return Reply.json(200, Map.of("error", 0, "review", review));
    }

    private static boolean blank(Map<String, Object> in, String key) {
        return in.get(key) == null || str(in.get(key)).isBlank();
    }

    private synchronized Reply page(Request r) {
        String handle = r.path().substring("/pages/".length());
        Map<String, Object> page = map(pages.get(handle));
        if (page == null) return html(404, "Not found", "<p>No page " + handle + "</p>");
        Map<String, Object> data = sessions.getOrDefault(r.query().getOrDefault("session", ""), new java.util.HashMap<String, Object>(r.query()));
        if (r.method().equals("POST")) {
            data = map(map(StandInServer.parseJson(r.body())).get("json_data"));
            if ("json".equals(data.get("response_type"))) {
                String session = "s" + (sessions.size() + 1);
                sessions.put(session, data);
                return Reply.json(200, Map.of("url", "https://" + r.host() + r.path() + "?session=" + session));
            }
        }
        String body = fill(str(page.get("body")), data);
        if (handle.equals("pay")) {
            if (data.get("amount") == null) return html(400, "Pay", "<p>Nothing to pay</p>");
            String order = StandInServer.GSON.toJson(Map.of("order_name", "#" + orders.incrementAndGet(),
                    "payment_mode", data.getOrDefault("payment_mode", "Card")));
            body += "<button onclick='AndroidBridge.success(JSON.stringify(" + order + "))'>Pay</button>";
        }
        return html(200, str(page.get("title")), body);
    }

    private static String fill(String text, Map<String, Object> data) {
        Matcher m = FIELD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(data.get(m.group(1)) == null ? "" : str(data.get(m.group(1)))));
        return m.appendTail(out).toString();
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
