// Stand-in for the PapiX data service (papi.svc/auth/data/baby/query/{owner}/{person}?count=&$filter=
// and papi.svc/auth/data/baby/coll/{owner}/{person}). Keeps the records the app posts per collection and
// evaluates the $filter forms the app sends: eq ne gt ge lt le, and, or, parentheses, quoted strings,
// numbers and dotted fields such as info.serverEntryDate.
package com.beltenex.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PapiXService implements StubServers.Service {

    private static final String BASE = "(?:/api/svcgateway/papix)?/papi\\.svc/auth/data/baby/";
    private static final Pattern QUERY = Pattern.compile(BASE + "query/([^/]+)/([^/]+)");
    private static final Pattern COLL = Pattern.compile(BASE + "coll/([^/]+)/([^/]+)");
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)");

    private final AccountService accounts;
    private final InviteService invites;
    /** owner/person -> _id -> record {_id, Type, UserId, PersonId, CreateDate, UpdateDate, info}. */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public PapiXService(AccountService accounts, InviteService invites) {
        this.accounts = accounts;
        this.invites = invites;
    }

    /** A copy of the records stored under owner/person. */
    public synchronized List<Map<String, Object>> records(String ownerId, String personId) {
        Map<String, Map<String, Object>> c = collections.get(ownerId + "/" + personId);
        return c == null ? new ArrayList<>() : new ArrayList<>(c.values());
    }

    @Override
    public boolean handle(StubRequest r) throws IOException {
        boolean query = r.is("GET", QUERY);
        if (!query && !r.is("POST", COLL)) return false;
        String owner = r.group(1), person = r.group(2);
        String userId = accounts.userId(r);
        if (userId == null) {
            r.json(401, Json.map("code", -4, "data", "unauthenticated"));
        } else if (!userId.equals(owner) && !invites.grants(owner, person, userId, r.header("wbmd-auth"), false)) {
            r.json(403, Json.map("code", -3, "data", "unauthorized"));
        } else if (query) {
            query(r, owner + "/" + person);
        } else {
            add(r, owner + "/" + person, person, userId);
        }
        return true;
    }

    private synchronized void add(StubRequest r, String key, String person, String userId) throws IOException {
        List<Object> items = Json.arr(r.json());
        if (items == null) {
            r.json(400, Json.map("code", -1, "data", "a JSON array is required"));
            return;
        }
        Map<String, Map<String, Object>> c = collections.get(key);
        if (c == null) collections.put(key, c = new LinkedHashMap<>());
        List<Object> accepted = new ArrayList<>();
        for (Object o : items) {
            Map<String, Object> in = Json.obj(o);
            String id = in == null ? null : Json.str(in.get("_id"));
            String type = in == null ? null : Json.str(in.get("Type"));
            if (id == null || id.isEmpty() || type == null || type.isEmpty()) continue;
            Map<String, Object> old = c.get(id);
            String now = StubRequest.stamp();
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("_id", id);
            rec.put("Type", type);
            rec.put("UserId", old == null ? userId : old.get("UserId"));
            rec.put("PersonId", person);
            rec.put("CreateDate", old == null ? now : old.get("CreateDate"));
            rec.put("UpdateDate", now);
            rec.put("info", in.get("info") == null ? new LinkedHashMap<>() : in.get("info"));
            c.put(id, rec);
            accepted.add(id);
        }
        r.json(200, Json.map("code", 1, "data", accepted));
    }

    private synchronized void query(StubRequest r, String key) throws IOException {
        String filter = r.query.get("$filter");
        int count;
        List<String> tokens;
        try {
            count = r.query.containsKey("count") ? Integer.parseInt(r.query.get("count")) : Integer.MAX_VALUE;
            tokens = filter == null || filter.trim().isEmpty() ? null : tokenize(filter);
        } catch (IllegalArgumentException e) {
            r.json(400, Json.map("code", -1, "data", "bad query: " + e.getMessage()));
            return;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Map<String, Object>> c = collections.get(key);
        try {
            if (c != null) {
                for (Map<String, Object> rec : c.values()) {
                    if (tokens == null || new Eval(tokens, rec).run()) out.add(rec);
                }
            }
        } catch (IllegalArgumentException e) {
            r.json(400, Json.map("code", -1, "data", "bad $filter: " + e.getMessage()));
            return;
        }
        out.sort((a, b) -> String.valueOf(a.get("UpdateDate")).compareTo(String.valueOf(b.get("UpdateDate"))));
        r.json(200, Json.map("code", 1, "data", out.size() > count ? out.subList(0, count) : out));
    }

    static List<String> tokenize(String filter) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(filter);
        int at = 0;
        while (!filter.substring(at).trim().isEmpty()) {
            m.region(at, filter.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("cannot read near " + at);
            tokens.add(m.group(1));
            at = m.end();
        }
        return tokens;
    }

    /** Recursive descent: or-expression of and-expressions of comparisons (and binds tighter). */
    private static final class Eval {
        private final List<String> t;
        private final Map<String, Object> rec;
        private int i;

        Eval(List<String> tokens, Map<String, Object> rec) {
            this.t = tokens;
            this.rec = rec;
        }

        boolean run() {
            boolean v = or();
            if (i != t.size()) throw new IllegalArgumentException("unexpected " + t.get(i));
            return v;
        }

        private String next() {
            if (i >= t.size()) throw new IllegalArgumentException("unexpected end");
            return t.get(i++);
        }

        private boolean or() {
            boolean v = and();
            while (i < t.size() && t.get(i).equalsIgnoreCase("or")) {
                i++;
                v |= and();
            }
            return v;
        }

        private boolean and() {
            boolean v = term();
            while (i < t.size() && t.get(i).equalsIgnoreCase("and")) {
                i++;
                v &= term();
            }
            return v;
        }

        private boolean term() {
            String a = next();
            if (a.equals("(")) {
                boolean v = or();
                if (!next().equals(")")) throw new IllegalArgumentException("')' expected");
                return v;
            }
            String op = next().toLowerCase();
            String lit = next();
            Object field = field(a);
            if (field == null) return op.equals("ne");
            int cmp;
            if (lit.startsWith("'")) {
                cmp = String.valueOf(field).compareTo(lit.substring(1, lit.length() - 1).replace("''", "'"));
            } else {
                double f;
                try {
                    f = Double.parseDouble(String.valueOf(field));
                } catch (NumberFormatException e) {
                    return op.equals("ne");
                }
                cmp = Double.compare(f, Double.parseDouble(lit));
            }
            switch (op) {
                case "eq": return cmp == 0;
                case "ne": return cmp != 0;
                case "gt": return cmp > 0;
                case "ge": return cmp >= 0;
                case "lt": return cmp < 0;
                case "le": return cmp <= 0;
                default: throw new IllegalArgumentException("unknown operator " + op);
            }
        }

        private Object field(String path) {
            Object v = rec;
            for (String part : path.split("\\.")) {
                Map<String, Object> m = Json.obj(v);
                if (m == null) return null;
                v = m.get(part);
            }
            return v;
        }
    }
}
