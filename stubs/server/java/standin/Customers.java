// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: customer accounts kept in memory, their GraphQL type and the customer mutations.
package standin;

import standin.GraphQL.Obj;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.GraphQL.UNKNOWN;
import static standin.Storefront.GID;
import static standin.Storefront.fields;
import static standin.Storefront.map;
import static standin.Storefront.str;

/**
 * Customers of this server process (Storefront 2022-04): customerCreate, customerAccessTokenCreate,
 * customerUpdate and QueryRoot.customer(customerAccessToken). Rules as
 * the real API: e-mails are unique (ignoring case), passwords have 5 to 40 characters, a token
 * lasts 14 days, a new password ends every token of the customer and the payload carries a new
 * one; refusals are customerUserErrors and change nothing. Passwords are kept salted and hashed.
 * The back end deletes customers ({@link #delete}).
 */
final class Customers {
    private static final Set<String> MUTATIONS = Set.of("customerCreate", "customerAccessTokenCreate", "customerUpdate");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private long lastId = 6000;

    static final class Customer {
        final String id, createdAt = now();
        String email, firstName, lastName, phone, salt, passwordHash, updatedAt = createdAt;
        final List<Object> orders = new ArrayList<>();

        Customer(String id) { this.id = id; }
    }

    private record Token(String token, String customerId, Instant expiresAt) {}

    /** Adds the customer fields to the schema's QueryRoot and Mutation (after the carts). */
    void register(GraphQL.Schema schema) {
        GraphQL.Type query = schema.types.get("QueryRoot"), mutation = schema.types.get("Mutation");
        schema.types.put("QueryRoot", (src, f, a) -> f.equals("customer") ? customer(a.get("customerAccessToken")) : query.field(src, f, a));
        schema.types.put("Mutation", (src, f, a) -> MUTATIONS.contains(f) ? mutation(f, a) : mutation.field(src, f, a));
        schema.types.put("Customer", this::field);
        schema.maps("CustomerAccessToken", "CustomerUserError");
        for (String m : MUTATIONS) schema.maps("C" + m.substring(1) + "Payload");
        schema.connections("Order");
    }

    Customer byId(String id) { return customers.get(id); }

    Customer byEmail(String email) {
        return customers.values().stream().filter(c -> c.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    /** Removes the customer (gid or number) and its tokens; false when there is none. */
    boolean delete(String id) {
        Customer c = customers.remove(id.startsWith(GID) ? id : GID + "Customer/" + id);
        if (c == null) return false;
        tokens.values().removeIf(t -> t.customerId().equals(c.id));
        return true;
    }

    private Obj customer(Object accessToken) {
        Token t = tokens.get(str(accessToken));
        if (t == null || t.expiresAt().isBefore(Instant.now())) return null;
        return new Obj("Customer", customers.get(t.customerId()));
    }

    private Object mutation(String f, Map<String, Object> a) {
        List<Obj> errors = new ArrayList<>();
        Map<String, Object> out = new LinkedHashMap<>();
        switch (f) {
            case "customerCreate" -> {
                Map<String, Object> in = input(a.get("input"));
                Customer c = new Customer(GID + "Customer/" + (lastId + 1));
                email(c, in, List.of("input", "email"), errors);
                password(c, in, List.of("input", "password"), errors);
                phone(c, in, List.of("input", "phone"), errors);
                if (errors.isEmpty()) {
                    lastId++;
                    // Only email, password, phone and the two names are read from the input; other
                    // input fields such as acceptsMarketing are ignored here, while the real API
                    // stores them.
                    c.firstName = str(in.get("firstName"));
                    c.lastName = str(in.get("lastName"));
                    customers.put(c.id, c);
                }
                out.put("customer", errors.isEmpty() ? new Obj("Customer", c) : null);
            }
            case "customerAccessTokenCreate" -> {
                Map<String, Object> in = input(a.get("input"));
                Customer c = customers.values().stream().filter(x -> x.email.equalsIgnoreCase(String.valueOf(in.get("email"))))
                        .findFirst().orElse(null);
                if (c == null || !c.passwordHash.equals(hash(c.salt, String.valueOf(in.get("password"))))) {
                    errors.add(error(null, "Unidentified customer", "UNIDENTIFIED_CUSTOMER"));
                }
                out.put("customerAccessToken", errors.isEmpty() ? token(c) : null);
            }
            case "customerUpdate" -> {
                Obj found = customer(a.get("customerAccessToken"));
                Map<String, Object> in = input(a.get("customer"));
                if (found == null) {
                    errors.add(error(List.of("customerAccessToken"), "Customer access token is invalid", "TOKEN_INVALID"));
                    out.put("customer", null);
                    out.put("customerAccessToken", null);
                    break;
                }
                Customer c = (Customer) found.src(), changed = new Customer(c.id);
                changed.email = c.email;
                if (in.containsKey("email")) email(changed, in, List.of("customer", "email"), errors);
                if (in.containsKey("password")) password(changed, in, List.of("customer", "password"), errors);
                if (in.containsKey("phone")) phone(changed, in, List.of("customer", "phone"), errors);
                Obj newToken = null;
                if (errors.isEmpty()) {
                    // As in customerCreate, input fields other than email, password, phone and the
                    // names, such as acceptsMarketing, are ignored here.
                    c.email = changed.email;
                    if (in.containsKey("phone")) c.phone = changed.phone;
                    if (in.containsKey("firstName")) c.firstName = str(in.get("firstName"));
                    if (in.containsKey("lastName")) c.lastName = str(in.get("lastName"));
                    if (in.containsKey("password")) {
                        c.salt = changed.salt;
                        c.passwordHash = changed.passwordHash;
                        tokens.values().removeIf(t -> t.customerId().equals(c.id));
                        newToken = token(c);
                    }
                    c.updatedAt = now();
                }
                out.put("customer", errors.isEmpty() ? new Obj("Customer", c) : null);
                out.put("customerAccessToken", newToken);
            }
            default -> throw new IllegalStateException(f);
        }
        out.put("customerUserErrors", errors);
        out.put("userErrors", errors);
        return new Obj("C" + f.substring(1) + "Payload", out);
    }

    /**
     * Only these fields resolve here; any other Customer field, such as displayName,
     * acceptsMarketing or addresses, answers UNKNOWN and fails as a field that does not exist,
     * unlike the real Customer type, which has them.
     */
    private Object field(Object src, String f, Map<String, Object> a) {
        Customer c = (Customer) src;
        return switch (f) {
            case "id" -> c.id;
            case "email" -> c.email;
            case "firstName" -> c.firstName;
            case "lastName" -> c.lastName;
            case "phone" -> c.phone;
            case "createdAt" -> c.createdAt;
            case "updatedAt" -> c.updatedAt;
            case "orders" -> GraphQL.connection("Order", c.orders, a);
            default -> UNKNOWN;
        };
    }

    // ---- rules ----

    private void email(Customer c, Map<String, Object> in, List<String> at, List<Obj> errors) {
        String email = str(in.get("email"));
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add(error(at, "Email is invalid", "INVALID"));
        } else if (customers.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email) && !x.id.equals(c.id))) {
            errors.add(error(at, "Email has already been taken", "TAKEN"));
        } else {
            c.email = email;
        }
    }

    private void password(Customer c, Map<String, Object> in, List<String> at, List<Obj> errors) {
        String password = str(in.get("password"));
        if (password == null || password.length() < 5) {
            errors.add(error(at, "Password is too short (minimum is 5 characters)", "TOO_SHORT"));
        } else if (password.length() > 40) {
            errors.add(error(at, "Password is too long (maximum is 40 characters)", "TOO_LONG"));
        } else {
            c.salt = HexFormat.of().formatHex(bytes(8));
            c.passwordHash = hash(c.salt, password);
        }
    }

    private static void phone(Customer c, Map<String, Object> in, List<String> at, List<Obj> errors) {
        String phone = str(in.get("phone"));
        if (phone == null || phone.isEmpty()) return;
        if (!phone.matches("\\+?[0-9][0-9 ()-]{5,}")) errors.add(error(at, "Phone is invalid", "INVALID"));
        else c.phone = phone.replaceAll("[ ()-]", "");
    }

    private Obj token(Customer c) {
        Token t = new Token(HexFormat.of().formatHex(bytes(16)), c.id, Instant.now().plus(14, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS));
        tokens.put(t.token(), t);
        return new Obj("CustomerAccessToken", fields("accessToken", t.token(), "expiresAt", t.expiresAt().toString()));
    }

    private static Map<String, Object> input(Object o) { return o == null ? Map.of() : map(o); }

    private static Obj error(List<String> field, String message, String code) {
        return new Obj("CustomerUserError", fields("field", field, "message", message, "code", code));
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
}
