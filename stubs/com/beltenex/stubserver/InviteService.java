// Stand-in for the invitation service (invite_url + InvitationAPI.svc / Invitationapi.svc: invite,
// invitation/{id}, invitation/{id}/revoke, invitation/{id}/role, invitation/source/12[/sent|/accepted])
// and the collaboration-message service (api_base_url + /api/svcgateway/collabmsg/collab/babymobileapp/
// tag and message/{type}). Invitations, tags and sent messages live in memory; dependent names and birth
// dates come from the owner's dependents in AccountService. Acceptance happens outside the app, so
// tests call accept(...) here.
package com.beltenex.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class InviteService implements StubServers.Service {

    public static final int SENT = 1, ACCEPTED = 3, REVOKED = 5;

    private static final String INV = "(?i)(?:/api/invitation)?/invitationapi\\.svc/";
    private static final Pattern SEND = Pattern.compile(INV + "invite");
    private static final Pattern UPDATE = Pattern.compile(INV + "invitation/([^/]+)");
    private static final Pattern REVOKE = Pattern.compile(INV + "invitation/([^/]+)/revoke");
    private static final Pattern ROLE = Pattern.compile(INV + "invitation/([^/]+)/role");
    private static final Pattern LIST = Pattern.compile(INV + "invitation/source/([^/]+)(/sent|/accepted)?");
    private static final Pattern TAG = Pattern.compile("/api/svcgateway/collabmsg/collab/babymobileapp/tag");
    private static final Pattern MESSAGE = Pattern.compile("/api/svcgateway/collabmsg/collab/babymobileapp/message/([^/]+)");
    private static final String[] RELATIONSHIPS = {"Other", "Spouse", "Son", "Daughter", "Mother", "Father",
            "Grandmother", "Grandfather", "Relative", "Friend"};

    public static final class Invite {
        public String id, sourceId, fromUserId, fromEmail, fromName, toEmail, toUserId, dependantId, role,
                comment, recipientName, token, authCode;
        public int status = SENT;
    }

    private final AccountService accounts;
    private final List<Invite> invites = new ArrayList<>();
    /** "owner/person/user" -> device token ("" when none was sent). */
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private long nextId = 7000001L;

    public InviteService(AccountService accounts) {
        this.accounts = accounts;
    }

    public synchronized List<Invite> invites() {
        return new ArrayList<>(invites);
    }

    /** The messages the collaboration service accepted, each with type, from, ownerid, personid, to, msgParams. */
    public synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }

    public synchronized Map<String, String> tags() {
        return new LinkedHashMap<>(tags);
    }

    /** Accepts every open invitation sent to the member's email (as the web claim page would); returns how many. */
    public synchronized int accept(String recipientEmail) {
        AccountService.Account a = accounts.account(recipientEmail);
        int n = 0;
        for (Invite inv : invites) {
            if (a != null && inv.status == SENT && inv.toEmail.equalsIgnoreCase(a.email)) {
                inv.toUserId = a.userId;
                inv.status = ACCEPTED;
                n++;
            }
        }
        return n;
    }

    /**
     * Whether an accepted invitation lets userId at the owner's dependent; a non-empty authCode (the
     * wbmd-auth header) must match the invitation's AuthCode, and write needs a role other than Read.
     */
    public synchronized boolean grants(String ownerId, String dependantId, String userId, String authCode, boolean write) {
        for (Invite inv : invites) {
            if (inv.status == ACCEPTED && inv.fromUserId.equals(ownerId) && inv.dependantId.equals(dependantId)
                    && userId.equals(inv.toUserId) && (authCode == null || authCode.isEmpty() || authCode.equals(inv.authCode))
                    && !(write && "Read".equals(inv.role))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean handle(StubRequest r) throws IOException {
        boolean invitation = r.is("POST", SEND) || r.is("POST", REVOKE) || r.is("POST", ROLE)
                || r.is("POST", UPDATE) || r.is("GET", LIST);
        if (!invitation && !r.is("POST", TAG) && !r.is("DELETE", TAG) && !r.is("POST", MESSAGE)) return false;
        String userId = accounts.userId(r);
        if (userId == null) {
            r.json(invitation ? 200 : 401, Json.map("code", -4, "data", "unauthenticated"));
            return true;
        }
        String p = r.path.toLowerCase();
        Map<String, Object> in = Json.obj(r.json());
        if (in == null) in = new LinkedHashMap<>();
        if (p.startsWith("/api/svcgateway/collabmsg/")) {
            collab(r, userId, in);
        } else if (r.method.equals("GET")) {
            list(r, userId, r.group(1), r.match.group(2));
        } else if (p.endsWith("/invite")) {
            send(r, userId, in);
        } else {
            Invite inv = find(r.group(1));
            if (inv == null) {
                r.json(200, Json.map("code", -1, "data", "no such invitation"));
            } else if (!userId.equals(inv.fromUserId)) {
                r.json(200, Json.map("code", -3, "data", "unauthorized"));
            } else if (p.endsWith("/revoke")) {
                boolean open = inv.status != REVOKED;
                inv.status = REVOKED;
                r.json(200, Json.map("code", open ? 1 : -1, "data", open ? "1" : "0"));
            } else if (p.endsWith("/role")) {
                String role = role(in.get("newRole"));
                if (role != null && inv.status != REVOKED) inv.role = role;
                r.json(200, Json.map("code", role != null && inv.status != REVOKED ? 1 : -1, "data", role != null ? "ok" : "bad role"));
            } else if (inv.status != SENT) {
                r.json(200, Json.map("code", -1, "data", "only unanswered invitations can be edited"));
            } else {
                if (in.get("toEmailAddress") != null) inv.toEmail = Json.str(in.get("toEmailAddress"));
                if (role(in.get("role")) != null) inv.role = role(in.get("role"));
                if (in.containsKey("comment")) inv.comment = Json.str(in.get("comment"));
                if (in.containsKey("fromName")) inv.fromName = Json.str(in.get("fromName"));
                if (in.containsKey("recepientName")) inv.recipientName = Json.str(in.get("recepientName"));
                r.json(200, Json.map("code", 1, "data", "ok"));
            }
        }
        return true;
    }

    private void send(StubRequest r, String userId, Map<String, Object> in) throws IOException {
        String to = Json.str(in.get("toEmailAddress")), dep = Json.str(in.get("dependantId"));
        String role = role(in.get("role")), owner = Json.str(in.get("ownerId"));
        if (to == null || !to.contains("@") || dep == null || role == null) {
            r.json(200, Json.map("code", -1, "data", "toEmailAddress, dependantId and role are required"));
            return;
        }
        if (owner != null && !owner.equals(userId) || accounts.person(userId, dep) == null) {
            r.json(200, Json.map("code", -3, "data", "the dependent is not the sender's"));
            return;
        }
        for (Invite old : invites) {
            if (old.status != REVOKED && old.dependantId.equals(dep) && old.toEmail.equalsIgnoreCase(to)) {
                r.json(200, Json.map("code", -1, "data", "already invited"));
                return;
            }
        }
        Invite inv = new Invite();
        inv.id = String.valueOf(nextId++);
        inv.sourceId = Json.str(in.get("sourceId"));
        inv.fromUserId = userId;
        inv.fromEmail = accounts.accountById(userId).email;
        inv.fromName = Json.str(in.get("fromName"));
        inv.toEmail = to;
        inv.dependantId = dep;
        inv.role = role;
        inv.comment = Json.str(in.get("comment"));
        inv.recipientName = Json.str(in.get("recepientName"));
        inv.token = UUID.randomUUID().toString();
        inv.authCode = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        invites.add(inv);
        r.json(200, Json.map("code", 1, "data", Json.map("InvitationId", inv.id, "Token", inv.token)));
    }

    private void list(StubRequest r, String userId, String source, String which) throws IOException {
        String me = accounts.accountById(userId).email;
        List<Object> out = new ArrayList<>();
        for (Invite inv : invites) {
            boolean pick;
            if (which == null) pick = inv.status == SENT && inv.toEmail.equalsIgnoreCase(me);
            else if (which.equalsIgnoreCase("/sent")) pick = inv.status != REVOKED && inv.fromUserId.equals(userId);
            else pick = inv.status == ACCEPTED && userId.equals(inv.toUserId);
            if (pick && source.equals(inv.sourceId)) out.add(json(inv));
        }
        r.json(200, Json.map("code", 1, "data", out));
    }

    private Map<String, Object> json(Invite inv) {
        Map<String, Object> person = accounts.person(inv.fromUserId, inv.dependantId);
        Map<String, Object> m = Json.map("InvitationId", inv.id, "Status", inv.status, "Role", inv.role,
                "DependantId", inv.dependantId, "FromUserId", inv.fromUserId, "FromEmailAddres", inv.fromEmail,
                "FromName", inv.fromName, "ToEmailAddress", inv.toEmail, "ToUserId", inv.toUserId,
                "RecepientName", inv.recipientName, "Comment", inv.comment, "Token", inv.token, "AuthCode", inv.authCode);
        if (person == null) {
            m.put("DependantName", "person deleted");
            m.put("DependentDOB", null);
        } else {
            m.put("DependantName", person.get("firstNameField"));
            m.put("DependentDOB", pad(person.get("mOBField")) + "/" + pad(person.get("dOBField")) + "/" + person.get("yOBField"));
            m.put("DependantGender", "1".equals(Json.str(person.get("genderField"))) ? "m" : "f");
            int rel = 0;
            try {
                rel = Integer.parseInt(Json.str(person.get("relationshipField")));
            } catch (NumberFormatException e) {
                // unknown relationship stays "Other"
            }
            m.put("DependantRelationship", RELATIONSHIPS[rel > 0 && rel < RELATIONSHIPS.length ? rel : 0]);
        }
        return m;
    }

    private void collab(StubRequest r, String userId, Map<String, Object> in) throws IOException {
        String owner = Json.str(in.get("ownerid")), person = Json.str(in.get("personid"));
        if (owner == null || owner.isEmpty() || person == null || person.isEmpty()) {
            r.json(200, Json.map("code", -1, "data", "ownerid and personid are required"));
            return;
        }
        boolean member = userId.equals(owner) || grants(owner, person, userId, null, false);
        if (r.method.equals("DELETE")) {
            String user = Json.str(in.get("userid"));
            if (user == null || !userId.equals(owner) && !userId.equals(user)) {
                r.json(200, Json.map("code", -3, "data", "unauthorized"));
                return;
            }
            tags.remove(owner + "/" + person + "/" + user);
        } else if (!member) {
            r.json(200, Json.map("code", -3, "data", "unauthorized"));
            return;
        } else if (r.path.endsWith("/tag")) {
            tags.put(owner + "/" + person + "/" + userId, in.get("deviceToken") == null ? "" : Json.str(in.get("deviceToken")));
        } else {
            List<Object> to = new ArrayList<>();
            for (String key : tags.keySet()) {
                String user = key.substring(key.lastIndexOf('/') + 1);
                if (key.startsWith(owner + "/" + person + "/") && !user.equals(userId)) to.add(user);
            }
            messages.add(Json.map("type", r.group(1), "from", userId, "ownerid", owner, "personid", person,
                    "to", to, "msgParams", in.get("msgParams")));
            r.json(200, Json.map("code", 1, "data", Json.map("recipients", to.size())));
            return;
        }
        r.json(200, Json.map("code", 1, "data", "ok"));
    }

    private Invite find(String id) {
        for (Invite inv : invites) if (inv.id.equals(id)) return inv;
        return null;
    }

    private static String role(Object o) {
        String s = Json.str(o);
        for (String role : new String[]{"ReadWriteDelete", "ReadWrite", "Read"}) if (role.equalsIgnoreCase(s)) return role;
        return null;
    }

    private static String pad(Object o) {
        String s = String.valueOf(o);
        return s.length() == 1 ? "0" + s : s;
    }
}
