// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: the Storefront GraphQL endpoint (2022-04 names) over the catalog in stubs/server/data.
package standin;

import standin.GraphQL.Obj;
import standin.GraphQL.QueryError;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static standin.GraphQL.UNKNOWN;
import static standin.GraphQL.connection;

/**
 * POST /api/&lt;version&gt;/graphql with the shop's X-Shopify-Storefront-Access-Token; the body is
 * the operation text (application/graphql) or {"query", "variables", "operationName"} (JSON).
 * Types: QueryRoot, Product, ProductVariant, Image, Collection, Localization, Shop, SellingPlanGroup,
 * SellingPlan (a plan's price: the variant's less its percentageOff) here; Mutation,
 * Cart and CartLine in {@link Carts}. Ids are plain gids (gid://shopify/Product/7001).
 */
final class Storefront implements StandInServer.Handler {
    static final String GID = "gid://shopify/";
    private static final Pattern GID_FORM = Pattern.compile("gid://shopify/(\\w+)/([^/?]+)(\\?.*)?");
    private static final Obj ENGLISH = new Obj("Language", fields("isoCode", "EN", "name", "English", "endonymName", "English"));

    final Map<String, Object> shop;
    final String domain, currency;
    private final String token;
    final List<Map<String, Object>> products, collections;
    final Map<String, Map<String, Object>> variants = new HashMap<>(), productOf = new HashMap<>();
    /** Node lookups of the other stand-in parts, by type (id number to object or null). */
    final Map<String, java.util.function.Function<String, Obj>> nodeTypes = new HashMap<>();
    private final Map<String, Map<String, Object>> images = new HashMap<>();
    private final List<Obj> countries = new ArrayList<>();
    private final GraphQL.Schema schema = new GraphQL.Schema();

    GraphQL.Schema schema() { return schema; }
    private final Carts carts = new Carts(this);
    final Customers customers = new Customers();

    Storefront(Path data) throws IOException {
        shop = StandInServer.readJson(data.resolve("shop.json"));
        domain = str(shop.get("domain"));
        currency = str(shop.get("currency"));
        token = str(shop.get("storefrontAccessToken"));
        Map<String, Object> catalog = StandInServer.readJson(data.resolve("catalog.json"));
        products = maps(catalog.get("products"));
        collections = maps(catalog.get("collections"));
        for (Map<String, Object> p : products) {
            for (Map<String, Object> v : maps(p.get("variants"))) {
                variants.put(str(v.get("id")), v);
                productOf.put(str(v.get("id")), p);
            }
            for (Map<String, Object> img : maps(p.get("images"))) images.put(str(img.get("id")), img);
        }
        Map<String, Object> currencies = map(shop.get("currencies"));
        for (Map<String, Object> c : maps(shop.get("countries"))) {
            Map<String, Object> currency = map(currencies.get(c.get("currency")));
            Obj cur = new Obj("Currency", fields("isoCode", c.get("currency"), "name", currency.get("name"), "symbol", currency.get("symbol")));
            countries.add(new Obj("Country", fields("isoCode", c.get("isoCode"), "name", c.get("name"), "currency", cur,
                    "unitSystem", "US".equals(c.get("isoCode")) ? "IMPERIAL_SYSTEM" : "METRIC_SYSTEM", "availableLanguages", List.of(ENGLISH))));
        }
        schema.types.put("QueryRoot", this::query);
        schema.types.put("Product", this::product);
        schema.types.put("ProductVariant", this::variant);
        schema.types.put("Image", this::image);
        schema.types.put("Collection", this::collection);
        schema.types.put("Localization", this::localization);
        schema.maps("MoneyV2", "SelectedOption", "ProductOption", "ProductPriceRange", "MediaImage", "MediaPreviewImage",
                "ExternalVideo", "Video", "VideoSource", "Model3d", "Country", "Currency", "Language", "Shop", "Domain", "PaymentSettings",
                "Metafield");
        schema.connections("Product", "ProductVariant", "Image", "Media", "Collection", "SellingPlanGroup",
                "SellingPlanAllocation", "Metafield");
        schema.union("Node", "Product", "ProductVariant", "Collection", "MediaImage", "Cart");
        schema.union("Merchandise", "ProductVariant");
        schema.union("Media", "MediaImage", "ExternalVideo", "Video", "Model3d");
        schema.union("HasMetafields", "Product", "ProductVariant", "Collection", "Shop");
        carts.register(schema);
        customers.register(schema);
        // selling plans: SellingPlanGroup and SellingPlan over the catalog's sellingPlanGroups
        schema.types.put("SellingPlanGroup", this::sellingPlanGroup);
        schema.types.put("SellingPlan", this::sellingPlan);
        schema.maps("SellingPlanGroupOption", "SellingPlanOption", "SellingPlanPriceAdjustment", "SellingPlanPercentagePriceAdjustment",
                "SellingPlanFixedAmountPriceAdjustment", "SellingPlanFixedPriceAdjustment", "SellingPlanAllocation",
                "SellingPlanAllocationPriceAdjustment");
        schema.connections("SellingPlan");
        schema.union("SellingPlanPriceAdjustmentValue", "SellingPlanPercentagePriceAdjustment",
                "SellingPlanFixedAmountPriceAdjustment", "SellingPlanFixedPriceAdjustment");
    }

    @Override
    public Reply handle(Request r) {
        if (!r.path().matches("/api/[^/]+/graphql(\\.json)?")) return Reply.error(404, "Not Found: " + r.path());
        if (!token.equals(r.header("X-Shopify-Storefront-Access-Token"))) {
            return Reply.json(401, Map.of("errors", List.of(Map.of(
                    "message", "[API] Invalid API key or access token (unrecognized login or wrong password)",
                    "extensions", Map.of("code", "UNAUTHORIZED")))));
        }
        String query = r.body(), operation = null;
        Map<String, Object> variables = null;
        if (r.method().equals("GET")) {
            query = r.query().get("query");
        } else if (String.valueOf(r.header("Content-Type")).contains("json") || r.body().stripLeading().startsWith("{\"")) {
            Object json;
            try {
                json = StandInServer.parseJson(r.body());
            } catch (RuntimeException e) {
                return Reply.error(400, "The request body is not valid JSON");
            }
            if (!(json instanceof Map<?, ?> m)) return Reply.error(400, "The request body is not a JSON object");
            query = m.get("query") instanceof String q ? q : null;
            operation = m.get("operationName") instanceof String o ? o : null;
            variables = m.get("variables") instanceof Map<?, ?> v ? map(v) : null;
        }
        if (query == null || query.isBlank()) return Reply.error(400, "No query string was present");
        synchronized (this) { // one operation at a time over the carts
            return Reply.json(200, GraphQL.execute(schema, query, operation, variables, this::root));
        }
    }

    /** The root object; @inContext(country:) picks the country localization answers with. */
    private Obj root(String kind, Map<String, Map<String, Object>> directives) {
        Object country = directives.getOrDefault("inContext", Map.of()).get("country");
        return new Obj(kind.equals("mutation") ? "Mutation" : "QueryRoot", country != null ? country : shop.get("country"));
    }

    private Object query(Object country, String f, Map<String, Object> a) {
        return switch (f) {
            // Accepted card brands are fixed at Visa and Mastercard here, whereas the Storefront
            // API gives the shop's own list.
            case "shop" -> new Obj("Shop", fields("name", shop.get("name"), "description", shop.get("description"),
                    "moneyFormat", shop.get("moneyFormat"),
                    "primaryDomain", new Obj("Domain", fields("host", domain, "url", "https://" + domain, "sslEnabled", true)),
                    "paymentSettings", new Obj("PaymentSettings", fields("currencyCode", currency, "countryCode", shop.get("country"),
                            "acceptedCardBrands", List.of("VISA", "MASTERCARD"),
                            "enabledPresentmentCurrencies", List.copyOf(map(shop.get("currencies")).keySet())))));
            case "localization" -> new Obj("Localization", country);
            case "node" -> node(a.get("id"));
            case "nodes" -> list(a.get("ids")).stream().map(this::node).toList();
            case "cart" -> typed(node(a.get("id")), "Cart");
            case "product" -> a.get("id") != null ? typed(node(a.get("id")), "Product") : byHandle(products, "Product", a.get("handle"));
            case "productByHandle" -> byHandle(products, "Product", a.get("handle"));
            case "products" -> connection("Product", objs("Product", sorted(search(products, a.get("query")), a.get("sortKey"))), a);
            case "collection" -> a.get("id") != null ? typed(node(a.get("id")), "Collection")
                    : byHandle(collections, "Collection", a.get("handle"));
            case "collectionByHandle" -> byHandle(collections, "Collection", a.get("handle"));
            case "collections" -> connection("Collection", objs("Collection", sorted(collections, a.get("sortKey"))), a);
            default -> UNKNOWN;
        };
    }

    private Object product(Object src, String f, Map<String, Object> a) {
        Map<String, Object> p = map(src);
        List<Map<String, Object>> vs = maps(p.get("variants")), imgs = maps(p.get("images"));
        return switch (f) {
            case "id" -> GID + "Product/" + p.get("id");
            case "title", "handle", "productType", "vendor", "tags", "descriptionHtml", "createdAt", "publishedAt", "updatedAt" -> p.get(f);
            case "description" -> text(p.get("descriptionHtml"), a.get("truncateAt"));
            case "availableForSale" -> vs.stream().anyMatch(v -> stock(v) > 0);
            case "totalInventory" -> vs.stream().mapToInt(this::stock).sum();
            case "onlineStoreUrl" -> "https://" + domain + "/products/" + p.get("handle");
            // Always false here; the Storefront API answers from the product's own setting, which
            // is true for products that can only be bought under a selling plan.
            case "requiresSellingPlan" -> false;
            case "featuredImage" -> imgs.isEmpty() ? null : new Obj("Image", imgs.get(0));
            case "images" -> connection("Image", objs("Image", imgs), a);
            case "media" -> connection("Media", imgs.stream().map(this::mediaImage).toList(), a);
            case "options" -> {
                List<Map<String, Object>> options = maps(p.get("options"));
                List<Obj> out = new ArrayList<>();
                for (int i = 0; i < options.size(); i++) {
                    out.add(new Obj("ProductOption", fields("id", GID + "ProductOption/" + p.get("id") + (i + 1),
                            "name", options.get(i).get("name"), "values", options.get(i).get("values"))));
                }
                yield out;
            }
            case "variants" -> connection("ProductVariant", objs("ProductVariant", vs), a);
            case "variantBySelectedOptions" -> vs.stream()
                    .filter(v -> maps(a.get("selectedOptions")).stream()
                            .allMatch(o -> String.valueOf(o.get("value")).equals(map(v.get("options")).get(str(o.get("name"))))))
                    .findFirst().map(v -> new Obj("ProductVariant", v)).orElse(null);
            case "collections" -> connection("Collection", objs("Collection",
                    collections.stream().filter(c -> list(c.get("products")).contains(p.get("id"))).toList()), a);
            case "priceRange", "compareAtPriceRange" -> {
                String key = f.equals("priceRange") ? "price" : "compareAtPrice";
                List<BigDecimal> prices = vs.stream().map(v -> decimal(v.get(key) == null ? "0" : v.get(key))).sorted().toList();
                yield new Obj("ProductPriceRange",
                        fields("minVariantPrice", money(prices.get(0)), "maxVariantPrice", money(prices.get(prices.size() - 1))));
            }
            case "sellingPlanGroups" -> connection("SellingPlanGroup", objs("SellingPlanGroup", maps(p.get("sellingPlanGroups"))), a);
            case "metafields" -> connection("Metafield", objs("Metafield", maps(p.get("metafields"))), a);
            // The metafield field gives null for any namespace and key here, whereas the
            // Storefront API looks the metafield up by them.
            case "metafield" -> null;
            default -> UNKNOWN;
        };
    }

    private Object variant(Object src, String f, Map<String, Object> a) {
        Map<String, Object> v = map(src);
        return switch (f) {
            case "id" -> GID + "ProductVariant/" + v.get("id");
            case "title", "sku", "weight" -> v.get(f);
            // The shop's single weight unit stands for every variant here, while the Storefront
            // API gives each variant its own unit.
            case "weightUnit" -> shop.get("weightUnit");
            case "availableForSale" -> stock(v) > 0;
            case "currentlyNotInStock" -> false; // inventory policy "deny": out of stock means not for sale
            case "quantityAvailable" -> stock(v);
            // Fixed at true, whereas the Storefront API reports each variant's own shipping
            // setting.
            case "requiresShipping" -> true;
            case "price" -> decimal(v.get("price")).toPlainString(); // 2022-04: Decimal (deprecated) beside priceV2
            case "priceV2" -> money(v.get("price"));
            case "compareAtPrice" -> v.get("compareAtPrice") == null ? null : decimal(v.get("compareAtPrice")).toPlainString();
            case "compareAtPriceV2" -> v.get("compareAtPrice") == null ? null : money(v.get("compareAtPrice"));
            // Always null here, while the Storefront API fills it for variants that have a unit
            // price measurement.
            case "unitPrice" -> null;
            case "selectedOptions" -> map(v.get("options")).entrySet().stream()
                    .map(e -> new Obj("SelectedOption", fields("name", e.getKey(), "value", e.getValue()))).toList();
            case "image" -> typed(images.get(str(v.get("image"))), "Image");
            case "product" -> new Obj("Product", productOf.get(str(v.get("id"))));
            case "sellingPlanAllocations" -> connection("SellingPlanAllocation", plans(v).stream().map(plan -> allocation(v, plan)).toList(), a);
            // A variant never has metafields here, unlike on the Storefront API.
            case "metafields" -> connection("Metafield", List.of(), a);
            // Null for any namespace and key, as on products above.
            case "metafield" -> null;
            default -> UNKNOWN;
        };
    }

    private Object image(Object src, String f, Map<String, Object> a) {
        Map<String, Object> img = map(src);
        return switch (f) {
            case "id" -> GID + "ProductImage/" + img.get("id");
            case "url" -> transformed(str(img.get("url")), a.get("transform") == null ? Map.of() : map(a.get("transform")));
            case "transformedSrc" -> transformed(str(img.get("url")), a);
            case "originalSrc", "src" -> img.get("url");
            case "altText", "width", "height" -> img.get(f);
            default -> UNKNOWN;
        };
    }

    private Object collection(Object src, String f, Map<String, Object> a) {
        Map<String, Object> c = map(src);
        return switch (f) {
            case "id" -> GID + "Collection/" + c.get("id");
            case "title", "handle", "descriptionHtml", "updatedAt" -> c.get(f);
            case "description" -> text(c.get("descriptionHtml"), a.get("truncateAt"));
            case "onlineStoreUrl" -> "https://" + domain + "/collections/" + c.get("handle");
            case "image" -> typed(c.get("image"), "Image");
            case "products" -> connection("Product", objs("Product", sorted(
                    list(c.get("products")).stream().map(id -> find(products, str(id))).toList(), a.get("sortKey"))), a);
            // A collection never has metafields here, unlike on the Storefront API, and the
            // metafield field below is null for any key.
            case "metafields" -> connection("Metafield", List.of(), a);
            case "metafield" -> null;
            default -> UNKNOWN;
        };
    }

    // ---- selling plans (catalog: a product's sellingPlanGroups, each plan with a percentageOff) ----

    private Object sellingPlanGroup(Object src, String f, Map<String, Object> a) {
        Map<String, Object> g = map(src);
        return switch (f) {
            case "name" -> g.get(f);
            // Always null here, while the Storefront API names the app that made the group.
            case "appName" -> null;
            case "options" -> objs("SellingPlanGroupOption", maps(g.get("options")));
            case "sellingPlans" -> connection("SellingPlan", objs("SellingPlan", maps(g.get("sellingPlans"))), a);
            default -> UNKNOWN;
        };
    }

    private Object sellingPlan(Object src, String f, Map<String, Object> a) {
        Map<String, Object> plan = map(src);
        return switch (f) {
            case "id" -> GID + "SellingPlan/" + plan.get("id");
            case "name" -> plan.get(f);
            // Plans never have a description here, and every plan counts as recurring, whatever
            // the Storefront API would say for the plan.
            case "description" -> null;
            case "recurringDeliveries" -> true;
            case "options" -> objs("SellingPlanOption", maps(plan.get("options")));
            case "priceAdjustments" -> List.of(new Obj("SellingPlanPriceAdjustment", fields("orderCount", null, "adjustmentValue",
                    new Obj("SellingPlanPercentagePriceAdjustment", fields("adjustmentPercentage", plan.get("percentageOff"))))));
            default -> UNKNOWN;
        };
    }

    /** The selling plans of a variant's product. */
    List<Map<String, Object>> plans(Map<String, Object> v) {
        return maps(productOf.get(str(v.get("id"))).get("sellingPlanGroups")).stream().flatMap(g -> maps(g.get("sellingPlans")).stream()).toList();
    }

    /** The plan of the variant's product that a SellingPlan gid names, or null. */
    Map<String, Object> plan(Map<String, Object> v, Object id) {
        String[] g = gid(id);
        return plans(v).stream().filter(p -> g != null && g[0].equals("SellingPlan") && str(p.get("id")).equals(g[1])).findFirst().orElse(null);
    }

    /** The variant's price, less the plan's percentageOff when a plan is given. */
    static BigDecimal price(Map<String, Object> v, Map<String, Object> plan) {
        BigDecimal price = decimal(v.get("price"));
        return plan == null ? price : price.multiply(BigDecimal.valueOf(100).subtract(decimal(plan.get("percentageOff"))))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    /** The variant sold under the plan: one delivery at the plan's price, compared with the plain price. */
    Obj allocation(Map<String, Object> v, Map<String, Object> plan) {
        Obj price = money(price(v, plan));
        return new Obj("SellingPlanAllocation", fields("sellingPlan", new Obj("SellingPlan", plan), "priceAdjustments",
                List.of(new Obj("SellingPlanAllocationPriceAdjustment", fields("price", price, "perDeliveryPrice", price,
                        "compareAtPrice", money(v.get("price")), "unitPrice", null)))));
    }

    private Object localization(Object country, String f, Map<String, Object> a) {
        return switch (f) {
            case "availableCountries" -> countries;
            case "country" -> country(country) != null ? country(country) : country(shop.get("country"));
            // Only English is offered here, whatever the shop has set up, while the Storefront API
            // lists the languages the shop has enabled.
            case "availableLanguages" -> List.of(ENGLISH);
            case "language" -> ENGLISH;
            default -> UNKNOWN;
        };
    }

    // ---- lookups ----

    private Obj country(Object isoCode) {
        return countries.stream().filter(c -> map(c.src()).get("isoCode").equals(str(isoCode))).findFirst().orElse(null);
    }

    /** The object a gid names, or null; a malformed id is a query error, as on the real API. */
    Obj node(Object id) {
        String[] g = gid(id);
        if (g == null) throw new QueryError("Invalid global id '" + id + "'");
        return switch (g[0]) {
            case "Product" -> typed(find(products, g[1]), "Product");
            case "ProductVariant" -> typed(variants.get(g[1]), "ProductVariant");
            case "Collection" -> typed(find(collections, g[1]), "Collection");
            case "MediaImage" -> images.containsKey(g[1]) ? mediaImage(images.get(g[1])) : null;
            case "Cart" -> carts.obj(g[1]);
            default -> nodeTypes.containsKey(g[0]) ? nodeTypes.get(g[0]).apply(g[1]) : null;
        };
    }

    /** {type, id} of a gid (plain, or base64 as older clients send), or null. */
    static String[] gid(Object id) {
        String s = String.valueOf(id);
        if (!s.startsWith(GID)) {
            try {
                s = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException notBase64) {
                return null;
            }
        }
        Matcher m = GID_FORM.matcher(s);
        return m.matches() ? new String[] {m.group(1), m.group(2)} : null;
    }

    Map<String, Object> variantById(Object gid) {
        String[] g = gid(gid);
        return g != null && g[0].equals("ProductVariant") ? variants.get(g[1]) : null;
    }

    /** "Product title - Variant title" (just the product title for a default variant). */
    String label(Map<String, Object> v) {
        String title = str(productOf.get(str(v.get("id"))).get("title"));
        return "Default Title".equals(v.get("title")) ? title : title + " - " + v.get("title");
    }

    int stock(Map<String, Object> v) { return ((Number) v.get("stock")).intValue(); }

    Obj money(Object amount) {
        return new Obj("MoneyV2", fields("amount", decimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString(), "currencyCode", currency));
    }

    private Obj mediaImage(Map<String, Object> img) {
        Obj image = new Obj("Image", img);
        return new Obj("MediaImage", fields("id", GID + "MediaImage/" + img.get("id"), "alt", img.get("altText"),
                "mediaContentType", "IMAGE", "image", image, "previewImage", image));
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String id) {
        return list.stream().filter(x -> str(x.get("id")).equals(id)).findFirst().orElse(null);
    }

    private static Obj byHandle(List<Map<String, Object>> list, String type, Object handle) {
        return list.stream().filter(x -> x.get("handle").equals(handle)).findFirst().map(x -> new Obj(type, x)).orElse(null);
    }

    private static Obj typed(Object src, String type) {
        if (src instanceof Obj o) return o.type().equals(type) ? o : null;
        return src == null ? null : new Obj(type, src);
    }

    private static List<Obj> objs(String type, List<Map<String, Object>> list) {
        return list.stream().map(x -> new Obj(type, x)).toList();
    }

    /**
     * Products matching every term of a search: words (prefixes of any word of title, type, vendor,
     * tags, description), or field:value with title, tag, product_type, vendor, available_for_sale
     * (value* is a prefix).
     */
    private List<Map<String, Object>> search(List<Map<String, Object>> list, Object query) {
        if (query == null) return list;
        List<String> terms = new ArrayList<>();
        Matcher m = Pattern.compile("[\\w-]+:\"[^\"]*\"|\"[^\"]*\"|\\S+").matcher(query.toString());
        while (m.find()) if (!m.group().equals("AND")) terms.add(m.group());
        // Only the word AND is dropped, so OR and NOT stay as terms that each product must also
        // match, whereas the Storefront API's search syntax treats them as operators.
        return list.stream().filter(p -> terms.stream().allMatch(t -> matches(p, t))).toList();
    }

    private boolean matches(Map<String, Object> p, String term) {
        int colon = term.indexOf(':');
        String field = colon < 0 ? "" : term.substring(0, colon), value = term.substring(colon + 1).replace("\"", "").toLowerCase();
        boolean prefix = field.isEmpty() || value.endsWith("*");
        String wanted = value.replace("*", "");
        List<String> texts = switch (field) {
            case "" -> Stream.concat(Stream.of(p.get("title"), p.get("productType"), p.get("vendor"), text(p.get("descriptionHtml"), null)),
                    list(p.get("tags")).stream()).map(String::valueOf).toList();
            case "title" -> List.of(str(p.get("title")));
            case "tag" -> list(p.get("tags")).stream().map(String::valueOf).toList();
            case "product_type" -> List.of(str(p.get("productType")));
            case "vendor" -> List.of(str(p.get("vendor")));
            case "available_for_sale" -> List.of(String.valueOf(maps(p.get("variants")).stream().anyMatch(v -> stock(v) > 0)));
            default -> List.of();
        };
        return texts.stream().map(String::toLowerCase).anyMatch(t -> t.equals(wanted)
                || Stream.of(t.split("[^\\p{L}\\p{N}]+")).anyMatch(w -> prefix ? w.startsWith(wanted) : w.equals(wanted)));
    }

    /** Sorted by a sortKey (TITLE, PRICE, CREATED(_AT), UPDATED_AT, ID, PRODUCT_TYPE, VENDOR); others keep the catalog order. */
    private List<Map<String, Object>> sorted(List<Map<String, Object>> list, Object sortKey) {
        Comparator<Map<String, Object>> order = switch (String.valueOf(sortKey)) {
            case "TITLE" -> Comparator.comparing(x -> str(x.get("title")));
            case "CREATED", "CREATED_AT" -> Comparator.comparing(x -> str(x.get("createdAt")));
            case "UPDATED_AT" -> Comparator.comparing(x -> str(x.get("updatedAt")));
            case "PRODUCT_TYPE" -> Comparator.comparing(x -> str(x.get("productType")));
            case "VENDOR" -> Comparator.comparing(x -> str(x.get("vendor")));
            case "ID" -> Comparator.comparingLong(x -> ((Number) x.get("id")).longValue());
            case "PRICE" -> Comparator.comparing(
                    x -> maps(x.get("variants")).stream().map(v -> decimal(v.get("price"))).min(Comparator.naturalOrder()).orElseThrow());
            default -> null;
        };
        // Sort keys not handled above, such as BEST_SELLING or RELEVANCE, keep the catalog order
        // here, while the Storefront API sorts by them.
        if (order == null) return list;
        List<Map<String, Object>> out = new ArrayList<>(list);
        out.sort(order);
        return out;
    }

    /** The image url with an ImageTransformInput (maxWidth, maxHeight, crop, scale, preferredContentType) as query parameters. */
    private static String transformed(String url, Map<String, Object> t) {
        StringBuilder b = new StringBuilder(url);
        String[][] names = {{"maxWidth", "width"}, {"maxHeight", "height"}, {"crop", "crop"}, {"scale", "scale"},
                {"preferredContentType", "format"}};
        for (String[] n : names) {
            if (t.get(n[0]) == null) continue;
            b.append(b.indexOf("?") < 0 ? '?' : '&').append(n[1]).append('=').append(t.get(n[0]).toString().toLowerCase());
        }
        return b.toString();
    }

    /** HTML as plain text, cut at truncateAt characters with an ellipsis. */
    private static String text(Object html, Object truncateAt) {
        String t = String.valueOf(html).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("\\s+", " ").strip();
        Integer max = GraphQL.integer(truncateAt);
        return max != null && t.length() > max ? t.substring(0, Math.max(0, max - 1)) + "…" : t;
    }

    // ---- plain JSON values ----

    static BigDecimal decimal(Object o) { return new BigDecimal(o.toString()); }

    static String str(Object o) { return o == null ? null : o.toString(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) { return o == null ? List.of() : (List<Map<String, Object>>) o; }

    static List<?> list(Object o) { return o == null ? List.of() : o instanceof List<?> l ? l : List.of(o); }

    /** An ordered map of key, value pairs (values may be null). */
    static Map<String, Object> fields(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
