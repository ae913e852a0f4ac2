// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: customers' orders (Storefront Order type) and the shop Admin API's order creation.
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
 * {orders}), with their line items as a connection.
 */
final class Orders {
    private final Storefront store;
    private final String basic;
    private int lastNumber = 1000;

    private Orders(Path data, Storefront store) throws java.io.IOException {
        this.store = store;
        Map<String, Object> admin = map(StandInServer.readJson(data.resolve("services.json")).get("adminApi"));
        basic = "Basic " + Base64.getEncoder().encodeToString((admin.get("apiKey") + ":" + admin.get("password")).getBytes(StandardCharsets.UTF_8));
    }

    static void routes(Path data, Storefront store) throws java.io.IOException {
        Orders o = new Orders(data, store);
        store.schema().types.put("Order", o::field);
        store.schema().maps("OrderLineItem");
        store.schema().connections("OrderLineItem");
        StandInServer.route(store.domain + "/admin/api/2022-04/orders.json", o::create);
    }

    private synchronized Reply create(Request r) {
        if (!basic.equals(r.header("Authorization"))) return Reply.json(401, Map.of("errors", "[API] Invalid API key or access token (unrecognized login or wrong password)"));
        if (!"POST".equals(r.method())) return Reply.json(405, Map.of("errors", "Method Not Allowed"));
        Map<String, Object> in = map(map(StandInServer.parseJson(r.body())).get("order"));
        Object cid = in.get("customer") == null ? null : map(in.get("customer")).get("id");
        Customers.Customer c = cid == null ? null : store.customers.byId(cid.toString().startsWith(GID) ? cid.toString() : GID + "Customer/" + cid);
        if (c == null) return Reply.json(422, Map.of("errors", Map.of("customer", List.of("must exist"))));
        List<Obj> lines = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> l : maps(in.get("line_items"))) {
            Map<String, Object> v = store.variantById(GID + "ProductVariant/" + l.get("variant_id"));
            if (v == null) return Reply.json(422, Map.of("errors", Map.of("line_items", List.of("variant " + l.get("variant_id") + " does not exist"))));
            int qty = ((Number) l.get("quantity")).intValue();
            BigDecimal sum = Storefront.decimal(v.get("price")).multiply(BigDecimal.valueOf(qty));
            total = total.add(sum);
            lines.add(new Obj("OrderLineItem", fields("title", store.label(v), "quantity", qty, "originalTotalPrice", store.money(sum),
                    "discountedTotalPrice", store.money(sum), "variant", new Obj("ProductVariant", v))));
        }
        if (lines.isEmpty()) return Reply.json(422, Map.of("errors", Map.of("line_items", List.of("can't be blank"))));
        int number = ++lastNumber;
        String id = GID + "Order/" + (450789468000L + number);
        Map<String, Object> order = fields("id", id, "name", "#" + number, "orderNumber", number,
                "processedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), "currencyCode", store.currency,
                "financialStatus", "PAID", "fulfillmentStatus", "UNFULFILLED", "email", c.email,
                "statusUrl", "https://" + store.domain + "/orders/" + id.substring(id.lastIndexOf('/') + 1) + "/status",
                "customerUrl", "https://" + store.domain + "/account/orders/" + id.substring(id.lastIndexOf('/') + 1),
                "totalPriceV2", store.money(total), "lineItems", lines, "successfulFulfillments", new ArrayList<>());
        c.orders.add(0, new Obj("Order", order));
        return Reply.json(201, Map.of("order", Map.of("id", Long.parseLong(id.substring(id.lastIndexOf('/') + 1)), "name", "#" + number,
                "order_number", number, "total_price", total.setScale(2).toPlainString(), "financial_status", "paid")));
    }

    private Object field(Object src, String f, Map<String, Object> a) {
        Map<String, Object> o = map(src);
        return f.equals("lineItems") ? GraphQL.connection("OrderLineItem", (List<?>) o.get("lineItems"), a) : GraphQL.fromMap(o, f, a);
    }
}
