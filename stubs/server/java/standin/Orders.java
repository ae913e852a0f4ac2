// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: customers' orders (Storefront Order type) and the shop Admin API's order calls.
package standin;

import standin.GraphQL.Obj;
import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static standin.Storefront.GID;
import static standin.Storefront.fields;
import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * Orders of this server process. POST https://&lt;shop&gt;/admin/api/2022-04/orders.json (HTTP
 * Basic with the Admin API key and password; body {order:{customer:{id}, line_items:[{variant_id,
 * quantity}]}}) places an order for a customer at the catalog's prices: numbered from #1001, paid
 * and unfulfilled. The customer's orders read as Storefront Order objects, newest first (customer
 * {orders}, node(id)), with their line items as a connection. Under .../orders/&lt;id&gt;/ (same
 * auth, POST): fulfillments.json {fulfillment:{tracking_company, tracking_number, line_items:[{id,
 * quantity}]}} ships lines (all unshipped ones when none are named); cancel.json cancels an order not
 * shipped yet; refunds/calculate.json {refund:{refund_line_items:[{line_item_id, quantity}],
 * shipping}} answers the refund those lines give, as suggested transactions on the order's payment;
 * refunds.json {refund:{refund_line_items, transactions:[{parent_id, amount, kind:"refund",
 * gateway}], note, notify}} pays them back, up to what is left, and the order becomes refunded or
 * partially refunded. The shop back end's read-fulfillment answers these orders' shipments too.
 * GET https://&lt;shop&gt;/orders/&lt;id&gt;/status (the order's statusUrl) is the order status page:
 * the order's name, payment and shipping statuses, and its lines with what is shipped of each.
 */
final class Orders {
    /** The orders of the server that runs (ShopServices reads their shipments). */
    static Orders current;
    private final Storefront store;
    private final String basic;
    private final Map<String, Object> carriers;
    private final Map<String, Map<String, Object>> byNumber = new java.util.HashMap<>();
    private int lastNumber = 1000;

    private Orders(Path data, Storefront store) throws java.io.IOException {
        this.store = store;
        Map<String, Object> admin = map(StandInServer.readJson(data.resolve("services.json")).get("adminApi"));
        basic = "Basic " + Base64.getEncoder().encodeToString((admin.get("apiKey") + ":" + admin.get("password")).getBytes(StandardCharsets.UTF_8));
        carriers = map(StandInServer.readJson(data.resolve("services.json")).get("carriers"));
    }

    static void routes(Path data, Storefront store) throws java.io.IOException {
        Orders o = new Orders(data, store);
        store.schema().types.put("Order", o::field);
        store.schema().maps("OrderLineItem");
        store.schema().connections("OrderLineItem");
        StandInServer.route(store.domain + "/admin/api/2022-04/orders.json", o::create);
        StandInServer.route(store.domain + "/admin/api/2022-04/orders/", o::orderCall);
        StandInServer.route(store.domain + "/orders/", o::statusPage);
        store.nodeTypes.put("Order", o::node);
        current = o;
    }

    private synchronized Reply create(Request r) {
        if (!basic.equals(r.header("Authorization"))) return Reply.json(401, Map.of("errors", "[API] Invalid API key or access token (unrecognized login or wrong password)"));
        if (!"POST".equals(r.method())) return Reply.json(405, Map.of("errors", "Method Not Allowed"));
        Map<String, Object> in = map(map(StandInServer.parseJson(r.body())).get("order"));
        Object cid = in.get("customer") == null ? null : map(in.get("customer")).get("id");
        Customers.Customer c = cid == null ? null : store.customers.byId(cid.toString().startsWith(GID) ? cid.toString() : GID + "Customer/" + cid);
        if (c == null) return Reply.json(422, Map.of("errors", Map.of("customer", List.of("must exist"))));
        List<Map<String, Object>> items = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> l : maps(in.get("line_items"))) {
            Map<String, Object> v = store.variantById(GID + "ProductVariant/" + l.get("variant_id"));
            if (v == null) return Reply.json(422, Map.of("errors", Map.of("line_items", List.of("variant " + l.get("variant_id") + " does not exist"))));
            int qty = ((Number) l.get("quantity")).intValue();
            BigDecimal sum = Storefront.decimal(v.get("price")).multiply(BigDecimal.valueOf(qty));
            total = total.add(sum);
            items.add(fields("variant", v, "quantity", qty, "discounted", sum));
        }
        if (items.isEmpty()) return Reply.json(422, Map.of("errors", Map.of("line_items", List.of("can't be blank"))));
        Map<String, Object> order = place(c.email, items, total, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        Map<String, Object> answer = adminOrder(order);
        answer.put("order_number", order.get("orderNumber"));
        answer.put("total_price", total.setScale(2).toPlainString());
        return Reply.json(201, Map.of("order", answer));
    }

    /**
     * Keeps a paid, unfulfilled order of the given lines ({variant, quantity, discounted: the line's
     * total after discounts}) and total, numbered from #1001, among the orders of the customer with
     * that e-mail when there is one. The Admin API's order calls and checkouts both place orders here.
     */
    synchronized Map<String, Object> place(String email, List<Map<String, Object>> items, BigDecimal total, String processedAt) {
        int number = ++lastNumber;
        List<Obj> lines = new ArrayList<>();
        for (Map<String, Object> l : items) {
            Map<String, Object> v = map(l.get("variant"));
            int qty = ((Number) l.get("quantity")).intValue();
            BigDecimal unit = Storefront.decimal(v.get("price"));
            lines.add(new Obj("OrderLineItem", fields("title", store.productOf.get(str(v.get("id"))).get("title"), "quantity", qty, "originalTotalPrice", store.money(unit.multiply(BigDecimal.valueOf(qty))),
                    "discountedTotalPrice", store.money((BigDecimal) l.get("discounted")), "variant", new Obj("ProductVariant", v),
                    "adminId", number * 100L + lines.size() + 1, "variantId", v.get("id"), "unitPrice", unit)));
        }
        String id = GID + "Order/" + (450789468000L + number), key = id.substring(id.lastIndexOf('/') + 1);
        Map<String, Object> order = fields("id", id, "name", "#" + number, "orderNumber", number,
                "processedAt", processedAt, "currencyCode", store.currency,
                "financialStatus", "PAID", "fulfillmentStatus", "UNFULFILLED", "email", email,
                "statusUrl", "https://" + store.domain + "/orders/" + key + "/status",
                "customerUrl", "https://" + store.domain + "/account/orders/" + key,
                "totalPriceV2", store.money(total), "lineItems", lines, "successfulFulfillments", new ArrayList<>(),
                "total", total, "refunded", BigDecimal.ZERO, "paymentId", 7000000L + number, "shipments", new ArrayList<Map<String, Object>>());
        Customers.Customer c = email == null ? null : store.customers.byEmail(email);
        if (c != null) c.orders.add(0, new Obj("Order", order));
        byNumber.put(key, order);
        return order;
    }

    /** The order status page (the order's statusUrl): its name, payment and shipping statuses, and its lines with what is shipped of each. */
    private synchronized Reply statusPage(Request r) {
        String[] path = r.path().substring("/orders/".length()).split("/");
        Map<String, Object> order = path.length == 2 && path[1].equals("status") ? byNumber.get(path[0]) : null;
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><body>");
        if (order == null) return new Reply(404, "text/html; charset=utf-8", b.append("<h1>Order not found</h1></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        b.append("<h1>Order ").append(order.get("name")).append("</h1><p>Payment: ").append(order.get("financialStatus")).append("</p><p>Shipping: ").append(order.get("fulfillmentStatus")).append("</p><ul>");
        for (Object o : lines(order)) {
            Map<String, Object> l = line(o);
            b.append("<li>").append(store.label(store.variants.get(str(l.get("variantId"))))).append(" x ").append(l.get("quantity"))
                    .append(" (").append(shipped(order, l.get("adminId"))).append(" shipped)</li>");
        }
        return new Reply(200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object field(Object src, String f, Map<String, Object> a) {
        Map<String, Object> o = map(src);
        return f.equals("lineItems") ? GraphQL.connection("OrderLineItem", (List<?>) o.get("lineItems"), a) : GraphQL.fromMap(o, f, a);
    }

    private Obj node(String number) {
        Map<String, Object> order = byNumber.get(number);
        return order == null ? null : new Obj("Order", order);
    }

    private static Map<String, Object> line(Object line) { return map(((Obj) line).src()); }

    private static List<Object> lines(Map<String, Object> order) { return (List<Object>) order.get("lineItems"); }

    private static int shipped(Map<String, Object> order, Object adminId) {
        int n = 0;
        for (Map<String, Object> s : maps(order.get("shipments"))) {
            for (Map<String, Object> l : maps(s.get("line_items"))) if (str(l.get("id")).equals(str(adminId))) n += ((Number) l.get("quantity")).intValue();
        }
        return n;
    }

    private synchronized Reply orderCall(Request r) {
        if (!basic.equals(r.header("Authorization"))) return Reply.json(401, Map.of("errors", "[API] Invalid API key or access token (unrecognized login or wrong password)"));
        if (!"POST".equals(r.method())) return Reply.json(405, Map.of("errors", "Method Not Allowed"));
        String[] path = r.path().substring("/admin/api/2022-04/orders/".length()).split("/", 2);
        Map<String, Object> order = byNumber.get(path[0]);
        if (order == null || path.length < 2) return Reply.json(404, Map.of("errors", "Not Found"));
        Map<String, Object> in = r.body().isBlank() ? Map.of() : map(StandInServer.parseJson(r.body()));
        return switch (path[1]) {
            case "fulfillments.json" -> fulfil(order, map(in.getOrDefault("fulfillment", Map.of())));
            case "cancel.json" -> cancel(order);
            case "refunds/calculate.json" -> Reply.json(200, Map.of("refund", calculate(order, map(in.getOrDefault("refund", Map.of())))));
            case "refunds.json" -> refund(order, map(in.getOrDefault("refund", Map.of())));
            default -> Reply.json(404, Map.of("errors", "Not Found"));
        };
    }

    private Reply fulfil(Map<String, Object> order, Map<String, Object> f) {
        if (order.get("cancelledAt") != null) return Reply.json(422, Map.of("errors", List.of("The order is cancelled")));
        List<Map<String, Object>> shipped = new ArrayList<>();
        List<Map<String, Object>> asked = maps(f.get("line_items"));
        for (Object o : lines(order)) {
            Map<String, Object> l = line(o);
            int left = ((Number) l.get("quantity")).intValue() - shipped(order, l.get("adminId"));
            int qty = asked.isEmpty() ? left : asked.stream().filter(a -> str(a.get("id")).equals(str(l.get("adminId"))))
                    .mapToInt(a -> ((Number) a.get("quantity")).intValue()).sum();
            if (qty > left) return Reply.json(422, Map.of("errors", List.of("Line " + l.get("adminId") + " has only " + left + " to ship")));
            if (qty > 0) shipped.add(fields("id", l.get("adminId"), "variant_id", l.get("variantId"), "quantity", qty));
        }
        if (shipped.isEmpty()) return Reply.json(422, Map.of("errors", List.of("Nothing to ship")));
        // When the request gives no tracking company or number, this stub fills in a fixed carrier
        // and a generated number. The real Admin API leaves them empty.
        String company = str(f.getOrDefault("tracking_company", "DHL")), number = str(f.getOrDefault("tracking_number", "T" + System.nanoTime()));
        Map<String, Object> shipment = fields("id", 9000L + maps(order.get("shipments")).size() + 1, "status", "success",
                "tracking_company", company, "tracking_number", number,
                "tracking_url", str(carriers.getOrDefault(company, "https://track.shop.example/{number}")).replace("{number}", number), "line_items", shipped);
        ((List<Map<String, Object>>) order.get("shipments")).add(shipment);
        boolean all = lines(order).stream().allMatch(o -> shipped(order, line(o).get("adminId")) >= ((Number) line(o).get("quantity")).intValue());
        order.put("fulfillmentStatus", all ? "FULFILLED" : "PARTIALLY_FULFILLED");
        return Reply.json(201, Map.of("fulfillment", shipment));
    }

    private Reply cancel(Map<String, Object> order) {
        if (order.get("cancelledAt") != null) return Reply.json(422, Map.of("error", "Order has already been cancelled"));
        if (!maps(order.get("shipments")).isEmpty()) return Reply.json(422, Map.of("error", "Cannot cancel an order that has been fulfilled"));
        order.put("cancelledAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        order.put("cancelReason", "CUSTOMER");
        return Reply.json(200, Map.of("order", adminOrder(order)));
    }

    private Map<String, Object> adminOrder(Map<String, Object> order) {
        List<Object> items = new ArrayList<>();
        for (Object o : lines(order)) {
            Map<String, Object> l = line(o);
            items.add(fields("id", l.get("adminId"), "variant_id", l.get("variantId"), "title", l.get("title"), "quantity", l.get("quantity"),
                    "price", ((BigDecimal) l.get("unitPrice")).setScale(2).toPlainString()));
        }
        String id = str(order.get("id"));
        return fields("id", Long.parseLong(id.substring(id.lastIndexOf('/') + 1)), "name", order.get("name"), "cancelled_at", order.get("cancelledAt"),
                "financial_status", str(order.get("financialStatus")).toLowerCase(), "line_items", items);
    }

    /** The lines' worth, and the order's payment as the transaction to refund it through, up to what is left to refund. */
    private Map<String, Object> calculate(Map<String, Object> order, Map<String, Object> refund) {
        List<Object> out = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> a : maps(refund.get("refund_line_items"))) {
            Map<String, Object> l = lines(order).stream().map(Orders::line).filter(x -> str(x.get("adminId")).equals(str(a.get("line_item_id"))))
                    .findFirst().orElse(null);
            if (l == null) continue;
            // Each requested quantity is capped only at the quantity ordered, and earlier refunds
            // of the same line are not counted. The real Admin API limits it to the quantity not
            // yet refunded.
            int qty = Math.min(((Number) a.get("quantity")).intValue(), ((Number) l.get("quantity")).intValue());
            BigDecimal subtotal = ((BigDecimal) l.get("unitPrice")).multiply(BigDecimal.valueOf(qty));
            sum = sum.add(subtotal);
            out.add(fields("line_item_id", l.get("adminId"), "quantity", qty, "restock_type", a.getOrDefault("restock_type", "no_restock"),
                    "price", ((BigDecimal) l.get("unitPrice")).setScale(2).toPlainString(), "subtotal", subtotal.setScale(2).toPlainString()));
        }
        BigDecimal left = ((BigDecimal) order.get("total")).subtract((BigDecimal) order.get("refunded"));
        BigDecimal amount = sum.min(left).setScale(2);
        List<Object> transactions = new ArrayList<>();
        if (amount.signum() > 0) {
            transactions.add(fields("order_id", adminOrder(order).get("id"), "kind", "suggested_refund", "gateway", "manual",
                    "parent_id", order.get("paymentId"), "amount", amount.toPlainString(), "maximum_refundable", left.setScale(2).toPlainString()));
        }
        // The request's shipping part is ignored, and the answer always refunds 0.00 of shipping.
        // The real Admin API's refund calculation returns the order's refundable shipping when it
        // is asked for.
        return fields("currency", store.currency, "shipping", fields("amount", "0.00"), "refund_line_items", out, "transactions", transactions);
    }

    private Reply refund(Map<String, Object> order, Map<String, Object> refund) {
        BigDecimal left = ((BigDecimal) order.get("total")).subtract((BigDecimal) order.get("refunded")), amount = BigDecimal.ZERO;
        List<Object> done = new ArrayList<>();
        for (Map<String, Object> t : maps(refund.get("transactions"))) {
            if (!"refund".equals(t.get("kind")) || !str(order.get("paymentId")).equals(str(t.get("parent_id")))) {
                return Reply.json(422, Map.of("errors", Map.of("transactions", List.of("must refund the order's payment " + order.get("paymentId")))));
            }
            amount = amount.add(Storefront.decimal(t.get("amount")));
            Map<String, Object> d = new java.util.LinkedHashMap<>(t);
            d.put("status", "success");
            done.add(d);
        }
        if (amount.compareTo(left) > 0) return Reply.json(422, Map.of("errors", Map.of("transactions", List.of("amount exceeds the refundable " + left))));
        order.put("refunded", ((BigDecimal) order.get("refunded")).add(amount));
        boolean full = ((BigDecimal) order.get("refunded")).compareTo((BigDecimal) order.get("total")) >= 0;
        if (amount.signum() > 0) order.put("financialStatus", full ? "REFUNDED" : "PARTIALLY_REFUNDED");
        return Reply.json(201, Map.of("refund", fields("order_id", adminOrder(order).get("id"), "note", refund.get("note"),
                "refund_line_items", refund.getOrDefault("refund_line_items", List.of()), "transactions", done)));
    }

    /** The order's shipments as the shop back end's read-fulfillment answers them. */
    Reply fulfillments(String orderNumber) {
        synchronized (this) {
            Map<String, Object> order = byNumber.get(orderNumber);
            if (order == null) return Reply.json(404, Map.of("error", "No order " + orderNumber));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : maps(order.get("shipments"))) {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> sl : maps(s.get("line_items"))) {
                    Map<String, Object> l = lines(order).stream().map(Orders::line).filter(x -> str(x.get("adminId")).equals(str(sl.get("id")))).findFirst().orElseThrow();
                    Map<String, Object> v = store.variants.get(str(l.get("variantId"))), p = store.productOf.get(str(l.get("variantId")));
                    items.add(fields("variant_id", v.get("id"), "product_id", p.get("id"), "title", p.get("title"), "variant_title", v.get("title"),
                            "quantity", sl.get("quantity"), "fulfillable_quantity", ((Number) l.get("quantity")).intValue() - shipped(order, l.get("adminId")),
                            "price", v.get("price"), "total_discount", "0.00"));
                }
                out.add(fields("status", s.get("status"), "tracking_company", s.get("tracking_company"), "tracking_number", s.get("tracking_number"),
                        "tracking_url", s.get("tracking_url"), "line_items", items));
            }
            return Reply.json(200, Map.of("order_id", adminOrder(order).get("id"), "fulfillments", out));
        }
    }
}
