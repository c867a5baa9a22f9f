// Stand-in for the app's backend server, which cannot be had here: the in-memory data and the
// logic of every endpoint the app calls. Replies are built from the stored data only.
package backend;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {

    /** One reply: status, content type (text or JSON), body and an optional new session id. */
    static final class Reply {
        final int status; final boolean json; final String body; String sid;
        Reply(int status, boolean json, String body) { this.status = status; this.json = json; this.body = body; }
    }
    static Reply text(String s) { return new Reply(200, false, s); }
    static Reply json(Object o) { return new Reply(200, true, o.toString()); }

    static final String BAD = "Parameter_Invalid_Or_Empty", NO_USER = "User_Not_Existing";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final int PAGE = 10, MSG_PAGE = 20, SEARCH_MAX = 100;

    /** Signup field -> profile key; the signup field names are also the stored field names. */
    static final String[][] PROFILE = {{"type", "SType"}, {"age", "Age"}, {"gender", "Gender"}, {"sex", "Sexuality"},
            {"smoke", "Smoke"}, {"drink", "Drink"}, {"drug", "Drug"}, {"country", "Country"}, {"state", "State"},
            {"city", "City"}, {"app", "Appearance"}, {"person", "Personality"}, {"edu", "Education"},
            {"work", "Work"}, {"intr", "Interest"}, {"look", "Lookfor"}, {"other", "Other"}};
    /** apiin update path -> {request field, stored field}. */
    static final Map<String, String[]> UPDATES = new HashMap<>();
    static {
        String[] t = {"ab:age:age", "ac:type:type", "ad:gender:gender", "ae:sex:sex", "af:drink:drink",
                "ag:smoke:smoke", "ah:drug:drug", "aj:appearance:app", "an:personality:person",
                "ak:education:edu", "al:work:work", "ao:look4:look", "ap:other:other", "am:interest:intr"};
        for (String s : t) { String[] p = s.split(":"); UPDATES.put("apiin/" + p[0], new String[]{p[1], p[2]}); }
    }

    static final class User {
        int id; String name, psd, email, token; byte[] icon; LocalDateTime login;
        final Map<String, String> f = new HashMap<>();
        String f(String k) { return f.getOrDefault(k, ""); }
    }
    static final class Photo { int id; String key, owner, desc; boolean pub; byte[] bytes; }
    static final class PhotoLike { int id, photo; String user; }
    static final class Comment { int id, photo; String user, desc; LocalDateTime at; }
    static final class UserLike { int id; String from, to; boolean dismissed; }
    static final class Msg { int id; String sen, rec, content, photo; LocalDateTime at; boolean viewed, delSen, delRec; }
    static final class Report { String from, reported, content; LocalDateTime at; }

    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Sessions of deleted accounts: a request with one is told the user no longer exists. */
    private final Set<String> goneSessions = new HashSet<>();
    private final TreeMap<Integer, Photo> photos = new TreeMap<>();
    private final Map<String, Photo> photoByKey = new HashMap<>();
    /** Bytes of deleted private photos still attached to a message. */
    private final Map<String, byte[]> retained = new HashMap<>();
    private final List<PhotoLike> photoLikes = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<UserLike> userLikes = new ArrayList<>();
    private final TreeMap<Integer, Msg> msgs = new TreeMap<>();
    private final List<Report> reports = new ArrayList<>();
    private int nextUser = 1, nextPhoto = 1, nextLike = 1, nextComment = 1, nextUserLike = 1, nextMsg = 1;

    // ---------------------------------------------------------------- helpers

    private String random(int len, String alphabet) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
        return sb.toString();
    }
    private static final String HEX = "0123456789abcdef";
    static String nm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }
    static boolean empty(String s) { return s == null || s.isEmpty(); }
    static boolean validName(String s) { return s != null && s.matches("[a-z0-9]{6,18}"); }
    static boolean validPsd(String s) { return s != null && s.matches("[a-z0-9@#$]{6,20}"); }
    static Integer num(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }
    static LocalDateTime now() { return LocalDateTime.now().withNano(0); }

    private String newSession(String name) {
        String sid = random(32, HEX);
        sessions.put(sid, name);
        return sid;
    }

    /** Newest first (by key), filtered, at most n. */
    static <T> List<T> page(NavigableMap<Integer, T> m, Predicate<T> keep, int n) {
        return m.descendingMap().values().stream().filter(keep).limit(n).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- JSON shapes

    private J profile(User u) {
        J j = new J().put("GoogleVerified", false).put("FbVerified", false).put("UserName", u.name);
        for (String[] p : PROFILE) j.put(p[1], u.f(p[0]));
        return j.put("Icon", u.icon != null);
    }
    private J searchRow(User u) {
        return new J().put("GoogleVerified", false).put("Gender", u.f("gender")).put("Icon", u.icon != null)
                .put("UserName", u.name).put("Age", u.f("age")).put("SType", u.f("type"))
                .put("Sexuality", u.f("sex")).put("Country", u.f("country")).put("State", u.f("state"))
                .put("City", u.f("city")).put("LoginDate", u.login.format(DATE));
    }
    private J likerRow(int lid, User u) {
        return new J().put("LID", lid).put("UserName", u.name).put("Icon", u.icon != null).put("Age", u.f("age"))
                .put("Gender", u.f("gender")).put("Country", u.f("country")).put("State", u.f("state"))
                .put("City", u.f("city"));
    }
    private J photoObj(Photo p) {
        long likes = photoLikes.stream().filter(l -> l.photo == p.id).count();
        long cmts = comments.stream().filter(c -> c.photo == p.id).count();
        return new J().put("fID", p.id).put("fNa", p.key).put("fCr", p.owner).put("chk", true)
                .put("lCo", likes).put("cCo", cmts).put("fDe", p.desc);
    }
    private J commentObj(Comment c) {
        User u = users.get(c.user);
        return new J().put("ID", c.id).put("User", c.user).put("Icon", u != null && u.icon != null)
                .put("Gender", u == null ? "" : u.f("gender")).put("CDate", c.at.format(DATE)).put("Desc", c.desc);
    }
    private J chatObj(Msg m) {
        return new J().put("Sen", m.sen).put("Content", m.content).put("Photo", m.photo)
                .put("Create", m.at.format(DATE)).put("ID", m.id).put("Viewed", m.viewed);
    }
    /** Inbox / sent-box row; other = the sender (inbox) or the receiver (sent box). */
    private J boxObj(Msg m, String other) {
        User u = users.get(other);
        return new J().put("User", other).put("Icon", u != null && u.icon != null)
                .put("Gender", u == null ? "" : u.f("gender")).put("Content", m.content).put("Photo", m.photo)
                .put("Create", m.at.format(DATE)).put("ID", m.id).put("Viewed", m.viewed);
    }

    // ---------------------------------------------------------------- public setup / images

    synchronized void setEmail(String name, String email) {
        User u = users.get(nm(name));
        if (u == null) throw new IllegalArgumentException("no such account: " + name);
        u.email = email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    synchronized String token(String name) {
        User u = users.get(nm(name));
        return u == null ? null : u.token;
    }

    /** Stored bytes for images/{public,private,icons}/key, or null. */
    synchronized byte[] image(String kind, String key) {
        if (kind.equals("icons")) { User u = users.get(key); return u == null ? null : u.icon; }
        Photo p = photoByKey.get(key);
        if (p != null) return p.pub == kind.equals("public") ? p.bytes : null;
        return kind.equals("private") ? retained.get(key) : null;
    }

    synchronized boolean validSession(String sid) { return sid != null && sessions.containsKey(sid); }

    // ---------------------------------------------------------------- dispatch

    /** Handles one POST to path; sid is the request's session cookie (may be null). */
    synchronized Reply api(String path, String sid, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "apiout/aa": return login(nm(p.get("name")), p.get("psd"));
            case "apiout/ab": return signup(p);
            case "apiout/ac": return text(users.containsKey(nm(p.get("name"))) ? "Signup_User_Exist" : "Signup_User_Not_Exist");
            case "apiout/af": return reset(p.get("email"), nm(p.get("name")));
            default:
        }
        User me = sid == null ? null : users.get(sessions.get(sid));
        if (me == null) return goneSessions.contains(sid) ? text(NO_USER) : new Reply(403, false, "Login_Required");
        String[] upd = UPDATES.get(path);
        if (upd != null) {
            String v = p.get(upd[0]);
            if (v == null) return text(BAD);
            me.f.put(upd[1], v.trim());
            return text("true");
        }
        switch (path) {
            case "apiin/aa": return json(profile(me));
            case "apiin/ai":
                if (p.get("country") == null || p.get("state") == null || p.get("city") == null) return text(BAD);
                for (String k : new String[]{"country", "state", "city"}) me.f.put(k, p.get(k).trim());
                return text("true");
            case "apiin/cx": me.token = p.get("token"); return text("true");
            case "apiin/da": return changePassword(me, p.get("psd1"), p.get("psd2"));
            case "apiin/db": deleteAccount(me.name); return text("true");
            // photos
            case "apiin/de": return upload(me, files.get("avatar"), null, false, true);
            case "apiin/dc": return upload(me, files.get("avatar"), p.get("description"), true, false);
            case "apiin/dd": return upload(me, files.get("avatar"), p.get("description"), false, false);
            case "apiin/ar": return json(J.arr(ownPhotos(me.name, true)));
            case "apiin/at": return json(J.arr(ownPhotos(me.name, false)));
            case "apiin/cq": return text(String.valueOf(deletePhoto(me, num(p.get("id")), true)));
            case "apiin/cp": return text(String.valueOf(deletePhoto(me, num(p.get("id")), false)));
            // gallery
            case "apiin/aw": return gallery(Integer.MAX_VALUE);
            case "apiin/ay": { Integer id = num(p.get("id")); return id == null ? text(BAD) : gallery(id); }
            case "apiin/ba": return json(J.arr(photoLikes.stream().filter(l -> l.user.equals(me.name))
                    .map(l -> l.photo).sorted().collect(Collectors.toList())));
            case "apiin/bb": return text(String.valueOf(likePhoto(me, num(p.get("id")), true)));
            case "apiin/bc": return text(String.valueOf(likePhoto(me, num(p.get("id")), false)));
            case "apiin/bd": return likers(num(p.get("fid")), Integer.MAX_VALUE);
            case "apiin/be": { Integer lid = num(p.get("lid")); return lid == null ? text(BAD) : likers(num(p.get("fid")), lid); }
            case "apiin/bq": return commentsOf(num(p.get("fid")), Integer.MAX_VALUE);
            case "apiin/br": { Integer lid = num(p.get("lid")); return lid == null ? text(BAD) : commentsOf(num(p.get("fid")), lid); }
            case "apiin/bp": return comment(me, num(p.get("id")), p.get("desc"));
            // people
            case "apiin/bj": return search(me, p);
            case "apiin/bi": return searchByName(nm(p.get("username")), p.get("type"));
            case "apiin/bf": { User u = users.get(nm(p.get("_username"))); return u == null ? text(NO_USER) : json(profile(u)); }
            case "apiin/co": return json(J.arr(ownPhotos(nm(p.get("name")), true)));
            case "apiin/cr": return text(String.valueOf(ownPhotos(nm(p.get("name")), false).size()));
            case "apiin/bu": return text(String.valueOf(likeUser(me, nm(p.get("name")))));
            case "apiin/bv": return text(String.valueOf(userLikes.removeIf(l -> l.from.equals(me.name) && l.to.equals(nm(p.get("name"))))));
            case "apiin/bo": return json(J.arr(likeNames(l -> l.from.equals(me.name), l -> l.to)));
            case "apiin/bn": return json(J.arr(likeNames(l -> l.to.equals(me.name) && !l.dismissed, l -> l.from)));
            case "apiin/dk": {
                boolean hit = false;
                for (UserLike l : userLikes) if (l.to.equals(me.name) && l.from.equals(nm(p.get("name")))) { l.dismissed = true; hit = true; }
                return text(String.valueOf(hit));
            }
            case "apiin/dj": {
                List<J> out = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                for (String n : (p.get("names") == null ? "" : p.get("names")).split("\\*")) {
                    User u = users.get(nm(n));
                    if (u != null && seen.add(u.name)) out.add(likerRow(u.id, u));
                }
                return json(J.arr(out));
            }
            // messages
            case "apiin/bk": return send(me, nm(p.get("receiver")), p.get("msg"), p.get("photo"));
            case "apiin/cl": return chat(me, nm(p.get("name")), null, false);
            case "apiin/cm": case "apiin/cn": {
                Integer id = num(p.get("id"));
                return id == null ? text(BAD) : chat(me, nm(p.get("name")), id, path.equals("apiin/cn"));
            }
            case "apiin/cf": return box(me, true, null, false);
            case "apiin/ci": { Integer id = num(p.get("id")); return id == null ? text(BAD) : box(me, true, id, false); }
            case "apiin/ch": { Integer id = num(p.get("id")); return box(me, true, id, id != null); }
            case "apiin/cg": return box(me, false, null, false);
            case "apiin/ck": { Integer id = num(p.get("id")); return id == null ? text(BAD) : box(me, false, id, false); }
            case "apiin/cj": { Integer id = num(p.get("id")); return box(me, false, id, id != null); }
            case "apiin/ct": {
                Msg m = msgs.get(num(p.get("id")) == null ? -1 : num(p.get("id")));
                if (m == null || !m.rec.equals(me.name) || m.delRec) return text("false");
                m.viewed = true;
                return text("true");
            }
            case "apiin/cu": return text(String.valueOf(deleteMessage(me, num(p.get("id")))));
            case "apiin/cz": {
                int sid2 = num(p.get("sid")) == null ? 0 : num(p.get("sid"));
                return text(String.valueOf(msgs.tailMap(sid2, false).values().stream()
                        .filter(m -> m.rec.equals(me.name) && !m.delRec).count()));
            }
            case "apiin/bs": {
                String content = p.get("content") == null ? "" : p.get("content").trim();
                if (content.isEmpty()) return text("false");
                Report r = new Report();
                r.from = me.name; r.reported = p.get("reported") == null ? "" : p.get("reported").trim();
                r.content = content; r.at = now();
                reports.add(r);
                return text("true");
            }
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private Reply login(String name, String psd) {
        if (empty(name) || empty(psd)) return text(BAD);
        User u = users.get(name);
        if (u == null) return text("Login_User_Not_Exist");
        if (!u.psd.equals(psd)) return text("Login_Invalid_Password_Username");
        u.login = now();
        Reply r = text("Login_Success");
        r.sid = newSession(u.name);
        return r;
    }

    private Reply signup(Map<String, String> p) {
        String name = nm(p.get("name")), psd = p.get("psd");
        if (!validName(name) || !validPsd(psd)) return text(BAD);
        if (users.containsKey(name)) return text("Signup_User_Exist");
        User u = new User();
        u.id = nextUser++; u.name = name; u.psd = psd; u.login = now();
        for (String[] f : PROFILE) u.f.put(f[0], p.get(f[0]) == null ? "" : p.get(f[0]).trim());
        users.put(name, u);
        Reply r = text("true");
        r.sid = newSession(name);
        return r;
    }

    private Reply reset(String email, String name) {
        email = nm(email);
        if (empty(email) || empty(name)) return text(BAD);
        User u = users.get(name);
        if (u == null) return text(NO_USER);
        if (empty(u.email)) return text("Account_Not_Verified");
        if (!u.email.equals(email)) return text("Email_Not_Match");
        u.psd = random(8, "abcdefghijklmnopqrstuvwxyz0123456789");
        return text(u.psd);
    }

    private Reply changePassword(User me, String old, String nw) {
        if (old == null || !old.equals(me.psd)) return text("Password_Unmatch");
        if (!validPsd(nw)) return text("false");
        me.psd = nw;
        return text("true");
    }

    private void deleteAccount(String name) {
        users.remove(name);
        sessions.entrySet().removeIf(e -> e.getValue().equals(name) && goneSessions.add(e.getKey()));
        for (Photo ph : new ArrayList<>(photos.values())) if (ph.owner.equals(name)) removePhoto(ph);
        photoLikes.removeIf(l -> l.user.equals(name));
        comments.removeIf(c -> c.user.equals(name));
        userLikes.removeIf(l -> l.from.equals(name) || l.to.equals(name));
        msgs.values().removeIf(m -> m.sen.equals(name) || m.rec.equals(name));
        reports.removeIf(r -> r.from.equals(name));
        pruneRetained();
    }

    // ---------------------------------------------------------------- photos

    /** The uploaded file part's bytes are kept as they came; an upload without one is refused. */
    private Reply upload(User me, byte[] bytes, String desc, boolean pub, boolean icon) {
        if (bytes == null || bytes.length == 0) return new Reply(icon ? 400 : 200, false, "Invalid_Image");
        if (icon) { me.icon = bytes; return text("true"); }
        Photo ph = new Photo();
        ph.id = nextPhoto++; ph.owner = me.name; ph.pub = pub; ph.bytes = bytes;
        ph.desc = desc == null ? "" : desc.trim();
        do ph.key = random(20, HEX); while (photoByKey.containsKey(ph.key) || retained.containsKey(ph.key));
        photos.put(ph.id, ph);
        photoByKey.put(ph.key, ph);
        return json(photoObj(ph));
    }

    /** The owner's public or private photos, oldest first (new uploads are added at the end). */
    private List<J> ownPhotos(String owner, boolean pub) {
        return photos.values().stream().filter(ph -> ph.owner.equals(owner) && ph.pub == pub)
                .map(this::photoObj).collect(Collectors.toList());
    }

    private boolean deletePhoto(User me, Integer id, boolean pub) {
        Photo ph = id == null ? null : photos.get(id);
        if (ph == null || !ph.owner.equals(me.name) || ph.pub != pub) return false;
        removePhoto(ph);
        return true;
    }

    private void removePhoto(Photo ph) {
        photos.remove(ph.id);
        photoByKey.remove(ph.key);
        photoLikes.removeIf(l -> l.photo == ph.id);
        comments.removeIf(c -> c.photo == ph.id);
        if (!ph.pub && msgs.values().stream().anyMatch(m -> attached(m, ph.key))) retained.put(ph.key, ph.bytes);
    }

    private static boolean attached(Msg m, String key) { return Arrays.asList(m.photo.split("-")).contains(key); }

    private void pruneRetained() {
        retained.keySet().removeIf(k -> msgs.values().stream().noneMatch(m -> attached(m, k)));
    }

    private Photo publicPhoto(Integer id) {
        Photo ph = id == null ? null : photos.get(id);
        return ph != null && ph.pub ? ph : null;
    }

    // ---------------------------------------------------------------- gallery

    private Reply gallery(int below) {
        return json(J.arr(page(photos.headMap(below, false), ph -> ph.pub, PAGE).stream()
                .map(this::photoObj).collect(Collectors.toList())));
    }

    private boolean likePhoto(User me, Integer id, boolean like) {
        Photo ph = publicPhoto(id);
        if (ph == null) return false;
        boolean has = photoLikes.stream().anyMatch(l -> l.photo == ph.id && l.user.equals(me.name));
        if (!like) return photoLikes.removeIf(l -> l.photo == ph.id && l.user.equals(me.name));
        if (has) return false;
        PhotoLike l = new PhotoLike();
        l.id = nextLike++; l.photo = ph.id; l.user = me.name;
        photoLikes.add(l);
        return true;
    }

    private Reply likers(Integer fid, int below) {
        if (fid == null) return text(BAD);
        return json(J.arr(photoLikes.stream().filter(l -> l.photo == fid && l.id < below && users.containsKey(l.user))
                .sorted((a, b) -> b.id - a.id).limit(PAGE).map(l -> likerRow(l.id, users.get(l.user)))
                .collect(Collectors.toList())));
    }

    private Reply commentsOf(Integer fid, int below) {
        if (fid == null) return text(BAD);
        return json(J.arr(comments.stream().filter(c -> c.photo == fid && c.id < below)
                .sorted((a, b) -> b.id - a.id).limit(PAGE).map(this::commentObj).collect(Collectors.toList())));
    }

    private Reply comment(User me, Integer id, String desc) {
        Photo ph = publicPhoto(id);
        if (ph == null) return text("Photo_Not_Existing");
        if (desc == null || desc.trim().isEmpty()) return text(BAD);
        Comment c = new Comment();
        c.id = nextComment++; c.photo = ph.id; c.user = me.name; c.desc = desc.trim(); c.at = now();
        comments.add(c);
        return json(commentObj(c));
    }

    // ---------------------------------------------------------------- people

    private static boolean any(String v) { return v == null || v.isEmpty() || v.equals("-1"); }

    private Reply search(User me, Map<String, String> p) {
        Integer from = num(p.get("agefrom")), to = num(p.get("ageto"));
        List<J> out = users.values().stream().filter(u -> !u.name.equals(me.name)).filter(u -> {
            Integer age = num(u.f("age"));
            if ((from != null || to != null) && age == null) return false;
            if (from != null && age < from || to != null && age > to) return false;
            for (String[] k : new String[][]{{"type", "type"}, {"gender", "gender"}, {"sexuality", "sex"},
                    {"country", "country"}, {"state", "state"}, {"city", "city"}})
                if (!any(p.get(k[0])) && !p.get(k[0]).trim().equals(u.f(k[1]))) return false;
            return !"true".equals(p.get("photo")) || u.icon != null;
        }).sorted((a, b) -> b.login.compareTo(a.login)).limit(SEARCH_MAX).map(this::searchRow)
                .collect(Collectors.toList());
        return json(J.arr(out));
    }

    private Reply searchByName(String name, String type) {
        if (name.isEmpty()) return text(BAD);
        if ("1".equals(type)) {
            User u = users.get(name);
            return json(J.arr(u == null ? List.of() : List.of(searchRow(u))));
        }
        if (!"2".equals(type)) return text(BAD);
        return json(J.arr(users.values().stream().filter(u -> u.name.contains(name))
                .sorted((a, b) -> b.login.compareTo(a.login)).limit(SEARCH_MAX).map(this::searchRow)
                .collect(Collectors.toList())));
    }

    private boolean likeUser(User me, String name) {
        if (!users.containsKey(name) || name.equals(me.name)) return false;
        if (userLikes.stream().anyMatch(l -> l.from.equals(me.name) && l.to.equals(name))) return false;
        UserLike l = new UserLike();
        l.id = nextUserLike++; l.from = me.name; l.to = name;
        userLikes.add(l);
        return true;
    }

    private List<String> likeNames(Predicate<UserLike> keep, java.util.function.Function<UserLike, String> name) {
        return userLikes.stream().filter(keep).sorted((a, b) -> b.id - a.id).map(name).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- messages

    private Reply send(User me, String to, String msg, String photo) {
        User rec = users.get(to);
        if (rec == null) return text(NO_USER);
        msg = msg == null ? "" : msg.trim();
        StringBuilder keys = new StringBuilder();
        for (String k : (photo == null ? "" : photo).split("-")) {
            Photo ph = photoByKey.get(k.trim());
            if (ph != null && !ph.pub && ph.owner.equals(me.name) && keys.indexOf(ph.key + "-") < 0)
                keys.append(ph.key).append('-');
        }
        if (rec == me || msg.isEmpty() && keys.length() == 0) return text(BAD);
        Msg m = new Msg();
        m.id = nextMsg++; m.sen = me.name; m.rec = rec.name; m.content = msg; m.photo = keys.toString(); m.at = now();
        msgs.put(m.id, m);
        return json(J.arr(List.of(chatObj(m))));
    }

    /** Chat with name: latest page, the page older than id, or (newer) the page after id; oldest first. */
    private Reply chat(User me, String name, Integer id, boolean newer) {
        Predicate<Msg> mine = m -> m.sen.equals(me.name) && m.rec.equals(name) && !m.delSen
                || m.sen.equals(name) && m.rec.equals(me.name) && !m.delRec;
        List<Msg> list;
        if (newer) list = msgs.tailMap(id, false).values().stream().filter(mine).limit(MSG_PAGE).collect(Collectors.toList());
        else {
            list = page(id == null ? msgs : msgs.headMap(id, false), mine, MSG_PAGE);
            Collections.reverse(list);
        }
        return json(J.arr(list.stream().map(this::chatObj).collect(Collectors.toList())));
    }

    /** Inbox or sent box, newest first: first page, the page older than id, or (newer) the page after id. */
    private Reply box(User me, boolean inbox, Integer id, boolean newer) {
        Predicate<Msg> mine = inbox ? m -> m.rec.equals(me.name) && !m.delRec : m -> m.sen.equals(me.name) && !m.delSen;
        List<Msg> list;
        if (newer) {
            list = msgs.tailMap(id, false).values().stream().filter(mine).limit(MSG_PAGE).collect(Collectors.toList());
            Collections.reverse(list);
        } else list = page(id == null ? msgs : msgs.headMap(id, false), mine, MSG_PAGE);
        return json(J.arr(list.stream().map(m -> boxObj(m, inbox ? m.sen : m.rec)).collect(Collectors.toList())));
    }

    private boolean deleteMessage(User me, Integer id) {
        Msg m = id == null ? null : msgs.get(id);
        if (m == null) return false;
        boolean hit = false;
        if (m.sen.equals(me.name) && !m.delSen) { m.delSen = true; hit = true; }
        if (m.rec.equals(me.name) && !m.delRec) { m.delRec = true; hit = true; }
        if (m.delSen && m.delRec) { msgs.remove(m.id); pruneRetained(); }
        return hit;
    }

    // ---------------------------------------------------------------- JSON output

    /** Tiny JSON writer: objects with string, number and boolean values, and arrays. */
    static final class J {
        private final StringBuilder sb = new StringBuilder("{");
        J put(String k, Object v) {
            if (sb.length() > 1) sb.append(',');
            str(sb, k).append(':');
            value(sb, v);
            return this;
        }
        @Override public String toString() { return sb + "}"; }

        static String arr(Collection<?> items) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : items) { if (b.length() > 1) b.append(','); value(b, o); }
            return b.append(']').toString();
        }
        private static void value(StringBuilder b, Object v) {
            if (v == null) str(b, "");
            else if (v instanceof Number || v instanceof Boolean || v instanceof J) b.append(v);
            else str(b, v.toString());
        }
        static StringBuilder str(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            return b.append('"');
        }
    }
}
