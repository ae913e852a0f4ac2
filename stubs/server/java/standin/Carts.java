// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: carts kept in memory, their GraphQL types and the cart mutations.
package standin;

import standin.GraphQL.Obj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static standin.GraphQL.UNKNOWN;
import static standin.Storefront.GID;
import static standin.Storefront.fields;
import static standin.Storefront.list;
import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * Carts of this server process. A line added with a sellingPlanId of its product's plans keeps that
 * plan and its price (another plan id is refused). Costs: subtotal = sum of price x quantity; tax is the shop's
 * taxRate (19 %) added on top (taxesIncluded false in shop.json: totalAmount = subtotal + tax; with
 * taxesIncluded true the tax is the share inside the subtotal and totalAmount = subtotal); no duty.
 * Stock: a line never holds more than the variant's stock. A line asking for more is capped at the
 * stock with the userError "Only N items were added to your cart due to availability."; a variant
 * out of stock is not added ("Title - Variant is out of stock."). userErrors leave the cart unchanged
 * for that line only; the other lines of the same call apply.
 */
final class Carts {
    /**
     * Only these eight cart mutations are served here; others that the Storefront API defines,
     * such as cartSelectedDeliveryOptionsUpdate, reach the UNKNOWN answer instead of acting on the
     * cart.
     */
    private static final Set<String> MUTATIONS = Set.of("cartCreate", "cartLinesAdd", "cartLinesUpdate", "cartLinesRemove",
            "cartBuyerIdentityUpdate", "cartNoteUpdate", "cartAttributesUpdate", "cartDiscountCodesUpdate");

    private final Storefront store;
    private final Map<String, Cart> carts = new HashMap<>();

    private static final class Cart {
        final String token = UUID.randomUUID().toString().replace("-", ""), createdAt = now();
        String updatedAt = createdAt, note;
        Map<String, String> attributes = new LinkedHashMap<>();
        final Map<String, Object> buyer = fields("email", null, "phone", null, "countryCode", null);
        List<String> discountCodes = List.of();
        final List<Line> lines = new ArrayList<>();
        int lastLine;
    }

    private static final class Line {
        final String id;
        Map<String, Object> variant;
        int quantity;
        Map<String, String> attributes;
        final Map<String, Object> plan; // the selling plan the line was added with, or null

        Line(Cart cart, Map<String, Object> variant, int quantity, Map<String, String> attributes, Map<String, Object> plan) {
            this.id = GID + "CartLine/" + ++cart.lastLine + "?cart=" + cart.token;
            this.variant = variant;
            this.quantity = quantity;
            this.attributes = attributes;
            this.plan = plan;
        }
    }

    Carts(Storefront store) { this.store = store; }

    void register(GraphQL.Schema schema) {
        schema.types.put("Mutation", this::mutation);
        schema.types.put("Cart", this::cart);
        schema.types.put("CartLine", this::line);
        schema.maps("Attribute", "CartUserError", "CartDiscountCode", "CartBuyerIdentity", "CartCost", "CartEstimatedCost",
                "CartLineCost", "CartLineEstimatedCost");
        for (String m : MUTATIONS) schema.maps(payload(m));
        schema.connections("CartLine");
    }

    Obj obj(String token) { return carts.containsKey(token) ? new Obj("Cart", carts.get(token)) : null; }

    private static String payload(String mutation) { return "C" + mutation.substring(1) + "Payload"; }

    private Object mutation(Object root, String f, Map<String, Object> a) {
        if (!MUTATIONS.contains(f)) return UNKNOWN;
        List<Obj> errors = new ArrayList<>();
        Cart c;
        if (f.equals("cartCreate")) {
            Map<String, Object> in = a.get("input") == null ? Map.of() : map(a.get("input"));
            c = new Cart();
            carts.put(c.token, c);
            c.note = str(in.get("note"));
            c.attributes = attributeInput(in.get("attributes"));
            c.discountCodes = list(in.get("discountCodes")).stream().map(String::valueOf).toList();
            buyer(c, in.get("buyerIdentity"), List.of("input", "buyerIdentity"), errors);
            add(c, in.get("lines"), List.of("input", "lines"), errors);
        } else {
            Obj found = store.node(a.get("cartId"));
            c = found != null && found.src() instanceof Cart cart ? cart : null;
            if (c == null) errors.add(error(List.of("cartId"), "The specified cart does not exist.", "INVALID"));
            else switch (f) {
                case "cartLinesAdd" -> add(c, a.get("lines"), List.of("lines"), errors);
                case "cartLinesUpdate" -> update(c, maps(a.get("lines")), errors);
                case "cartLinesRemove" -> remove(c, list(a.get("lineIds")), errors);
                case "cartBuyerIdentityUpdate" -> buyer(c, a.get("buyerIdentity"), List.of("buyerIdentity"), errors);
                case "cartNoteUpdate" -> c.note = str(a.get("note"));
                case "cartAttributesUpdate" -> c.attributes = attributeInput(a.get("attributes"));
                case "cartDiscountCodesUpdate" -> c.discountCodes = list(a.get("discountCodes")).stream().map(String::valueOf).toList();
                default -> throw new IllegalStateException(f);
            }
            if (c != null) c.updatedAt = now();
        }
        return new Obj(payload(f), fields("cart", c == null ? null : new Obj("Cart", c), "userErrors", errors));
    }

    private void add(Cart c, Object lines, List<String> path, List<Obj> errors) {
        List<Map<String, Object>> in = maps(lines);
        for (int i = 0; i < in.size(); i++) {
            List<String> at = path(path, i);
            Map<String, Object> l = in.get(i), v = variant(l.get("merchandiseId"), at, errors);
            Integer q = l.get("quantity") == null ? Integer.valueOf(1) : GraphQL.integer(l.get("quantity"));
            if (v == null) continue;
            if (q == null || q < 1) {
                errors.add(error(path(at, "quantity"), "The quantity must be at least 1.", "INVALID"));
            } else if (l.get("sellingPlanId") != null && !l.get("sellingPlanId").toString().isEmpty()
                    && store.plan(v, l.get("sellingPlanId")) == null) {
                errors.add(error(path(at, "sellingPlanId"),
                        "The selling plan with id " + l.get("sellingPlanId") + " does not exist.", "INVALID"));
            } else {
                Map<String, String> attrs = attributeInput(l.get("attributes"));
                Map<String, Object> plan = store.plan(v, l.get("sellingPlanId"));
                Line same = c.lines.stream().filter(x -> x.variant == v && x.plan == plan && x.attributes.equals(attrs)).findFirst().orElse(null);
                int quantity = stocked(v, (same == null ? 0 : same.quantity) + q, at, errors);
                if (quantity == 0) continue;
                if (same == null) c.lines.add(new Line(c, v, quantity, attrs, plan));
                else same.quantity = quantity;
            }
        }
    }

    private void update(Cart c, List<Map<String, Object>> in, List<Obj> errors) {
        for (int i = 0; i < in.size(); i++) {
            List<String> at = path(List.of("lines"), i);
            Map<String, Object> l = in.get(i);
            Line line = line(c, l.get("id"));
            if (line == null) {
                errors.add(error(path(at, "id"), "The cart line with id " + l.get("id") + " does not exist.", "INVALID"));
                continue;
            }
            Map<String, Object> v = l.get("merchandiseId") == null ? line.variant : variant(l.get("merchandiseId"), at, errors);
            Integer q = l.get("quantity") == null ? Integer.valueOf(line.quantity) : GraphQL.integer(l.get("quantity"));
            if (v == null) continue;
            if (q == null || q < 0) {
                errors.add(error(path(at, "quantity"), "The quantity must be at least 0.", "INVALID"));
            } else if (q == 0) {
                c.lines.remove(line);
            } else if ((q = stocked(v, q, at, errors)) > 0) {
                line.variant = v;
                line.quantity = q;
                if (l.get("attributes") != null) line.attributes = attributeInput(l.get("attributes"));
            }
        }
    }

    private void remove(Cart c, List<?> ids, List<Obj> errors) {
        for (int i = 0; i < ids.size(); i++) {
            Line line = line(c, ids.get(i));
            if (line != null) c.lines.remove(line);
            else errors.add(error(path(List.of("lineIds"), i), "The cart line with id " + ids.get(i) + " does not exist.", "INVALID"));
        }
    }

    /** Sets the given email, phone and countryCode; customerAccessToken is accepted, customer stays null. */
    private void buyer(Cart c, Object input, List<String> path, List<Obj> errors) {
        if (input == null) return;
        Map<String, Object> in = map(input);
        for (String k : List.of("email", "phone", "countryCode")) {
            if (!in.containsKey(k)) continue;
            Object value = in.get(k);
            if (k.equals("email") && value != null && !value.toString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                errors.add(error(path(path, "email"), "Email is invalid", "INVALID"));
            } else {
                c.buyer.put(k, value);
            }
        }
    }

    /** The quantity a line may hold: q, or the stock with a userError when q exceeds it (0: out of stock). */
    private int stocked(Map<String, Object> v, int q, List<String> at, List<Obj> errors) {
        int stock = store.stock(v);
        if (stock <= 0) {
            errors.add(error(path(at, "quantity"), store.label(v) + " is out of stock.", "INVALID"));
            return 0;
        }
        if (q <= stock) return q;
        errors.add(error(path(at, "quantity"), "Only " + stock + (stock == 1 ? " item was" : " items were")
                + " added to your cart due to availability.", "INVALID"));
        return stock;
    }

    private Map<String, Object> variant(Object id, List<String> at, List<Obj> errors) {
        Map<String, Object> v = store.variantById(id);
        if (v == null) errors.add(error(path(at, "merchandiseId"), "The merchandise with id " + id + " does not exist.", "INVALID"));
        return v;
    }

    private static Line line(Cart c, Object id) {
        return c.lines.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
    }

    // ---- types ----

    private Object cart(Object src, String f, Map<String, Object> a) {
        Cart c = (Cart) src;
        return switch (f) {
            case "id" -> GID + "Cart/" + c.token;
            case "checkoutUrl" -> "https://" + store.domain + "/cart/c/" + c.token;
            case "createdAt" -> c.createdAt;
            case "updatedAt" -> c.updatedAt;
            case "note" -> c.note;
            case "attributes" -> attributeObjs(c.attributes);
            case "attribute" -> attribute(c.attributes, a.get("key"));
            case "discountCodes" -> c.discountCodes.stream() // no discounts are set up: no code applies
                    .map(code -> new Obj("CartDiscountCode", fields("code", code, "applicable", false))).toList();
            // Always empty in this stub, since it never applies a discount, whereas the Storefront
            // API lists the allocations of any discount that applies.
            case "discountAllocations" -> List.of();
            case "buyerIdentity" -> {
                Map<String, Object> b = new LinkedHashMap<>(c.buyer);
                // Always null here, unlike the Storefront API, which returns the customer once a
                // valid customerAccessToken was given in the buyer identity.
                b.put("customer", null);
                // Always empty here; the Storefront API returns the delivery address preferences
                // that were set on the buyer identity.
                b.put("deliveryAddressPreferences", List.of());
                yield new Obj("CartBuyerIdentity", b);
            }
            case "cost", "estimatedCost" -> cost(c, f.equals("cost") ? "CartCost" : "CartEstimatedCost");
            case "lines" -> GraphQL.connection("CartLine", c.lines.stream().map(l -> new Obj("CartLine", l)).toList(), a);
            case "totalQuantity" -> c.lines.stream().mapToInt(l -> l.quantity).sum();
            default -> UNKNOWN;
        };
    }

    private Object line(Object src, String f, Map<String, Object> a) {
        Line l = (Line) src;
        BigDecimal amount = subtotal(l);
        Object compareAt = l.variant.get("compareAtPrice");
        return switch (f) {
            case "id" -> l.id;
            case "quantity" -> l.quantity;
            case "merchandise" -> new Obj("ProductVariant", l.variant);
            case "attributes" -> attributeObjs(l.attributes);
            case "attribute" -> attribute(l.attributes, a.get("key"));
            // Empty for every line in this stub; the Storefront API fills it with the line's share
            // of any applied discount.
            case "discountAllocations" -> List.of();
            case "sellingPlanAllocation" -> l.plan == null ? null : store.allocation(l.variant, l.plan);
            case "estimatedCost" -> new Obj("CartLineEstimatedCost",
                    fields("subtotalAmount", store.money(amount), "totalAmount", store.money(amount)));
            case "cost" -> new Obj("CartLineCost", fields("subtotalAmount", store.money(amount), "totalAmount", store.money(amount),
                    "amountPerQuantity", store.money(Storefront.price(l.variant, l.plan)),
                    "compareAtAmountPerQuantity", compareAt == null ? null : store.money(compareAt)));
            default -> UNKNOWN;
        };
    }

    private Obj cost(Cart c, String type) {
        BigDecimal subtotal = c.lines.stream().map(Carts::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal rate = Storefront.decimal(store.shop.get("taxRate"));
        boolean included = Boolean.TRUE.equals(store.shop.get("taxesIncluded"));
        BigDecimal tax = included ? subtotal.subtract(subtotal.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP))
                : subtotal.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        return new Obj(type, fields("subtotalAmount", store.money(subtotal),
                "totalAmount", store.money(included ? subtotal : subtotal.add(tax)), "totalTaxAmount", store.money(tax),
                "totalDutyAmount", null, "checkoutChargeAmount", store.money(subtotal)));
    }

    private static BigDecimal subtotal(Line l) {
        return Storefront.price(l.variant, l.plan).multiply(BigDecimal.valueOf(l.quantity));
    }

    // ---- helpers ----

    private static Map<String, String> attributeInput(Object input) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, Object> kv : maps(input)) out.put(str(kv.get("key")), str(kv.get("value")));
        return out;
    }

    private static List<Obj> attributeObjs(Map<String, String> attrs) {
        return attrs.entrySet().stream().map(e -> new Obj("Attribute", fields("key", e.getKey(), "value", e.getValue()))).toList();
    }

    private static Obj attribute(Map<String, String> attrs, Object key) {
        return attrs.containsKey(key) ? new Obj("Attribute", fields("key", key, "value", attrs.get(key))) : null;
    }

    private static Obj error(List<String> field, String message, String code) {
        return new Obj("CartUserError", fields("field", field, "message", message, "code", code));
    }

    private static List<String> path(List<String> base, Object next) {
        List<String> out = new ArrayList<>(base);
        out.add(String.valueOf(next));
        return out;
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
}
