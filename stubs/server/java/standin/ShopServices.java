// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: the shop's Admin REST calls the library makes, the CDN's country list, the shop back
// end's scripts (fulfilments, search) and the app back end's social login; data in
// stubs/server/data (catalog.json, shop.json, services.json).
package standin;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Stream;

import static standin.Storefront.fields;
import static standin.Storefront.list;
import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * <ul>
 * <li>GET https://&lt;shop&gt;/admin/api/2022-04/countries.json and .../products/&lt;id&gt;/images.json
 * (HTTP Basic with the Admin API key and password): the shop's countries (shop.json) with their
 * taxes and provinces; a product's images with the variants that show each.</li>
 * <li>GET https://cdn.shop.example/assets/json/countries.json: the English names of all countries.</li>
 * <li>POST https://scripts.shop-backend.example/Scripts/read-fulfillment?store=&lt;shop&gt; (header
 * x-plobal-shop-url, body {"json_data":{"order_id":..}}): the order's shipments, their lines priced
 * from the catalog less the line's discount.</li>
 * <li>GET https://scripts.shop-backend.example/Scripts/search?store=&lt;shop&gt;&amp;q=&amp;page_num=
 * [&amp;with_categories=1][&amp;page_size=]: catalog products matching every word, a page at a time
 * (page_size, else searchPageSize, to a page), with the collections holding them.</li>
 * <li>POST|PUT https://backend.garlania.example/social-login (headers Api-Key, App-Id; body
 * fb_user_id, email, first_name, last_name, app_key[, password]): POST signs up a new email with a
 * new password or answers the known email's password; PUT sets the password. Passwords travel as
 * base64 written twice.</li>
 * </ul>
 */
final class ShopServices {
    private final String domain;
    private final Map<String, Object> shop, services;
    private final List<Map<String, Object>> products, collections;
    private final Map<String, Map<String, Object>> variants, productOf;
    private final Map<String, Map<String, Object>> socialCustomers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The shop and its catalog are the Storefront's. */
    private ShopServices(Path data, Storefront store) throws IOException {
        shop = store.shop;
        services = StandInServer.readJson(data.resolve("services.json"));
        domain = store.domain;
        products = store.products;
        collections = store.collections;
        variants = store.variants;
        productOf = store.productOf;
    }

    static void register(Path data, Storefront store) throws IOException {
        ShopServices s = new ShopServices(data, store);
        StandInServer.route(s.domain + "/admin/api/2022-04/countries.json", r -> s.admin(r, s.countries()));
        StandInServer.route(s.domain + "/admin/api/2022-04/products/", r -> s.admin(r, s.images(r.path())));
        StandInServer.route("cdn.shop.example/assets/json/countries.json", r -> Reply.json(200, allCountries()));
        StandInServer.route("scripts.shop-backend.example/Scripts/read-fulfillment", s::fulfillments);
        StandInServer.route("scripts.shop-backend.example/Scripts/search", s::search);
        StandInServer.route("backend.garlania.example/social-login", s::socialLogin);
    }

    // ---- shop Admin API ----

    private Reply admin(Request r, Object answer) {
        Map<String, Object> admin = map(services.get("adminApi"));
        String basic = "Basic " + Base64.getEncoder().encodeToString((admin.get("apiKey") + ":" + admin.get("password"))
                .getBytes(StandardCharsets.UTF_8));
        // Only HTTP Basic with the key and password is accepted here, and any other request gets a
        // 401; the shop's Admin API also accepts an access token in the X-Shopify-Access-Token
        // header.
        if (!basic.equals(r.header("Authorization"))) {
            return Reply.json(401, Map.of("errors", "[API] Invalid API key or access token (unrecognized login or wrong password)"));
        }
        return answer == null ? Reply.json(404, Map.of("errors", "Not Found")) : Reply.json(200, answer);
    }

    private Map<String, Object> countries() {
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> shipTo = maps(shop.get("countries"));
        for (int i = 0; i < shipTo.size(); i++) {
            String code = str(shipTo.get(i).get("isoCode"));
            long id = 400000001L + i;
            Map<String, Object> tax = map(map(services.get("taxes")).get(code));
            List<Map<String, Object>> provinces = maps(map(services.get("provinces")).get(code));
            List<Object> ps = new ArrayList<>();
            for (int j = 0; j < provinces.size(); j++) {
                Map<String, Object> p = provinces.get(j);
                ps.add(fields("id", id * 100 + j + 1, "country_id", id, "name", p.get("name"), "code", p.get("code"),
                        "tax", p.get("tax"), "tax_name", tax.get("name"), "tax_type", null));
            }
            out.add(fields("id", id, "name", shipTo.get(i).get("name"), "tax", tax.get("rate"), "code", code,
                    "tax_name", tax.get("name"), "provinces", ps));
        }
        return Map.of("countries", out);
    }

    /** The images of .../products/&lt;id&gt;/images.json, or null for another path or product. */
    private Map<String, Object> images(String path) {
        String id = path.replaceFirst(".*/products/(\\d+)/images\\.json$", "$1");
        Map<String, Object> product = products.stream().filter(p -> str(p.get("id")).equals(id)).findFirst().orElse(null);
        if (product == null || id.equals(path)) return null;
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> imgs = maps(product.get("images"));
        for (int i = 0; i < imgs.size(); i++) {
            Object imageId = imgs.get(i).get("id");
            List<Object> shown = maps(product.get("variants")).stream().filter(v -> imageId.equals(v.get("image")))
                    .map(v -> v.get("id")).toList();
            // Each image gets only these fields, while the Admin API's image resource also carries
            // created_at and updated_at.
            out.add(fields("id", imageId, "product_id", product.get("id"), "position", i + 1, "alt", imgs.get(i).get("altText"),
                    "width", imgs.get(i).get("width"), "height", imgs.get(i).get("height"), "src", imgs.get(i).get("url"),
                    "variant_ids", shown));
        }
        return Map.of("images", out);
    }

    private static List<String> allCountries() {
        TreeSet<String> names = new TreeSet<>();
        for (String code : Locale.getISOCountries()) names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        return List.copyOf(names);
    }

    // ---- shop back end ----

    private Reply fulfillments(Request r) {
        if (!r.method().equals("POST")) return Reply.json(405, Map.of("error", "POST only"));
        if (!domain.equals(r.query().get("store")) || !domain.equals(r.header("x-plobal-shop-url"))) {
            return Reply.json(403, Map.of("error", "Unknown store"));
        }
        Object body = StandInServer.parseJson(r.body());
        String orderId = String.valueOf(map(map(body).get("json_data")).get("order_id")).replaceFirst("^gid://shopify/Order/(\\d+).*", "$1");
        Map<String, Object> order = maps(services.get("orders")).stream().filter(o -> str(o.get("id")).equals(orderId))
                .findFirst().orElse(null);
        if (order == null && Orders.current != null) return Orders.current.fulfillments(orderId);
        if (order == null) return Reply.json(404, Map.of("error", "No order " + orderId));
        Map<String, Integer> shipped = new HashMap<>();
        for (Map<String, Object> s : maps(order.get("shipments"))) {
            if (!"success".equals(s.get("status"))) continue;
            for (Map<String, Object> l : maps(s.get("lines"))) shipped.merge(str(l.get("variant")), quantity(l), Integer::sum);
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : maps(order.get("shipments"))) {
            List<Object> lines = new ArrayList<>();
            for (Map<String, Object> l : maps(s.get("lines"))) {
                String variantId = str(l.get("variant"));
                Map<String, Object> ordered = maps(order.get("lines")).stream().filter(x -> str(x.get("variant")).equals(variantId))
                        .findFirst().orElseThrow();
                Map<String, Object> v = variants.get(variantId), p = productOf.get(variantId);
                lines.add(fields("variant_id", v.get("id"), "product_id", p.get("id"), "title", p.get("title"),
                        "variant_title", v.get("title"), "quantity", quantity(l),
                        "fulfillable_quantity", quantity(ordered) - shipped.getOrDefault(variantId, 0),
                        "price", v.get("price"), "total_discount", ordered.getOrDefault("discount", "0.00")));
            }
            String number = str(s.get("number"));
            out.add(fields("status", s.get("status"), "tracking_company", s.get("carrier"), "tracking_number", number,
                    "tracking_url", str(map(services.get("carriers")).get(s.get("carrier"))).replace("{number}", number),
                    "line_items", lines));
        }
        return Reply.json(200, Map.of("order_id", order.get("id"), "fulfillments", out));
    }

    private static int quantity(Map<String, Object> line) { return ((Number) line.get("quantity")).intValue(); }

    private Reply search(Request r) {
        if (!domain.equals(r.query().get("store"))) return Reply.json(403, Map.of("error", "Unknown store"));
        List<String> words = Stream.of(r.query().getOrDefault("q", "").toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
        List<Map<String, Object>> found = products.stream().filter(p -> !words.isEmpty() && words.stream().allMatch(w -> matches(p, w))).toList();
        int size = r.query().containsKey("page_size") ? Integer.parseInt(r.query().get("page_size"))
                : ((Number) services.get("searchPageSize")).intValue(), page = Math.max(1, Integer.parseInt(r.query().getOrDefault("page_num", "1")));
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> p : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            Map<String, Object> cheapest = maps(p.get("variants")).stream().min((a, b) -> new BigDecimal(str(a.get("price")))
                    .compareTo(new BigDecimal(str(b.get("price"))))).orElseThrow();
            List<Map<String, Object>> imgs = maps(p.get("images"));
            items.add(fields("id", str(p.get("id")), "l", p.get("title"), "u", "/products/" + p.get("handle"),
                    "p", new BigDecimal(str(cheapest.get("price"))), "p_c", cheapest.get("compareAtPrice") == null ? "0" : cheapest.get("compareAtPrice"),
                    "s", p.get("id") + "::" + cheapest.get("id"), "t2", imgs.isEmpty() ? null : imgs.get(0).get("url")));
        }
        Map<String, Object> answer = fields("total_results", found.size(), "page_num", page, "items", items);
        if ("1".equals(r.query().get("with_categories"))) {
            answer.put("categories", collections.stream().filter(c -> found.stream().anyMatch(p -> list(c.get("products")).contains(p.get("id"))))
                    .map(c -> fields("id", str(c.get("id")), "l", c.get("title"))).toList());
        }
        return Reply.json(200, answer);
    }

    /** A word matches the start of a word of the title, type, vendor or a tag. */
    private static boolean matches(Map<String, Object> p, String word) {
        return Stream.concat(Stream.of(p.get("title"), p.get("productType"), p.get("vendor")), list(p.get("tags")).stream())
                .flatMap(t -> Stream.of(String.valueOf(t).toLowerCase().split("[^\\p{L}\\p{N}]+"))).anyMatch(w -> w.startsWith(word));
    }

    // ---- app back end ----

    private synchronized Reply socialLogin(Request r) {
        Map<String, Object> app = map(services.get("app"));
        if (!app.get("apiKey").equals(r.header("Api-Key")) || !app.get("appId").equals(r.header("App-Id"))) {
            return Reply.json(401, Map.of("error", 1, "message", "Unknown app"));
        }
        Map<String, Object> body = map(StandInServer.parseJson(r.body()));
        String email = str(body.get("email"));
        if (!app.get("apiKey").equals(body.get("app_key")) || email == null || !email.contains("@")) {
            return Reply.json(200, Map.of("error", 1, "message", "A valid email and the app's key are needed"));
        }
        Map<String, Object> customer = socialCustomers.get(email.toLowerCase());
        if (r.method().equals("PUT")) {
            String twice = str(body.get("password"));
            String password = twice == null ? "" : new String(Base64.getDecoder().decode(twice.substring(0, twice.length() / 2)), StandardCharsets.UTF_8);
            if (customer == null) return Reply.json(200, Map.of("error", 1, "message", "No customer with this email"));
            if (password.length() < 5) return Reply.json(200, Map.of("error", 1, "message", "The password is too short"));
            customer.put("password", password);
        } else if (customer == null) {
            customer = fields("fb_user_id", body.get("fb_user_id"), "first_name", body.get("first_name"),
                    "last_name", body.get("last_name"), "password", Long.toString(Math.abs(random.nextLong()), 36));
            socialCustomers.put(email.toLowerCase(), customer);
        } else if (!String.valueOf(customer.get("fb_user_id")).equals(String.valueOf(body.get("fb_user_id")))) {
            return Reply.json(200, Map.of("error", 1, "message", "This email belongs to another account"));
        }
        String encoded = Base64.getEncoder().encodeToString(str(customer.get("password")).getBytes(StandardCharsets.UTF_8));
        return Reply.json(200, Map.of("error", 0, "data", Map.of("email", email, "password", encoded + encoded)));
    }
}
