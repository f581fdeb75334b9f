// Stand-in for the private photo storage API (https://photoapi.example/private/...): multipart photo
// upload to {owner}/babyapp/{dependent}/babybook/{file}?userid=, GET of its metadata, the ACL path
// {owner}/babyapp/{dependent} (POST with an "acls" header, PUT with "acls" and "meta", DELETE), and the
// image bytes at the ExternalUrl it hands out. Files and paths live in memory.
package com.beltenex.stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoService implements StubServers.Service {

    private static final Pattern PHOTO = Pattern.compile("/private/([^/]+)/babyapp/([^/]+)/babybook/([^/]+)");
    private static final Pattern PATH = Pattern.compile("/private/([^/]+)/babyapp/([^/]+)/?");
    private static final Pattern BYTES = Pattern.compile("/photo-files/([^/]+)/[^/]+");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)");

    public static final class Photo {
        public String id, name, mimeType, md5, ownerId, creatorId, updatedBy, createDate, updateDate;
        public byte[] bytes;
    }

    private final AccountService accounts;
    private final InviteService invites;
    /** "owner/dependent/file" -> photo; "owner/dependent" -> ACL JSON text. */
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Photo> photosById = new LinkedHashMap<>();
    private final Map<String, String> paths = new LinkedHashMap<>();

    public PhotoService(AccountService accounts, InviteService invites) {
        this.accounts = accounts;
        this.invites = invites;
    }

    public synchronized Photo photo(String ownerId, String dependentId, String fileName) {
        return photos.get(ownerId + "/" + dependentId + "/" + fileName);
    }

    /** The ACL list stored for the path (JSON text), or null when the path does not exist. */
    public synchronized String acls(String ownerId, String dependentId) {
        return paths.get(ownerId + "/" + dependentId);
    }

    @Override
    public boolean handle(StubRequest r) throws IOException {
        if (r.is("GET", BYTES)) {
            Photo p = byId(r.group(1));
            if (p == null) r.text(404, "text/plain", "not found");
            else r.send(200, p.mimeType, p.bytes);
            return true;
        }
        boolean photo = r.path.contains("/babybook/");
        if (photo ? !(r.is("GET", PHOTO) || r.is("POST", PHOTO))
                : !(r.is("POST", PATH) || r.is("PUT", PATH) || r.is("DELETE", PATH))) {
            return false;
        }
        String owner = r.group(1), dep = r.group(2);
        String userId = accounts.userId(r);
        if (userId == null) {
            r.json(401, Json.map("status", "Not authenticated"));
        } else if (!userId.equals(owner) && (!photo || !invites.grants(owner, dep, userId, null, r.method.equals("POST")))) {
            r.json(403, Json.map("status", "Access denied"));
        } else if (photo) {
            photo(r, owner, dep, r.group(3), userId);
        } else {
            path(r, owner + "/" + dep);
        }
        return true;
    }

    private synchronized Photo byId(String id) {
        return photosById.get(id);
    }

    private synchronized void photo(StubRequest r, String owner, String dep, String file, String userId) throws IOException {
        String key = owner + "/" + dep + "/" + file;
        Photo p = photos.get(key);
        if (r.method.equals("GET")) {
            if (p == null) r.json(404, Json.map("status", "File not found"));
            else r.json(200, Json.map("status", "OK", "data", data(r, p)));
            return;
        }
        if (p != null) {
            r.json(409, Json.map("status", "File already exists", "data", data(r, p)));
            return;
        }
        p = upload(r);
        if (p == null) {
            r.json(400, Json.map("status", "A multipart part named photoFile is required"));
            return;
        }
        p.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        p.name = file;
        p.ownerId = owner;
        p.creatorId = userId;
        p.updatedBy = userId;
        p.createDate = p.updateDate = StubRequest.stamp();
        p.md5 = md5(p.bytes);
        photos.put(key, p);
        photosById.put(p.id, p);
        r.json(200, Json.map("status", "OK", "data", data(r, p)));
    }

    private Map<String, Object> data(StubRequest r, Photo p) {
        return Json.map("_id", p.id, "Name", p.name, "ExternalUrl", r.base() + "/photo-files/" + p.id + "/" + p.name,
                "SizeBytes", p.bytes.length, "MimeType", p.mimeType, "MD5Hash", p.md5, "CreatorId", p.creatorId,
                "UpdatedBy", p.updatedBy, "OwnerId", p.ownerId, "CreateDate", p.createDate, "UpdateDate", p.updateDate);
    }

    private synchronized void path(StubRequest r, String key) throws IOException {
        String acls = r.header("acls");
        if (r.method.equals("DELETE")) {
            if (paths.remove(key) == null) {
                r.json(404, Json.map("status", "Path not found"));
                return;
            }
            photos.entrySet().removeIf(e -> {
                boolean gone = e.getKey().startsWith(key + "/");
                if (gone) photosById.remove(e.getValue().id);
                return gone;
            });
            r.json(200, Json.map("status", "OK"));
        } else if (acls == null || Json.arr(parseOrNull(acls)) == null) {
            r.json(400, Json.map("status", "An acls header with a JSON array is required"));
        } else if (r.method.equals("POST")) {
            if (paths.containsKey(key)) {
                r.json(409, Json.map("status", "Path already exists"));
            } else {
                paths.put(key, acls);
                r.json(200, Json.map("status", "OK", "data", Json.map("acls", Json.parse(acls))));
            }
        } else if (!paths.containsKey(key)) {
            r.json(404, Json.map("status", "Path not found"));
        } else if (!"acls".equals(Json.str(mapOrEmpty(r.header("meta")).get("update")))) {
            r.json(400, Json.map("status", "meta {\"update\":\"acls\"} is required"));
        } else {
            paths.put(key, acls);
            r.json(200, Json.map("status", "OK", "data", Json.map("acls", Json.parse(acls))));
        }
    }

    /** The part named photoFile of the multipart body, with its bytes and type, or null. */
    private static Photo upload(StubRequest r) {
        String type = r.header("Content-Type");
        Matcher b = BOUNDARY.matcher(type == null ? "" : type);
        if (!b.find()) return null;
        String delimiter = "--" + b.group(1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = body.indexOf("\r\n\r\n", headStart);
            int next = body.indexOf("\r\n" + delimiter, headStart);
            if (headEnd < 0 || next < 0 || headEnd > next) return null;
            String head = body.substring(headStart, headEnd);
            Matcher name = PART_NAME.matcher(head);
            if (name.find() && name.group(1).equals("photoFile")) {
                Photo p = new Photo();
                p.bytes = Arrays.copyOfRange(r.body, headEnd + 4, next);
                Matcher t = PART_TYPE.matcher(head);
                p.mimeType = t.find() ? t.group(1).trim() : "application/octet-stream";
                return p;
            }
            at = next + 2;
        }
        return null;
    }

    private static Object parseOrNull(String text) {
        try {
            return Json.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, Object> mapOrEmpty(String text) {
        Map<String, Object> m = Json.obj(text == null ? null : parseOrNull(text));
        return m == null ? new LinkedHashMap<>() : m;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
