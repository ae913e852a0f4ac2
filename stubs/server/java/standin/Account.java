// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: the app back end's account calls (config pages, integration pages, customer delete).
package standin;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.Storefront.map;
import static standin.Storefront.maps;
import static standin.Storefront.str;

/**
 * On the back end's host (backend.garlania.example), apps and their config pages from
 * data/account.json. Calls with an app's App-Id and Api-Key headers:
 * POST /config/&lt;page&gt; answers {"error":0,"status":200,"data":{the page's keys, integrations}}, each
 * integration with its page's URL as value; POST /customer-delete {customer_id} deletes the shop's
 * customer (its tokens stop working). POST /integrations/&lt;id&gt; {"json_data":{...}} answers the
 * integration's HTML for the customer named by json_data.customer_id (a guest page otherwise).
 * Refusals: {"error":1,"status":4xx,"message"} with that HTTP status.
 */
final class Account implements StandInServer.Handler {
    private static final String HOST = "backend.garlania.example";
    private final Map<String, Object> apps;
    private final Storefront store;

    private Account(Path data, Storefront store) throws IOException {
        apps = map(StandInServer.readJson(data.resolve("account.json")).get("apps"));
        this.store = store;
    }

    static void routes(Path data, Storefront store) throws IOException {
        Account account = new Account(data, store);
        for (String path : List.of("/config/", "/customer-delete", "/integrations/")) StandInServer.route(HOST + path, account);
    }

    @Override
    public Reply handle(Request r) {
        if (!r.method().equals("POST")) return refuse(405, "Use POST");
        Map<String, Object> body;
        try {
            body = r.body().isBlank() ? Map.of() : map(StandInServer.parseJson(r.body()));
        } catch (RuntimeException e) {
            return refuse(400, "The request body is not a JSON object");
        }
        if (r.path().startsWith("/integrations/")) return integration(r.path().substring("/integrations/".length()), body);
        Map<String, Object> app = apps.get(String.valueOf(r.header("App-Id"))) == null ? null : map(apps.get(r.header("App-Id")));
        if (app == null || !app.get("app_key").equals(r.header("Api-Key"))) return refuse(401, "Unknown app or wrong Api-Key");
        if (r.path().equals("/customer-delete")) {
            boolean deleted;
            synchronized (store) {
                deleted = body.get("customer_id") != null && store.customers.delete(str(body.get("customer_id")));
            }
            return deleted ? Reply.json(200, answer(200, "Your account has been deleted."))
                    : refuse(404, "No customer with id " + body.get("customer_id"));
        }
        String page = r.path().substring("/config/".length());
        Object config = map(app.get("pages")).get(page);
        if (config == null) return refuse(404, "No config page " + page);
        List<Map<String, Object>> integrations = new ArrayList<>();
        for (Map<String, Object> i : maps(map(config).get("integrations"))) {
            Map<String, Object> withPage = new LinkedHashMap<>(i);
            withPage.put("value", "https://" + r.host() + "/integrations/" + i.get("id"));
            integrations.add(withPage);
        }
        Map<String, Object> out = answer(200, "");
        Map<String, Object> pageData = new LinkedHashMap<>(map(config));
        pageData.put("integrations", integrations);
        out.put("data", pageData);
        return Reply.json(200, out);
    }

    /** The rewards page: a greeting for a known customer, a log-in button (through the app's bridge) for a guest. */
    private Reply integration(String id, Map<String, Object> body) {
        Map<String, Object> data = body.get("json_data") instanceof Map<?, ?> m ? map(m) : Map.of();
        Customers.Customer c;
        synchronized (store) {
            c = data.get("customer_id") == null ? null : store.customers.byId(str(data.get("customer_id")));
        }
        String label = html(data.getOrDefault("integration", id)), content = c == null
                ? "<p>Log in to collect rewards.</p><button onclick='AndroidBridge.redirectTo(JSON.stringify({app_feature_id:\"loginscreen\"}))'>Log in</button>"
                : "<p>Hello " + html(c.firstName == null ? c.email : c.firstName) + ", member since " + c.createdAt.substring(0, 10)
                        + ".</p><p>" + html(c.email) + "</p>";
        String page = "<html><body><h3>" + label + "</h3>" + content + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> answer(int status, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("error", status == 200 ? 0 : 1);
        out.put("status", status);
        out.put("message", message);
        return out;
    }

    private static Reply refuse(int status, String message) {
        return Reply.json(status, answer(status, message));
    }
}
