// Stand-in for the registration and profile service (regapi.svc: json/login, json/register,
// json2/iscookievalid, json2/user, personas, adddependent2, updatedependent2, deletedep) and the
// newsletter calls (cds/addchild, jsonp/getnlappmapping). Accounts, sessions, dependents and
// newsletter sign-ups live in memory. The app keeps the Set-Cookie values whose names contain "WBMD".
package com.beltenex.stubserver;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class AccountService implements StubServers.Service {

    public static final String AUTH_COOKIE = "WBMDAuth";
    public static final String REG_ID_COOKIE = "WBMDRegID";

    private static final String REG = "(?:/api/reg)?/regapi\\.svc/";
    private static final Pattern LOGIN = Pattern.compile(REG + "json/login");
    private static final Pattern REGISTER = Pattern.compile(REG + "json/register");
    private static final Pattern COOKIE_VALID = Pattern.compile(REG + "json2/iscookievalid");
    private static final Pattern USER = Pattern.compile(REG + "json2/user");
    private static final Pattern PERSONAS = Pattern.compile(REG + "json2/personas");
    private static final Pattern ADD_DEP = Pattern.compile(REG + "json2/adddependent2");
    private static final Pattern UPDATE_DEP = Pattern.compile(REG + "json2/updatedependent2");
    private static final Pattern DELETE_DEP = Pattern.compile(REG + "json2/deletedep");
    private static final Pattern ADD_CHILD = Pattern.compile(REG + "cds/addchild");
    private static final Pattern NL_MAPPING = Pattern.compile(REG + "jsonp/getnlappmapping");
    private static final Pattern EMAIL = Pattern.compile("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");

    /** One member. Newsletter-only members (signed up through addchild) have no password yet. */
    public static final class Account {
        public final String userId;
        public final String email;
        public String password;
        public String dob;
        public final Map<String, Map<String, Object>> persons = new LinkedHashMap<>();
        public final List<Map<String, Object>> newsletterChildren = new ArrayList<>();

        Account(String userId, String email) {
            this.userId = userId;
            this.email = email;
        }
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private long nextUserId = 100000001L;
    private long nextPersonId = 500000001L;

    /** Creates (or completes) a member, as json/register does; returns it, or null when the email is taken. */
    public synchronized Account createAccount(String email, String password, String dob) {
        Account a = byEmail.get(email.toLowerCase(Locale.US));
        if (a != null && a.password != null) return null;
        if (a == null) {
            a = new Account(String.valueOf(nextUserId++), email);
            byEmail.put(email.toLowerCase(Locale.US), a);
            byId.put(a.userId, a);
        }
        a.password = password;
        a.dob = dob;
        return a;
    }

    public synchronized Account account(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase(Locale.US));
    }

    public synchronized Account accountById(String userId) {
        return userId == null ? null : byId.get(userId);
    }

    /** Opens a session for the member and returns the cookie string the app would store ("a=1; b=2"). */
    public synchronized String signIn(String email) {
        Account a = account(email);
        if (a == null) return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.userId);
        return AUTH_COOKIE + "=" + token + "; " + REG_ID_COOKIE + "=" + a.userId;
    }

    /** Changes the password and ends every session of the member, so iscookievalid then fails. */
    public synchronized void changePassword(String email, String newPassword) {
        Account a = account(email);
        if (a == null) return;
        a.password = newPassword;
        sessions.values().removeIf(id -> id.equals(a.userId));
    }

    /** The signed-in member's id for the request's auth cookie, or null. */
    public synchronized String userId(StubRequest r) {
        String token = r.cookie(AUTH_COOKIE);
        return token == null ? null : sessions.get(token);
    }

    /** A dependent of the member, or null when it does not exist (or was deleted). */
    public synchronized Map<String, Object> person(String userId, String personId) {
        Account a = accountById(userId);
        return a == null || personId == null ? null : a.persons.get(personId);
    }

    @Override
    public synchronized boolean handle(StubRequest r) throws IOException {
        if (r.is("POST", LOGIN)) login(r);
        else if (r.is("POST", REGISTER)) register(r);
        else if (r.is("GET", COOKIE_VALID)) cookieValid(r);
        else if (r.is("POST", ADD_CHILD)) addChild(r);
        else if (r.is("GET", NL_MAPPING)) newsletterMapping(r);
        else if (r.is("GET", USER) || r.is("GET", PERSONAS) || r.is("POST", ADD_DEP)
                || r.is("POST", UPDATE_DEP) || r.is("POST", DELETE_DEP)) profile(r);
        else return false;
        return true;
    }

    private void login(StubRequest r) throws IOException {
        Map<String, String> f = r.form();
        String email = f.get("username"), password = f.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            r.json(200, d("fail", 0, Json.map("msg", "<p>Please enter your email address and password.</p>")));
            return;
        }
        Account a = account(email);
        if (a == null || a.password == null || !a.password.equals(password)) {
            r.json(200, d("fail", -1, Json.map("msg", "Email/Password combination is not valid.")));
            return;
        }
        for (String c : signIn(email).split("; ")) r.addHeader("Set-Cookie", c + "; Path=/; HttpOnly");
        r.addHeader("Set-Cookie", "ASP.NET_SessionId=" + UUID.randomUUID() + "; Path=/");
        r.json(200, d("success", 1, Json.map("userId", a.userId)));
    }

    private void register(StubRequest r) throws IOException {
        Map<String, String> f = r.form();
        String email = f.get("email_address"), password = f.get("password"), dob = f.get("dtob");
        List<Object> errors = new ArrayList<>();
        if (email == null || !EMAIL.matcher(email).matches()) {
            errors.add(Json.map("nm", "email_address", "msg", "<b>Please enter a valid email address.</b>"));
        } else if (account(email) != null && account(email).password != null) {
            errors.add(Json.map("nm", "email_address", "msg", "<b>This email address is already registered.</b>"));
        }
        if (password == null || password.length() < 6 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            errors.add(Json.map("nm", "password", "msg", "<b>Passwords need at least 6 characters, with a letter and a number.</b>"));
        }
        if (!"1".equals(f.get("privacy_policy_accept")) || !"1".equals(f.get("term_condition_accept"))) {
            errors.add(Json.map("nm", "term_condition_accept", "msg", "You must accept the terms and the privacy policy."));
        }
        Date birth = parseDate(dob);
        if (birth == null || yearsSince(birth) < 13) {
            errors.add(Json.map("nm", "dtob", "msg", "You must be 13 or older to register."));
        }
        if (!errors.isEmpty()) {
            r.json(200, d("fail", "0", Json.map("errors", errors)));
            return;
        }
        boolean upgrade = account(email) != null;
        createAccount(email, password, dob);
        r.json(200, d("success", upgrade ? "2" : "1", Json.map("email_address", email)));
    }

    private void cookieValid(StubRequest r) throws IOException {
        String userId = userId(r);
        if (userId == null) {
            r.json(200, d("fail", -1, Json.map("msg", "The session is not valid.")));
            return;
        }
        r.addHeader("Set-Cookie", AUTH_COOKIE + "=" + r.cookie(AUTH_COOKIE) + "; Path=/; HttpOnly");
        r.addHeader("Set-Cookie", REG_ID_COOKIE + "=" + userId + "; Path=/; HttpOnly");
        r.json(200, d("success", 1, Json.map("userId", userId)));
    }

    private void profile(StubRequest r) throws IOException {
        Account a = accountById(userId(r));
        if (a == null) {
            r.json(401, Json.map("code", -4, "data", "unauthenticated"));
            return;
        }
        String p = r.path;
        if (p.endsWith("/user")) {
            r.json(200, ok(Json.map("userinfo", list(Json.map("userIdField", a.userId, "emailAddressField", a.email)))));
        } else if (p.endsWith("/personas")) {
            List<Object> persons = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> e : a.persons.entrySet()) {
                Map<String, Object> flat = new LinkedHashMap<>(e.getValue());
                flat.put("personIdField", e.getKey());
                persons.add(flat);
            }
            r.json(200, ok(Json.map("persons", persons)));
        } else {
            List<Object> items = Json.arr(r.json());
            if (items == null) {
                r.json(400, Json.map("code", -1, "data", "a JSON array is required"));
            } else if (p.endsWith("/adddependent2")) {
                addDependents(r, a, items);
            } else if (p.endsWith("/updatedependent2")) {
                updateDependents(r, a, items);
            } else {
                for (Object id : items) a.persons.remove(Json.str(id));
                r.json(200, Json.map("code", 1, "data", items.size()));
            }
        }
    }

    private void addDependents(StubRequest r, Account a, List<Object> items) throws IOException {
        List<Object> out = new ArrayList<>();
        boolean duplicate = false;
        for (Object o : items) {
            Map<String, Object> in = Json.obj(o);
            if (in == null) continue;
            String id = findSame(a, in);
            if (id != null) {
                duplicate = true;
            } else {
                id = String.valueOf(nextPersonId++);
                a.persons.put(id, new LinkedHashMap<>(in));
            }
            out.add(Json.map("personIdField", id, "personDataField", a.persons.get(id)));
        }
        r.json(200, Json.map("code", duplicate ? -2 : 1, "data", Json.map("personas", out)));
    }

    private void updateDependents(StubRequest r, Account a, List<Object> items) throws IOException {
        List<Object> out = new ArrayList<>();
        boolean missing = false;
        for (Object o : items) {
            Map<String, Object> in = Json.obj(o);
            String id = in == null ? null : Json.str(in.get("personIdField"));
            Map<String, Object> stored = id == null ? null : a.persons.get(id);
            Map<String, Object> data = in == null ? null : Json.obj(in.get("personDataField"));
            if (stored == null || data == null) {
                missing = true;
                continue;
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (e.getValue() != null) stored.put(e.getKey(), e.getValue());
            }
            out.add(Json.map("personIdField", id, "personDataField", stored));
        }
        r.json(200, Json.map("code", missing ? -1 : 1, "data", Json.map("personas", out)));
    }

    /** An existing dependent with the same first name and birth date, or null. */
    private String findSame(Account a, Map<String, Object> in) {
        for (Map.Entry<String, Map<String, Object>> e : a.persons.entrySet()) {
            Map<String, Object> p = e.getValue();
            boolean same = true;
            for (String k : new String[]{"firstNameField", "dOBField", "mOBField", "yOBField"}) {
                same &= String.valueOf(p.get(k)).equals(String.valueOf(in.get(k)));
            }
            if (same) return e.getKey();
        }
        return null;
    }

    private void addChild(StubRequest r) throws IOException {
        Map<String, Object> in = Json.obj(r.json());
        String email = in == null ? null : Json.str(in.get("email"));
        String dob = in == null ? null : Json.str(in.get("dob"));
        if (email == null || !EMAIL.matcher(email).matches() || parseDate(dob) == null
                || !"1".equals(Json.str(in.get("privacy_policy_accept")))) {
            r.json(200, d("fail", 0, Json.map("msg", "email, dob and privacy_policy_accept=1 are required")));
            return;
        }
        Account a = account(email);
        if (a == null) {
            a = new Account(String.valueOf(nextUserId++), email);
            byEmail.put(email.toLowerCase(Locale.US), a);
            byId.put(a.userId, a);
        }
        for (Map<String, Object> c : a.newsletterChildren) {
            if (String.valueOf(c.get("name")).equals(String.valueOf(in.get("name"))) && dob.equals(c.get("dob"))) {
                r.json(200, d("fail", 109, Json.map("msg", "This child is already subscribed.")));
                return;
            }
        }
        a.newsletterChildren.add(new LinkedHashMap<>(in));
        r.json(200, d("success", 1, Json.map("email", email)));
    }

    private void newsletterMapping(StubRequest r) throws IOException {
        String dob = r.query.get("dob");
        Date birth = parseDate(dob);
        if (birth == null) {
            r.json(200, d("fail", 0, Json.map("msg", "dob MM/dd/yyyy is required")));
            return;
        }
        List<Object> children = new ArrayList<>();
        Account a = accountById(userId(r));
        if (a != null) {
            for (Map<String, Object> c : a.newsletterChildren) if (dob.equals(c.get("dob"))) children.add(c.get("name"));
        }
        r.json(200, d("success", 1, Json.map("dob", dob, "children", children)));
    }

    static Map<String, Object> d(String stat, Object code, Object data) {
        return Json.map("d", Json.map("stat", stat, "code", code, "data", data));
    }

    static Map<String, Object> ok(Object data) {
        return Json.map("code", 1, "data", data);
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        for (Object o : items) l.add(o);
        return l;
    }

    static Date parseDate(String mmddyyyy) {
        if (mmddyyyy == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        f.setLenient(false);
        try {
            return f.parse(mmddyyyy);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Whole years from the date to now. */
    private static int yearsSince(Date from) {
        Calendar b = Calendar.getInstance();
        b.setTime(from);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) years--;
        return years;
    }
}
