// Stand-in server for the shop's Storefront API and back ends, used by the tests and the start
// command: a small GraphQL parser and a generic executor over the query text.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses operations ({...}, query, mutation, variables, aliases, arguments, inline fragments,
 * named fragments, @skip/@include) and runs one over a {@link Schema}: every object type is a
 * {@link Type} resolving (source, field name, arguments) to a scalar, an {@link Obj}, a list or
 * null. Fields selected twice under one response key are merged.
 */
final class GraphQL {
    private GraphQL() {}

    /** Returned by a resolver for a field its type does not have. */
    static final Object UNKNOWN = new Object();

    /** An object value: its type name and the source its type resolves fields from. */
    record Obj(String type, Object src) {}

    /** Resolves one field of one object type; answers UNKNOWN for a field the type lacks. */
    interface Type {
        Object field(Object src, String name, Map<String, Object> args);
    }

    /** A query error, answered as {"errors":[...]} with no data. */
    static final class QueryError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int line, column;

        QueryError(String message) { this(message, 0, 0); }

        QueryError(String message, int line, int column) {
            super(message);
            this.line = line;
            this.column = column;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("message", getMessage());
            if (line > 0) m.put("locations", List.of(Map.of("line", line, "column", column)));
            return m;
        }
    }

    /** The object types by name, and the members of each interface or union. */
    static final class Schema {
        final Map<String, Type> types = new HashMap<>();
        final Map<String, Set<String>> abstracts = new HashMap<>();

        /** Types whose source is a Map holding every field's value. */
        void maps(String... names) {
            for (String n : names) types.put(n, GraphQL::fromMap);
        }

        /** The Connection, Edge and PageInfo types over pages made by {@link #connection}. */
        void connections(String... nodes) {
            for (String n : nodes) {
                types.put(n + "Connection", (src, f, a) -> ((Page) src).field(f));
                types.put(n + "Edge", (src, f, a) -> ((Edge) src).field(f));
            }
            maps("PageInfo");
        }

        void union(String name, String... members) { abstracts.put(name, Set.of(members)); }

        boolean matches(String type, String condition) {
            if (condition == null || condition.equals(type)) return true;
            Set<String> members = abstracts.get(condition);
            if (members == null && !types.containsKey(condition))
                throw new QueryError("No such type " + condition + ", so it can't be a fragment condition");
            return members != null && members.contains(type);
        }
    }

    static Object fromMap(Object src, String name, Map<String, Object> args) {
        Map<?, ?> m = (Map<?, ?>) src;
        return m.containsKey(name) ? m.get(name) : UNKNOWN;
    }

    // ---- connections ----

    /** The page of items chosen by first/after/last/before/reverse, typed node + "Connection". */
    static Obj connection(String node, List<?> items, Map<String, Object> args) {
        Integer first = integer(args.get("first")), last = integer(args.get("last"));
        if (first == null && last == null) throw new QueryError("you must provide one of first or last");
        if (Boolean.TRUE.equals(args.get("reverse"))) {
            items = new ArrayList<>(items);
            Collections.reverse(items);
        }
        int from = 0, to = items.size();
        if (args.get("after") != null) from = Math.min(to, index(args.get("after")) + 1);
        if (args.get("before") != null) to = Math.max(from, Math.min(to, index(args.get("before"))));
        if (first != null) to = Math.min(to, from + Math.max(0, first));
        if (last != null) from = Math.max(from, to - Math.max(0, last));
        return new Obj(node + "Connection", new Page(node, items, from, to));
    }

    static String cursor(int index) {
        return Base64.getEncoder().encodeToString(("{\"last_index\":" + index + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static int index(Object cursor) {
        try {
            String json = new String(Base64.getDecoder().decode(cursor.toString()), StandardCharsets.UTF_8);
            return Integer.parseInt(json.replaceAll("\\D", ""));
        } catch (IllegalArgumentException e) {
            throw new QueryError("Invalid cursor: " + cursor);
        }
    }

    static Integer integer(Object o) { return o instanceof Number n ? n.intValue() : null; }

    private record Page(String node, List<?> items, int from, int to) {
        Object field(String name) {
            return switch (name) {
                case "edges" -> {
                    List<Obj> edges = new ArrayList<>();
                    for (int i = from; i < to; i++) edges.add(new Obj(node + "Edge", new Edge(items.get(i), i)));
                    yield edges;
                }
                case "nodes" -> items.subList(from, to);
                case "pageInfo" -> {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("hasNextPage", to < items.size());
                    info.put("hasPreviousPage", from > 0);
                    info.put("startCursor", from < to ? cursor(from) : null);
                    info.put("endCursor", from < to ? cursor(to - 1) : null);
                    yield new Obj("PageInfo", info);
                }
                default -> UNKNOWN;
            };
        }
    }

    private record Edge(Object node, int index) {
        Object field(String name) {
            return switch (name) {
                case "node" -> node;
                case "cursor" -> cursor(index);
                default -> UNKNOWN;
            };
        }
    }

    // ---- the document ----

    record Field(String alias, String name, Map<String, Object> args, Map<String, Map<String, Object>> dirs,
                 List<Object> sels, int line, int column) {}

    /** An inline fragment (on may be null) or a named fragment's body. */
    record Fragment(String on, Map<String, Map<String, Object>> dirs, List<Object> sels) {}

    record Spread(String name, Map<String, Map<String, Object>> dirs) {}

    record Var(String name) {}

    /** kind: query or mutation; defaults: the declared variables with their default values. */
    record Op(String kind, String name, Map<String, Object> defaults, Map<String, Map<String, Object>> dirs,
              List<Object> sels) {}

    record Doc(List<Op> ops, Map<String, Fragment> fragments) {}

    /** Makes the root object of an operation from its kind and its (resolved) directives. */
    interface Root {
        Obj of(String kind, Map<String, Map<String, Object>> directives);
    }

    /** Runs the named (or only) operation of text: {"data":{...}} or {"errors":[...]}. */
    static Map<String, Object> execute(Schema schema, String text, String opName, Map<String, Object> vars, Root root) {
        try {
            Doc doc = new Parser(text).document();
            Op op = null;
            // When several operations share the requested name the last one runs here, whereas the
            // GraphQL spec rejects a document whose operation names repeat.
            for (Op o : doc.ops()) if (opName == null ? doc.ops().size() == 1 : opName.equals(o.name())) op = o;
            if (op == null) throw new QueryError(opName == null ? "An operation name is required" : "No operation named \"" + opName + "\"");
            if (op.kind().equals("subscription")) throw new QueryError("Subscriptions are not supported");
            Run run = new Run(schema, doc, op, vars == null ? Map.of() : vars);
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> dirs = (Map<String, Map<String, Object>>) run.value(op.dirs());
            Map<String, Object> data = run.object(root.of(op.kind(), dirs), op.sels());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("data", data);
            return out;
        } catch (QueryError e) {
            return Map.of("errors", List.of(e.json()));
        }
    }

    private record Run(Schema schema, Doc doc, Op op, Map<String, Object> vars) {
        Map<String, Object> object(Obj o, List<Object> sels) {
            Map<String, List<Field>> groups = new LinkedHashMap<>();
            collect(o.type(), sels, groups, new HashSet<>());
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, List<Field>> e : groups.entrySet()) {
                // The first field's name and arguments serve the whole group without checking the
                // others, where the spec rejects fields that share a response key but differ in
                // name or arguments.
                Field f = e.getValue().get(0);
                List<Object> sub = null;
                for (Field g : e.getValue()) {
                    if (g.sels() == null) continue;
                    if (sub == null) sub = new ArrayList<>();
                    sub.addAll(g.sels());
                }
                Object v;
                try {
                    // __typename is the only meta-field handled here; introspection fields such as
                    // __schema reach the type's resolver like any other field.
                    v = f.name().equals("__typename") ? o.type() : resolve(o, f);
                    out.put(e.getKey(), complete(v, sub, f));
                } catch (QueryError x) {
                    // Any QueryError from a field ends the whole request with only an errors list,
                    // whereas the spec nulls the failing field and still returns the rest of data;
                    // errors here also carry no path.
                    throw x.line > 0 ? x : new QueryError(x.getMessage(), f.line(), f.column());
                }
            }
            return out;
        }

        @SuppressWarnings("unchecked")
        private Object resolve(Obj o, Field f) {
            Type t = schema.types.get(o.type());
            if (t == null) throw new IllegalStateException("no resolver for type " + o.type());
            Object v = t.field(o.src(), f.name(), (Map<String, Object>) value(f.args()));
            if (v == UNKNOWN) throw new QueryError("Field '" + f.name() + "' doesn't exist on type '" + o.type() + "'");
            return v;
        }

        private Object complete(Object v, List<Object> sub, Field f) {
            // A null is returned as it is even where the schema declares the field non-null, since
            // no field types are known here; the spec would raise an error and null the parent.
            if (v == null) return null;
            if (v instanceof List<?> list) {
                List<Object> out = new ArrayList<>();
                for (Object x : list) out.add(complete(x, sub, f));
                return out;
            }
            if (v instanceof Obj o) {
                if (sub == null) {
                    throw new QueryError("Field must have selections (field '" + f.name() + "' returns " + o.type()
                            + " but has no selections)");
                }
                return object(o, sub);
            }
            if (sub != null) throw new QueryError("Selections can't be made on scalars (field '" + f.name() + "')");
            return v;
        }

        private void collect(String type, List<Object> sels, Map<String, List<Field>> groups, Set<String> spread) {
            for (Object s : sels) {
                if (s instanceof Field f) {
                    if (included(f.dirs())) groups.computeIfAbsent(f.alias(), k -> new ArrayList<>()).add(f);
                } else if (s instanceof Fragment fr) {
                    if (included(fr.dirs()) && schema.matches(type, fr.on())) collect(type, fr.sels(), groups, spread);
                } else if (s instanceof Spread sp) {
                    Fragment fr = doc.fragments().get(sp.name());
                    if (fr == null) throw new QueryError("Fragment " + sp.name() + " was used, but not defined");
                    // A named fragment already spread into this object is skipped silently, so a
                    // fragment cycle just stops here instead of being refused as in the spec;
                    // unused fragments are not reported either.
                    if (included(sp.dirs()) && schema.matches(type, fr.on()) && spread.add(sp.name()))
                        collect(type, fr.sels(), groups, spread);
                }
            }
        }

        private boolean included(Map<String, Map<String, Object>> dirs) {
            Map<String, Object> skip = dirs.get("skip"), include = dirs.get("include");
            // A missing if argument counts as not true, so a bare @include drops the field and a
            // bare @skip keeps it, where the spec rejects the missing argument; other directives
            // are ignored instead of refused.
            return !(skip != null && Boolean.TRUE.equals(value(skip.get("if"))))
                    && (include == null || Boolean.TRUE.equals(value(include.get("if"))));
        }

        /** The value with its variables replaced by theirs (or the declared default). */
        Object value(Object v) {
            if (v instanceof Var var) return vars.containsKey(var.name()) ? vars.get(var.name()) : op.defaults().get(var.name());
            if (v instanceof List<?> l) {
                List<Object> out = new ArrayList<>();
                for (Object x : l) out.add(value(x));
                return out;
            }
            if (v instanceof Map<?, ?> m) {
                Map<String, Object> out = new LinkedHashMap<>();
                m.forEach((k, x) -> out.put((String) k, value(x)));
                return out;
            }
            return v;
        }
    }

    // ---- the parser ----

    private static final class Parser {
        private record Tok(char kind, String text, int line, int column) {} // kind: Name Int Float String Punct End

        private final String s;
        private int i, line = 1, lineStart;
        private Tok tok;

        Parser(String s) {
            this.s = s;
            next();
        }

        Doc document() {
            List<Op> ops = new ArrayList<>();
            Map<String, Fragment> fragments = new HashMap<>();
            do {
                if (peek("{")) {
                    ops.add(new Op("query", null, Map.of(), Map.of(), selections()));
                } else if (peek("query") || peek("mutation") || peek("subscription")) {
                    String kind = name(), name = tok.kind() == 'N' ? name() : null;
                    Map<String, Object> defaults = new HashMap<>();
                    if (take("(")) {
                        do {
                            expect("$");
                            String v = name();
                            expect(":");
                            // Variable types are parsed and dropped, so values reach resolvers
                            // unchecked and uncoerced, and an omitted variable without default
                            // becomes null even when its type is non-null.
                            type();
                            defaults.put(v, take("=") ? value(true) : null);
                            directives();
                        } while (!take(")"));
                    }
                    ops.add(new Op(kind, name, defaults, directives(), selections()));
                } else if (take("fragment")) {
                    String name = name();
                    if (!peek("on")) throw error();
                    next();
                    fragments.put(name, new Fragment(name(), directives(), selections()));
                } else {
                    throw error();
                }
            } while (tok.kind() != 'E');
            return new Doc(ops, fragments);
        }

        private List<Object> selections() {
            expect("{");
            List<Object> out = new ArrayList<>();
            do {
                if (take("...")) {
                    if (peek("on")) {
                        next();
                        out.add(new Fragment(name(), directives(), selections()));
                    } else if (peek("{") || peek("@")) {
                        out.add(new Fragment(null, directives(), selections()));
                    } else {
                        out.add(new Spread(name(), directives()));
                    }
                } else {
                    int l = tok.line(), c = tok.column();
                    String alias = name(), name = take(":") ? name() : alias;
                    Map<String, Object> args = peek("(") ? arguments(false) : Map.of();
                    Map<String, Map<String, Object>> dirs = directives();
                    out.add(new Field(alias, name, args, dirs, peek("{") ? selections() : null, l, c));
                }
            } while (!take("}"));
            return out;
        }

        private Map<String, Object> arguments(boolean constant) {
            expect("(");
            Map<String, Object> args = new LinkedHashMap<>();
            do {
                String k = name();
                expect(":");
                args.put(k, value(constant));
            } while (!take(")"));
            return args;
        }

        private Map<String, Map<String, Object>> directives() {
            Map<String, Map<String, Object>> dirs = new LinkedHashMap<>();
            while (take("@")) {
                String n = name();
                dirs.put(n, peek("(") ? arguments(false) : Map.of());
            }
            return dirs;
        }

        private void type() {
            if (take("[")) {
                type();
                expect("]");
            } else {
                name();
            }
            take("!");
        }

        /** A literal: strings, numbers, booleans, null, enums (as their name), lists, objects, $variables. */
        private Object value(boolean constant) {
            Tok t = tok;
            switch (t.kind()) {
                case 'S': next(); return t.text();
                case 'I':
                    next();
                    try {
                        // Integers are kept as long, falling back to double, instead of being
                        // refused beyond the spec's 32-bit Int range; integer later narrows them
                        // with intValue.
                        return Long.parseLong(t.text());
                    } catch (NumberFormatException e) {
                        return Double.parseDouble(t.text());
                    }
                case 'F': next(); return Double.parseDouble(t.text());
                case 'N':
                    next();
                    return switch (t.text()) {
                        case "true" -> true;
                        case "false" -> false;
                        case "null" -> null;
                        default -> t.text();
                    };
                default:
                    if (!constant && take("$")) return new Var(name());
                    if (take("[")) {
                        List<Object> l = new ArrayList<>();
                        while (!take("]")) l.add(value(constant));
                        return l;
                    }
                    if (take("{")) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        while (!take("}")) {
                            String k = name();
                            expect(":");
                            m.put(k, value(constant));
                        }
                        return m;
                    }
                    throw error();
            }
        }

        private boolean peek(String p) { return (tok.kind() == 'P' || tok.kind() == 'N') && tok.text().equals(p); }

        private boolean take(String p) {
            if (!peek(p)) return false;
            next();
            return true;
        }

        private void expect(String p) { if (!take(p)) throw error(); }

        private String name() {
            if (tok.kind() != 'N') throw error();
            String n = tok.text();
            next();
            return n;
        }

        private QueryError error() {
            String at = " at [" + tok.line() + ", " + tok.column() + "]";
            return new QueryError("Parse error on \"" + tok.text() + "\"" + at, tok.line(), tok.column());
        }

        /** Reads the next token, skipping white space, commas and comments. */
        private void next() {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '\n') {
                    line++;
                    lineStart = ++i;
                } else if (c == ' ' || c == '\t' || c == '\r' || c == ',' || c == '\uFEFF') {
                    i++;
                } else if (c == '#') {
                    while (i < s.length() && s.charAt(i) != '\n') i++;
                } else {
                    break;
                }
            }
            int col = i - lineStart + 1, start = i, ln = line;
            if (i >= s.length()) {
                tok = new Tok('E', "end of file", line, col);
                return;
            }
            char c = s.charAt(i);
            if (s.startsWith("...", i)) {
                i += 3;
                tok = new Tok('P', "...", line, col);
            } else if ("!$()&:=@[]{}|".indexOf(c) >= 0) {
                i++;
                tok = new Tok('P', String.valueOf(c), line, col);
            } else if (c == '_' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                while (i < s.length() && (s.charAt(i) == '_' || Character.isLetterOrDigit(s.charAt(i)))) i++;
                tok = new Tok('N', s.substring(start, i), line, col);
            } else if (c == '-' || c >= '0' && c <= '9') {
                boolean fraction = false;
                if (c == '-') i++;
                // Leading zeros such as 007 are accepted here, which the spec's number grammar
                // forbids.
                i = digits(i);
                if (i < s.length() && s.charAt(i) == '.') {
                    fraction = true;
                    i = digits(i + 1);
                }
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    fraction = true;
                    if (++i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                    i = digits(i);
                }
                tok = new Tok(fraction ? 'F' : 'I', s.substring(start, i), line, col);
            } else if (c == '"') {
                tok = new Tok('S', s.startsWith("\"\"\"", i) ? blockString() : string(), ln, col);
            } else {
                tok = new Tok('P', String.valueOf(c), line, col);
                throw error();
            }
        }

        private int digits(int j) {
            int from = j;
            while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9') j++;
            if (j == from) {
                tok = new Tok('P', j < s.length() ? String.valueOf(s.charAt(j)) : "end of file", line, j - lineStart + 1);
                throw error();
            }
            return j;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            for (i++; ; i++) {
                char c = i < s.length() ? s.charAt(i) : '\n';
                if (c == '"') break;
                if (c == '\n') {
                    tok = new Tok('P', "unterminated string", line, i - lineStart + 1);
                    throw error();
                }
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = ++i < s.length() ? s.charAt(i) : ' ';
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        try {
                            b.append((char) Integer.parseInt(s.substring(i + 1, Math.min(s.length(), i + 5)), 16));
                        } catch (NumberFormatException x) {
                            tok = new Tok('P', "bad escape", line, i - lineStart + 1);
                            throw error();
                        }
                        i += 4;
                    }
                    default -> b.append(e); // \" \\ \/
                }
            }
            i++;
            return b.toString();
        }

        private String blockString() {
            int end = s.indexOf("\"\"\"", i + 3);
            while (end > 0 && s.charAt(end - 1) == '\\') end = s.indexOf("\"\"\"", end + 3);
            if (end < 0) {
                tok = new Tok('P', "unterminated string", line, i - lineStart + 1);
                throw error();
            }
            String raw = s.substring(i + 3, end);
            for (int j = raw.indexOf('\n'); j >= 0; j = raw.indexOf('\n', j + 1)) line++;
            lineStart = raw.contains("\n") ? i + 3 + raw.lastIndexOf('\n') + 1 : lineStart;
            i = end + 3;
            // The block string is only trimmed at both ends; the spec also removes the lines'
            // common indentation and blank first and last lines.
            return raw.replace("\\\"\"\"", "\"\"\"").strip();
        }
    }
}
