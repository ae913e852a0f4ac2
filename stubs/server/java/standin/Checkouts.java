// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: checkouts kept in memory, the card vault, the billing service and the web checkout page.
package standin;

import standin.GraphQL.Obj;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.YearMonth;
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
import static standin.Storefront.decimal;
import static standin.Storefront.fields;
import static standin.Storefront.list;
import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * Checkouts of this server process (Storefront 2022-04 checkout mutations). Costs: the lines'
 * subtotal less the discount code (percentage or fixed amount, spread over the lines), plus the
 * chosen shipping rate, plus the shop's tax (19 %) on the discounted lines; applied gift cards pay
 * from their balance in turn and paymentDue is what is left. Shipping rates come from the zone of
 * the shipping address's country (stubs/server/data/checkout.json) by the lines' weight and
 * subtotal. Payment: the card goes to the vault (POST https://&lt;shop&gt;/card-vault/sessions),
 * checkoutCompleteWithCreditCardV2 charges the vault session through the billing service, which
 * declines every charge unless a test has called {@link #billingPays(boolean)}; a checkout with
 * nothing due completes with checkoutCompleteFree. A completed checkout places its order with the
 * Admin API's orders (Orders.place: among the customer's orders when its e-mail is a customer's)
 * and takes the used amounts off the gift cards. The web checkout page is the
 * checkout's webUrl (https://&lt;shop&gt;/checkouts/&lt;token&gt;): it pays the same way and reports
 * the order to the app's bridge (AndroidBridge.success).
 */
public final class Checkouts {
    private static final String PAYS = "standin.billing.pays";
    private static final Set<String> MUTATIONS = Set.of("checkoutCreate", "checkoutLineItemsReplace", "checkoutShippingAddressUpdateV2",
            "checkoutShippingLineUpdate", "checkoutDiscountCodeApplyV2", "checkoutDiscountCodeRemove", "checkoutGiftCardsAppend",
            "checkoutGiftCardRemoveV2", "checkoutEmailUpdateV2", "checkoutAttributesUpdateV2", "checkoutCompleteWithCreditCardV2",
            "checkoutCompleteFree");

    /** Tests only: the billing service pays (true) or declines (false, the default) the charges that follow. */
    public static void billingPays(boolean pays) {
        System.setProperty(PAYS, String.valueOf(pays)); // a property: the server may run in another class loader
    }

    private final Storefront store;
    private final Map<String, Map<String, Object>> discounts = new HashMap<>(), giftCards = new HashMap<>();
    private final List<Map<String, Object>> zones;
    private final Map<String, Checkout> checkouts = new HashMap<>();
    private final Map<String, Map<String, Object>> vault = new HashMap<>(), payments = new HashMap<>();
    private int lastLine, lastCard, lastPayment;

    private static final class Checkout {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final List<Line> lines = new ArrayList<>();
        final List<Map<String, Object>> cards = new ArrayList<>(); // {id, card}
        Map<String, String> attributes = new LinkedHashMap<>();
        Map<String, Object> address, rate, order;
        String email, note, code, completedAt;
    }

    private record Line(String id, Map<String, Object> variant, int quantity, Map<String, String> attributes) {}

    /** What a checkout costs now. */
    private record Costs(BigDecimal lines, Map<Line, BigDecimal> discounts, BigDecimal subtotal, BigDecimal shipping, BigDecimal tax,
                         BigDecimal total, List<BigDecimal> cardsUsed, BigDecimal due) {}

    private Checkouts(Path data, Storefront store) throws IOException {
        this.store = store;
        Map<String, Object> json = StandInServer.readJson(data.resolve("checkout.json"));
        for (Map<String, Object> d : maps(json.get("discountCodes"))) discounts.put(str(d.get("code")).toUpperCase(), d);
        for (Map<String, Object> g : maps(json.get("giftCards"))) giftCards.put(str(g.get("code")).toUpperCase(), new HashMap<>(g));
        zones = maps(json.get("shippingZones"));
    }

    static void routes(Path data, Storefront store) throws IOException {
        Checkouts c = new Checkouts(data, store);
        GraphQL.Schema schema = store.schema();
        GraphQL.Type query = schema.types.get("QueryRoot"), mutation = schema.types.get("Mutation");
        schema.types.put("QueryRoot", (src, f, a) -> c.query(query.field(src, f, a), f));
        schema.types.put("Mutation", (src, f, a) -> MUTATIONS.contains(f) ? c.mutation(f, a) : mutation.field(src, f, a));
        schema.types.put("Checkout", c::checkout);
        schema.types.put("CheckoutLineItem", c::line);
        schema.maps("AppliedGiftCard", "MailingAddress", "AvailableShippingRates", "ShippingRate", "CheckoutUserError", "DiscountAllocation",
                "DiscountCodeApplication", "AutomaticDiscountApplication", "ScriptDiscountApplication", "Payment");
        for (String m : MUTATIONS) schema.maps(m.substring(0, 1).toUpperCase() + m.substring(1) + "Payload");
        schema.connections("CheckoutLineItem", "DiscountApplication");
        schema.union("DiscountApplication", "DiscountCodeApplication", "AutomaticDiscountApplication", "ScriptDiscountApplication");
        store.nodeTypes.put("Checkout", token -> c.checkouts.containsKey(token) ? new Obj("Checkout", c.checkouts.get(token)) : null);
        store.nodeTypes.put("Payment", id -> c.payments.containsKey(id) ? new Obj("Payment", c.payments.get(id)) : null);
        StandInServer.route(store.domain + "/card-vault/sessions", c::vault);
        StandInServer.route(store.domain + "/checkouts/", c::page);
    }

    /** The shop's payment settings name the card vault. */
    private Object query(Object v, String f) {
        if (f.equals("shop") && v instanceof Obj shop && map(shop.src()).get("paymentSettings") instanceof Obj settings) {
            map(settings.src()).put("cardVaultUrl", "https://" + store.domain + "/card-vault/sessions");
        }
        return v;
    }

    // ---- mutations ----

    private Object mutation(String f, Map<String, Object> a) {
        synchronized (store) {
            List<Obj> errors = new ArrayList<>();
            Obj payment = null;
            Checkout c = null;
            if (f.equals("checkoutCreate")) {
                Map<String, Object> in = map(a.get("input"));
                c = new Checkout();
                lines(c, in.get("lineItems"), List.of("input", "lineItems"), errors);
                if (in.get("shippingAddress") != null) c.address = address(in.get("shippingAddress"), List.of("input", "shippingAddress"), errors);
                c.note = str(in.get("note"));
                c.attributes = attributes(in.get("customAttributes"));
                email(c, in.get("email"), List.of("input", "email"), errors);
                if (errors.isEmpty()) checkouts.put(c.token, c);
                else c = null;
            } else {
                Obj found = store.node(a.get("checkoutId"));
                c = found != null && found.src() instanceof Checkout checkout ? checkout : null;
                if (c == null) errors.add(error(List.of("checkoutId"), "Checkout does not exist", "INVALID"));
                else if (c.completedAt != null) errors.add(error(List.of("checkoutId"), "Checkout is already completed.", "ALREADY_COMPLETED"));
                else payment = change(c, f, a, errors);
            }
            Map<String, Object> out = fields("checkout", c == null ? null : new Obj("Checkout", c), "checkoutUserErrors", errors);
            if (f.equals("checkoutCompleteWithCreditCardV2")) out.put("payment", payment);
            return new Obj(f.substring(0, 1).toUpperCase() + f.substring(1) + "Payload", out);
        }
    }

    private Obj change(Checkout c, String f, Map<String, Object> a, List<Obj> errors) {
        switch (f) {
            case "checkoutLineItemsReplace" -> {
                List<Line> before = new ArrayList<>(c.lines);
                c.lines.clear();
                lines(c, a.get("lineItems"), List.of("lineItems"), errors);
                if (!errors.isEmpty()) {
                    c.lines.clear();
                    c.lines.addAll(before);
                }
            }
            case "checkoutShippingAddressUpdateV2" -> {
                Map<String, Object> address = address(a.get("shippingAddress"), List.of("shippingAddress"), errors);
                if (errors.isEmpty()) c.address = address;
            }
            case "checkoutShippingLineUpdate" -> {
                Map<String, Object> rate = rates(c).stream().filter(r -> r.get("handle").equals(a.get("shippingRateHandle"))).findFirst().orElse(null);
                if (rate == null) errors.add(error(List.of("shippingRateHandle"), "Shipping rate is not available for this checkout.", "INVALID"));
                else c.rate = rate;
            }
            case "checkoutDiscountCodeApplyV2" -> {
                String code = String.valueOf(a.get("discountCode")).trim().toUpperCase();
                if (!discounts.containsKey(code)) {
                    errors.add(error(List.of("discountCode"), "Unable to find a valid discount matching the code entered", "DISCOUNT_NOT_FOUND"));
                } else c.code = code;
            }
            case "checkoutDiscountCodeRemove" -> c.code = null;
            case "checkoutGiftCardsAppend" -> {
                List<?> codes = list(a.get("giftCardCodes"));
                for (int i = 0; i < codes.size(); i++) {
                    Map<String, Object> card = giftCards.get(String.valueOf(codes.get(i)).trim().toUpperCase());
                    List<String> at = List.of("giftCardCodes", String.valueOf(i));
                    if (card == null) errors.add(error(at, "Gift card code is invalid", "GIFT_CARD_NOT_FOUND"));
                    else if (decimal(card.get("balance")).signum() <= 0) errors.add(error(at, "Gift card has no funds left", "GIFT_CARD_DEPLETED"));
                    else if (c.cards.stream().anyMatch(x -> x.get("card") == card)) errors.add(error(at, "Gift card has already been applied", "GIFT_CARD_ALREADY_APPLIED"));
                    else c.cards.add(fields("id", GID + "AppliedGiftCard/" + ++lastCard, "card", card));
                }
            }
            case "checkoutGiftCardRemoveV2" -> {
                if (!c.cards.removeIf(x -> x.get("id").equals(a.get("appliedGiftCardId"))))
                    errors.add(error(List.of("appliedGiftCardId"), "Gift card is not applied to this checkout", "GIFT_CARD_NOT_FOUND"));
            }
            case "checkoutEmailUpdateV2" -> email(c, a.get("email"), List.of("email"), errors);
            case "checkoutAttributesUpdateV2" -> {
                Map<String, Object> in = map(a.get("input"));
                if (in.containsKey("note")) c.note = str(in.get("note"));
                if (in.containsKey("customAttributes")) c.attributes = attributes(in.get("customAttributes"));
            }
            case "checkoutCompleteWithCreditCardV2" -> {
                return pay(c, map(a.get("payment")), errors);
            }
            case "checkoutCompleteFree" -> {
                if (ready(c, errors) && costs(c).due().signum() > 0) errors.add(error(List.of("checkoutId"), "Payment is due on this checkout.", "INVALID"));
                else if (errors.isEmpty()) complete(c);
            }
            default -> throw new IllegalStateException(f);
        }
        if (c.rate != null && rates(c).stream().noneMatch(r -> r.get("handle").equals(c.rate.get("handle")))) c.rate = null;
        return null;
    }

    /** Charges the vault session for what is due: a Payment, ready at once (the billing service answers while asked). */
    private Obj pay(Checkout c, Map<String, Object> in, List<Obj> errors) {
        Map<String, Object> amount = map(in.get("paymentAmount"));
        String key = str(in.get("idempotencyKey"));
        for (Map<String, Object> p : payments.values()) if (key.equals(p.get("idempotencyKey")) && p.get("co") == c) return new Obj("Payment", p);
        if (!ready(c, errors)) return null;
        BigDecimal due = costs(c).due();
        if (due.signum() == 0) errors.add(error(List.of("payment"), "Nothing is due: complete the checkout without a payment.", "INVALID"));
        else if (!vault.containsKey(str(in.get("vaultId")))) errors.add(error(List.of("payment", "vaultId"), "The card session is invalid or has expired.", "INVALID"));
        else if (decimal(amount.get("amount")).compareTo(due) != 0) errors.add(error(List.of("payment", "paymentAmount"), "The payment amount does not match the amount due.", "PAYMENT_AMOUNT_MISMATCH"));
        if (!errors.isEmpty()) return null;
        String id = String.valueOf(++lastPayment), declined = charge();
        // The Payment is ready at once in this stub, and nextActionUrl is always null. The real
        // API processes a card payment asynchronously: clients poll the payment node until ready
        // is true. It can also return a nextActionUrl for an extra authentication step such as 3-D
        // Secure, which this stub never asks for.
        Map<String, Object> p = fields("id", GID + "Payment/" + id, "idempotencyKey", key, "ready", true, "test", Boolean.TRUE.equals(in.get("test")),
                "errorMessage", declined, "nextActionUrl", null, "amountV2", store.money(due), "checkout", new Obj("Checkout", c), "co", c);
        payments.put(id, p);
        if (declined == null) complete(c);
        return new Obj("Payment", p);
    }

    /** The billing service's answer to a charge: null when paid, else why it was declined. */
    private static String charge() {
        return Boolean.getBoolean(PAYS) ? null : "Your card was declined.";
    }

    /** Whether the checkout can be completed: lines, an e-mail, a shipping address and, when it ships, a rate. */
    private boolean ready(Checkout c, List<Obj> errors) {
        if (c.lines.isEmpty()) errors.add(error(List.of("checkoutId"), "Checkout has no line items.", "EMPTY"));
        else if (c.email == null) errors.add(error(List.of("email"), "Email can't be blank", "BLANK"));
        else if (c.address == null) errors.add(error(List.of("shippingAddress"), "Shipping address can't be blank", "BLANK"));
        else if (c.rate == null) errors.add(error(List.of("shippingLine"), "Shipping rate can't be blank", "BLANK"));
        return errors.isEmpty();
    }

    private void complete(Checkout c) {
        Costs costs = costs(c);
        for (int i = 0; i < c.cards.size(); i++) {
            Map<String, Object> card = map(c.cards.get(i).get("card"));
            card.put("balance", decimal(card.get("balance")).subtract(costs.cardsUsed().get(i)).toPlainString());
        }
        c.completedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        List<Map<String, Object>> items = new ArrayList<>();
        for (Line l : c.lines) items.add(fields("variant", l.variant(), "quantity", l.quantity(), "discounted", price(l).subtract(costs.discounts().get(l))));
        c.order = Orders.current.place(c.email, items, costs.total(), c.completedAt);
    }

    private void lines(Checkout c, Object input, List<String> path, List<Obj> errors) {
        List<Map<String, Object>> in = maps(input);
        for (int i = 0; i < in.size(); i++) {
            Map<String, Object> l = in.get(i), v = store.variantById(l.get("variantId"));
            Integer q = GraphQL.integer(l.get("quantity"));
            List<String> at = new ArrayList<>(path);
            at.add(String.valueOf(i));
            if (v == null) errors.add(error(at, "Variant with id " + l.get("variantId") + " does not exist", "INVALID"));
            else if (q == null || q < 1) errors.add(error(at, "Quantity must be greater than or equal to 1", "GREATER_THAN_OR_EQUAL_TO"));
            else if (q > store.stock(v)) errors.add(error(at, store.label(v) + ": only " + store.stock(v) + " left in stock", "NOT_ENOUGH_IN_STOCK"));
            else c.lines.add(new Line(GID + "CheckoutLineItem/" + ++lastLine + "?checkout=" + c.token, v, q, attributes(l.get("customAttributes"))));
        }
    }

    private static Map<String, Object> address(Object input, List<String> path, List<Obj> errors) {
        Map<String, Object> a = new LinkedHashMap<>(map(input));
        for (String required : List.of("address1", "city", "country", "lastName")) {
            if (a.get(required) == null || str(a.get(required)).isBlank()) errors.add(error(List.of(path.get(path.size() - 1), required),
                    required.substring(0, 1).toUpperCase() + required.substring(1) + " can't be blank", "BLANK"));
        }
        a.put("id", GID + "MailingAddress/" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        return a;
    }

    private static void email(Checkout c, Object email, List<String> path, List<Obj> errors) {
        if (email == null) return;
        if (!email.toString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add(error(path, "Email is invalid", "INVALID"));
        else c.email = email.toString();
    }

    // ---- costs and rates ----

    private Costs costs(Checkout c) {
        BigDecimal lines = c.lines.stream().map(Checkouts::price).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<Line, BigDecimal> off = new HashMap<>();
        Map<String, Object> rule = c.code == null ? null : discounts.get(c.code);
        BigDecimal left = rule == null ? BigDecimal.ZERO : "percentage".equals(rule.get("type"))
                ? lines.multiply(decimal(rule.get("value"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                : decimal(rule.get("value")).min(lines);
        BigDecimal total = left;
        for (int i = 0; i < c.lines.size(); i++) { // the discount by the lines' share, the last line taking what is left
            Line l = c.lines.get(i);
            BigDecimal share = i == c.lines.size() - 1 ? left
                    : total.multiply(price(l)).divide(lines, 2, RoundingMode.HALF_UP).min(left);
            off.put(l, share);
            left = left.subtract(share);
        }
        BigDecimal subtotal = lines.subtract(total), shipping = c.rate == null ? BigDecimal.ZERO : decimal(c.rate.get("price"));
        BigDecimal rate = decimal(store.shop.get("taxRate"));
        boolean included = Boolean.TRUE.equals(store.shop.get("taxesIncluded"));
        BigDecimal tax = included ? subtotal.subtract(subtotal.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP))
                : subtotal.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        BigDecimal sum = subtotal.add(shipping).add(included ? BigDecimal.ZERO : tax), due = sum;
        List<BigDecimal> used = new ArrayList<>();
        for (Map<String, Object> applied : c.cards) {
            BigDecimal pays = decimal(map(applied.get("card")).get("balance")).min(due);
            used.add(pays);
            due = due.subtract(pays);
        }
        return new Costs(lines, off, subtotal, shipping, tax, sum, used, due);
    }

    /** The rates of the zone of the shipping address's country (code or name) for the lines' weight and subtotal. */
    private List<Map<String, Object>> rates(Checkout c) {
        if (c.address == null || c.lines.isEmpty()) return List.of();
        String country = str(c.address.get("country"));
        String code = maps(store.shop.get("countries")).stream().filter(x -> country.equalsIgnoreCase(str(x.get("name")))
                || country.equalsIgnoreCase(str(x.get("isoCode")))).map(x -> str(x.get("isoCode"))).findFirst().orElse(country);
        double weight = c.lines.stream().mapToDouble(l -> ((Number) l.variant().get("weight")).doubleValue() * l.quantity()).sum();
        BigDecimal subtotal = costs(c).subtotal();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> zone : zones) {
            if (!list(zone.get("countries")).contains(code)) continue;
            for (Map<String, Object> r : maps(zone.get("rates"))) {
                if (r.get("minWeight") != null && weight < ((Number) r.get("minWeight")).doubleValue()) continue;
                if (r.get("maxWeight") != null && weight >= ((Number) r.get("maxWeight")).doubleValue()) continue;
                if (r.get("minSubtotal") != null && subtotal.compareTo(decimal(r.get("minSubtotal"))) < 0) continue;
                out.add(r);
            }
        }
        return out;
    }

    private static BigDecimal price(Line l) {
        return decimal(l.variant().get("price")).multiply(BigDecimal.valueOf(l.quantity()));
    }

    // ---- types ----

    private Object checkout(Object src, String f, Map<String, Object> a) {
        Checkout c = (Checkout) src;
        Costs costs = costs(c);
        return switch (f) {
            case "id" -> GID + "Checkout/" + c.token;
            case "webUrl" -> "https://" + store.domain + "/checkouts/" + c.token;
            // The checkout's ready field is always true in this stub. The real Storefront API
            // answers false until it has finished calculating the checkout, and clients poll until
            // it turns true, so here any such poll ends at once.
            case "ready" -> true;
            // requiresShipping is fixed to true in this stub. The real API derives it from whether
            // any line item needs shipping, so a checkout of only non-shipping items would answer
            // false there.
            case "requiresShipping" -> true;
            case "currencyCode" -> store.currency;
            case "email" -> c.email;
            case "note" -> c.note;
            case "completedAt" -> c.completedAt;
            case "taxesIncluded" -> Boolean.TRUE.equals(store.shop.get("taxesIncluded"));
            // taxExempt is fixed to false in this stub, whereas the real API reports the
            // checkout's actual tax exemption.
            case "taxExempt" -> false;
            case "lineItems" -> GraphQL.connection("CheckoutLineItem", c.lines.stream().map(l -> new Obj("CheckoutLineItem", List.of(l, costs))).toList(), a);
            case "lineItemsSubtotalPrice" -> store.money(costs.lines());
            case "subtotalPriceV2" -> store.money(costs.subtotal());
            case "totalTaxV2" -> store.money(costs.tax());
            case "totalPriceV2" -> store.money(costs.total());
            case "paymentDueV2" -> store.money(costs.due());
            case "customAttributes" -> c.attributes.entrySet().stream().map(e -> new Obj("Attribute", fields("key", e.getKey(), "value", e.getValue()))).toList();
            case "appliedGiftCards" -> {
                List<Obj> out = new ArrayList<>();
                for (int i = 0; i < c.cards.size(); i++) {
                    Map<String, Object> card = map(c.cards.get(i).get("card"));
                    String code = str(card.get("code"));
                    out.add(new Obj("AppliedGiftCard", fields("id", c.cards.get(i).get("id"), "lastCharacters", code.substring(code.length() - 4),
                            "amountUsedV2", store.money(costs.cardsUsed().get(i)), "balanceV2", store.money(card.get("balance")))));
                }
                yield out;
            }
            case "discountApplications" -> GraphQL.connection("DiscountApplication", c.code == null ? List.of() : List.of(codeApplication(c)), a);
            case "order" -> c.order == null ? null : new Obj("Order", c.order);
            // shippingDiscountAllocations is always an empty list in this stub. The real API lists
            // the discounts applied to the shipping line, such as a free-shipping code.
            case "shippingDiscountAllocations" -> List.of();
            case "shippingAddress" -> c.address == null ? null : new Obj("MailingAddress", mailing(c.address));
            // The rates object always reports ready as true with its list filled in this stub. The
            // real API can answer not ready, with no rates, while it is still calculating them,
            // and clients poll until they arrive.
            case "availableShippingRates" -> new Obj("AvailableShippingRates", fields("ready", true,
                    "shippingRates", rates(c).stream().map(this::rate).toList()));
            case "shippingLine" -> c.rate == null ? null : rate(c.rate);
            default -> UNKNOWN;
        };
    }

    private Object line(Object src, String f, Map<String, Object> a) {
        Line l = (Line) ((List<?>) src).get(0);
        Costs costs = (Costs) ((List<?>) src).get(1);
        BigDecimal off = costs.discounts().getOrDefault(l, BigDecimal.ZERO);
        return switch (f) {
            case "id" -> l.id();
            case "title" -> store.productOf.get(str(l.variant().get("id"))).get("title");
            case "quantity" -> l.quantity();
            case "variant" -> new Obj("ProductVariant", l.variant());
            case "customAttributes" -> l.attributes().entrySet().stream().map(e -> new Obj("Attribute", fields("key", e.getKey(), "value", e.getValue()))).toList();
            case "discountAllocations" -> off.signum() == 0 ? List.of() : List.of(new Obj("DiscountAllocation",
                    fields("allocatedAmount", store.money(off), "discountApplication", codeApplication(checkoutOf(l)))));
            default -> UNKNOWN;
        };
    }

    private Checkout checkoutOf(Line l) {
        return checkouts.get(l.id().substring(l.id().indexOf("checkout=") + 9));
    }

    private Obj codeApplication(Checkout c) {
        Map<String, Object> rule = discounts.get(c.code);
        boolean percentage = "percentage".equals(rule.get("type"));
        return new Obj("DiscountCodeApplication", fields("code", c.code, "applicable", true, "targetType", "LINE_ITEM", "targetSelection", "ALL",
                "allocationMethod", "ACROSS", "value", percentage ? fields("percentage", decimal(rule.get("value")).doubleValue()) : store.money(rule.get("value"))));
    }

    private Obj rate(Map<String, Object> r) {
        return new Obj("ShippingRate", fields("handle", r.get("handle"), "title", r.get("title"), "priceV2", store.money(r.get("price"))));
    }

    private static Map<String, Object> mailing(Map<String, Object> a) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("id", "firstName", "lastName", "company", "address1", "address2", "city", "province", "country", "zip", "phone")) m.put(k, a.get(k));
        return m;
    }

    private static Map<String, String> attributes(Object input) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map<String, Object> kv : maps(input)) out.put(str(kv.get("key")), str(kv.get("value")));
        return out;
    }

    private static Obj error(List<String> field, String message, String code) {
        return new Obj("CheckoutUserError", fields("field", field, "message", message, "code", code));
    }

    // ---- card vault and web checkout ----

    /** POST {credit_card:{number, first_name, last_name, month, year, verification_value}}: {id} of the vault session. */
    private Reply vault(Request r) {
        if (!"POST".equals(r.method())) return Reply.json(405, Map.of("error", "Method Not Allowed"));
        Object body = StandInServer.parseJson(r.body());
        Map<String, Object> card = body instanceof Map<?, ?> m && m.get("credit_card") instanceof Map<?, ?> cc ? map(cc) : null;
        String refusal = card == null ? "credit_card is missing" : refusal(card);
        if (refusal != null) return Reply.json(422, Map.of("error", refusal));
        synchronized (store) {
            String id = "west-" + UUID.randomUUID().toString().replace("-", "");
            vault.put(id, card);
            return Reply.json(200, Map.of("id", id));
        }
    }

    /** Why the vault refuses a card: the number (Luhn), the expiry, the security code, the name; null when it takes it. */
    private static String refusal(Map<String, Object> card) {
        String number = text(card, "number").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) return "Card number is invalid";
        try {
            int month = Integer.parseInt(text(card, "month")), year = Integer.parseInt(text(card, "year"));
            if (YearMonth.of(year < 100 ? 2000 + year : year, month).isBefore(YearMonth.now())) return "Card has expired";
        } catch (RuntimeException e) {
            return "Expiry date is invalid";
        }
        if (!text(card, "verification_value").matches("\\d{3,4}")) return "Security code is invalid";
        if (text(card, "last_name").isBlank()) return "Name on card can't be blank";
        return null;
    }

    private static String text(Map<String, Object> card, String key) {
        return card.get(key) == null ? "" : card.get(key).toString().trim();
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /**
     * GET /checkouts/&lt;token&gt;: the checkout with its costs and a card form (none when nothing is
     * due); POST /checkouts/&lt;token&gt;/pay with the form pays through the vault and the billing
     * service. A completed checkout's page calls AndroidBridge.success with the order.
     */
    private Reply page(Request r) {
        synchronized (store) {
            String[] parts = r.path().substring("/checkouts/".length()).split("/");
            Checkout c = checkouts.get(parts[0]);
            if (c == null) return html(404, "<h1>Checkout not found</h1>");
            String message = null;
            if ("POST".equals(r.method()) && parts.length > 1 && parts[1].equals("pay") && c.completedAt == null) {
                List<Obj> errors = new ArrayList<>();
                if (ready(c, errors) && costs(c).due().signum() == 0) {
                    complete(c);
                } else if (errors.isEmpty()) {
                    Map<String, Object> card = new LinkedHashMap<>();
                    card.putAll(form(r.body()));
                    message = refusal(card);
                    if (message == null) message = charge();
                    if (message == null) complete(c);
                } else {
                    message = str(map(errors.get(0).src()).get("message"));
                }
            }
            return html(200, body(c, message));
        }
    }

    private String body(Checkout c, String message) {
        Costs costs = costs(c);
        StringBuilder b = new StringBuilder("<h1>Checkout</h1><ul>");
        for (Line l : c.lines) b.append("<li>").append(esc(store.label(l.variant()))).append(" x ").append(l.quantity()).append(": ").append(price(l)).append("</li>");
        b.append("</ul><p>Total: ").append(costs.total()).append(' ').append(store.currency).append("</p><p>Payment due: <span id=\"due\">")
                .append(costs.due()).append("</span></p>");
        if (c.order != null) {
            String result = StandInServer.GSON.toJson(Map.of("order_id", c.order.get("id"), "order_name", c.order.get("name"), "payment_mode", "web"));
            return b.append("<h2>Thank you! Order ").append(esc(str(c.order.get("name")))).append("</h2><script>if (window.AndroidBridge) AndroidBridge.success(")
                    .append(StandInServer.GSON.toJson(result)).append(");</script>").toString();
        }
        if (message != null) b.append("<p class=\"error\">").append(esc(message)).append("</p>");
        b.append("<form method=\"post\" action=\"/checkouts/").append(c.token).append("/pay\">");
        if (costs.due().signum() > 0) {
            for (String field : List.of("number", "first_name", "last_name", "month", "year", "verification_value"))
                b.append("<input name=\"").append(field).append("\" placeholder=\"").append(field.replace('_', ' ')).append("\">");
        }
        return b.append("<button type=\"submit\">").append(costs.due().signum() > 0 ? "Pay now" : "Complete order").append("</button></form>").toString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
