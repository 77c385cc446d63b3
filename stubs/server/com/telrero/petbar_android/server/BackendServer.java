package com.telrero.petbar_android.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrero.petbar_android.server.BackendStore.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import static com.telrero.petbar_android.server.BackendStore.o;

/**
 * Stand-in for the app's backend: the API host of ApiHandler.buildUrl and Endpoint.PETBAR (under
 * "api/"), the quiz host (under "quiz/"), the WordPress blog (under "wp/"), the feature-flag file
 * ("features.json") and the media store behind generateUrl's upload URLs ("upload/", "media/").
 * Point the app at it with -Dpetbar.api.base=http://127.0.0.1:PORT/ . Data lives in memory
 * ({@link BackendStore}); the session token travels in the path as the segment after the resource.
 */
public final class BackendServer {

    private static final Gson GSON = new Gson();
    private static final Set<String> COMPOUND = Set.of("v2/petbarTV", "v2/search", "v2/profile", "v2/profilePicture",
            "chat/existing", "chat/message", "chat/add", "chat/rename", "chat/kick", "chat/leave", "coown/invite",
            "coown/revoke", "coown/invitations", "coown/respond", "quiz/respond", "quiz/share", "login/facebook", "login/google");
    private static final int PAGE = 10;

    private final HttpServer http;
    private final BackendStore db;
    private final Map<String, String> uploadSigs = new HashMap<>();
    private final Map<String, byte[]> mediaFiles = new HashMap<>();

    private static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** One request: method, decoded path segments after the resource, query and body fields. */
    private static final class Req {
        String method, res; List<String> a; Map<String, String> query = new HashMap<>(), form = new HashMap<>(); JsonObject json;

        String arg(int i) { return i < a.size() ? a.get(i) : null; }
        int argInt(int i) { String s = arg(i); return s == null || s.isEmpty() ? 0 : Integer.parseInt(s); }

        String s(String name) {
            if (json == null) return form.get(name);
            JsonElement e = json.get(name);
            if (e == null || e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        String s(String name, String dflt) { String v = s(name); return v == null || v.equals("null") ? dflt : v; }
        int i(String name) { String v = s(name); return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v); }
        boolean b(String name) { return "true".equalsIgnoreCase(s(name)); }

        /** An id list sent as a JSON array or as a string holding one ("[3,7]"). */
        List<Integer> ids(String name) {
            JsonElement e = json == null ? null : json.get(name);
            if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
            List<Integer> ids = new ArrayList<>();
            if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) ids.add(x.getAsInt());
            return ids;
        }
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The app inserts "_thumbnail" before the first dot of picture URLs, so media URLs use a dot-free host.
        db = new BackendStore("http://localhost:" + http.getAddress().getPort() + "/media/");
        mediaFiles.put("image/quiz1.png", png(512, 512, 0x4caf50)); // the seed quiz's and the banner's pictures
        mediaFiles.put("image/banner.png", png(1080, 270, 0xff9800));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static BackendServer start(int port) throws IOException { return new BackendServer(port); }

    public int port() { return http.getAddress().getPort(); }

    /** The value for the petbar.api.base property. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    /** The password-reset code last sent to this e-mail address or phone number (what the mail or SMS would carry). */
    public String sentResetCode(String contact) { return db.resetCodes.get(contact.toLowerCase(Locale.ROOT)); }

    public void stop() { http.stop(0); }

    /** Turns a remote feature flag of the Android app on or off in features.json. */
    @SuppressWarnings("unchecked")
    public void setFeature(String name, boolean on) {
        synchronized (db) { ((Map<String, Object>) db.features.get("android")).put(name, on); }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    private static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static Map<String, String> pairs(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200; Object reply; String type = "application/json; charset=utf-8";
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(1).split("/", -1)) seg.add(decode(s));
            String top = seg.remove(0);
            synchronized (db) {
                switch (top) {
                    case "api": case "quiz": reply = api(request(ex, seg, body)); break;
                    case "wp": reply = blog(pairs(ex.getRequestURI().getRawQuery())); break;
                    case "features.json": reply = db.features; break;
                    case "upload": reply = upload(ex, String.join("/", seg), body); break;
                    case "media": reply = media(String.join("/", seg)); type = contentType(String.join("/", seg)); break;
                    case "p": reply = sharePage(Integer.parseInt(seg.get(0))); type = "text/html; charset=utf-8"; break;
                    default: throw new Fail(404, "Not found");
                }
            }
        } catch (Fail f) {
            code = f.code; reply = o("error", f.getMessage()); type = "application/json; charset=utf-8";
        } catch (RuntimeException e) {
            code = 400; reply = o("error", "Bad request: " + e); type = "application/json; charset=utf-8";
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : reply instanceof String ? ((String) reply).getBytes(StandardCharsets.UTF_8)
                : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Req request(HttpExchange ex, List<String> seg, byte[] body) {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.query = pairs(ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        // The app sets no Content-Type on form bodies, so the body itself tells JSON from form.
        if (text.startsWith("{")) r.json = JsonParser.parseString(text).getAsJsonObject(); else r.form = pairs(text);
        r.res = seg.get(0);
        if (seg.size() > 1 && COMPOUND.contains(seg.get(0) + "/" + seg.get(1))) r.res = seg.get(0) + "/" + seg.remove(1);
        r.a = seg.subList(1, seg.size());
        return r;
    }

    private static final Map<String, Object> SUCCESS = o("info", "success", "status", "success", "success", true);

    private Profile me(String token) {
        Profile p = token == null ? null : db.byToken(token);
        if (p == null) throw new Fail(401, "Unauthorised: the session has ended, please log in again");
        if (!db.accounts.get(p.accountId).acceptedToc) throw new Fail(401, "Please accept the updated Terms and Conditions");
        return p;
    }

    /** Ends the account's sessions, as when they expire: its profiles get new tokens, so the old ones are refused. */
    public void endSessions(String userName) {
        synchronized (db) {
            Profile m = db.byName(userName);
            for (Profile p : db.profiles.values()) if (p.accountId == m.accountId) p.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** The viewer of a call that also works logged out ("unauth"). */
    private Profile viewer(String token) { return "unauth".equals(token) ? null : me(token); }

    private Profile profile(int id) {
        Profile p = db.profiles.get(id);
        if (p == null) throw new Fail(404, "Profile not found");
        return p;
    }

    private Post post(int id) {
        Post p = db.posts.get(id);
        if (p == null) throw new Fail(404, "Post not found");
        return p;
    }

    private Object api(Req r) {
        String t = r.arg(0);
        switch (r.method + " " + r.res) {
            // Accounts, sign-up, log-in
            case "POST login": return login(r);
            case "POST login/facebook": return social("facebook", r.s("facebookAccessToken"), r);
            case "POST login/google": return social("google", r.s("googleIdToken"), r);
            case "POST account": return signUp(r, false);
            case "POST businessAccount": return signUp(r, true);
            case "GET checkUserName": checkUserName(t, null); return o("taken", db.byName(t) != null);
            case "POST checkEmail": return checkContact(r.s("email"), true);
            case "POST checkPhone": return checkContact(r.s("phone"), false);
            case "POST forgotPassword": return forgotPassword(r);
            case "POST resetPassword": return resetPassword(r);
            case "POST changePassword": return changePassword(me(t), r);
            case "POST acceptPolicy": return acceptPolicy(t);
            case "GET policy": return policy(r.argInt(0));
            // Profiles
            case "PUT profileUserName": return rename(me(t), r.s("userName"));
            case "GET profileUserName": return profileView(me(t), db.byName(r.arg(1)));
            case "GET profile": return profileView(me(t), db.profiles.get(r.argInt(1)));
            case "GET masterDetails": { Profile m = me(t); return profileView(m, db.master(m.accountId)); }
            case "PUT masterDetails": return saveMaster(me(t), r);
            case "PUT v2/profile": return savePet(me(t), r);
            case "POST profile": return addPet(me(t), r);
            case "DELETE profile": return deleteProfile(me(t));
            case "PUT v2/profilePicture": return setPicture(me(t), r.s("profilePictureUrl"));
            case "POST profilePrivacy": return setPrivacy(me(t), r.b("privacy"));
            case "GET profiles": return petsOf(me(t), profile(r.argInt(1)));
            // Social graph
            case "POST follow": return follow(me(t), profile(r.i("profileId")), r.b("follow"));
            case "DELETE follow": { Profile m = me(t); db.follows.remove(List.of(r.argInt(1), m.id)); return SUCCESS; }
            case "POST followRequest": return requestFollow(me(t), profile(r.i("profileId")));
            case "DELETE followRequest": { Profile m = me(t); db.requests.remove(List.of(m.id, r.argInt(1))); return SUCCESS; }
            case "PUT followRequest": return answerRequest(me(t), profile(r.i("profileId")), r.b("response"));
            case "GET followRequest": return followRequests(me(t));
            case "GET followers": return followList(me(t), r.argInt(1), true);
            case "GET following": return followList(me(t), r.argInt(1), false);
            case "GET blocks": return blocks(me(t));
            case "POST blockUser": return block(me(t), profile(r.i("userId")), r.b("block"));
            case "GET mutualFollowers": return mutualFollowers(me(t), r.argInt(1));
            case "GET recommendedFriends": return recommendedFriends(me(t));
            case "GET searchUsers": return o("searchResults", searchProfiles(me(t), r.arg(1), false));
            case "GET tagSuggestions": return o("profiles", searchProfiles(me(t), r.arg(1), true));
            case "POST report": return report(me(t), r);
            // Co-owners
            case "GET coowners": return coOwners(me(t));
            case "POST coown/invite": return coOwnInvite(me(t), r.i("accountId"));
            case "POST coown/revoke": return coOwnRevoke(me(t), r.i("accountId"));
            case "GET coown/invitations": return coOwnInvitations(me(t));
            case "POST coown/respond": return coOwnRespond(me(t), profile(r.i("profileId")), r.b("response"));
            // Posts, feed, reactions, comments, search
            case "GET feed": return feed(me(t), r);
            case "GET v2/petbarTV": return petbarTv(viewer(t), r.argInt(1));
            case "GET post": { Profile v = me(t); return o("post", db.post(visible(v, post(r.argInt(1))), v)); }
            case "POST post": return createPost(me(t), r);
            case "DELETE post": return deletePost(me(t), post(r.argInt(1)));
            case "GET combinedPosts": return combinedPosts(viewer(t), r.argInt(1), r.argInt(2));
            case "GET recommendedPosts": return o("recommendedPosts", page(recommended(viewer(t), r.argInt(1)), r.argInt(2), viewer(t)));
            case "GET related": return related(viewer(t), r, false);
            case "GET relatedVideos": return related(viewer(t), r, true);
            case "GET liked": return liked(me(t));
            case "GET hashtag": return hashtagPosts(me(t), r.arg(1));
            case "GET v2/search": return search(me(t), r.arg(1));
            case "GET searchHashtags": return searchHashtags(r.arg(1), me(t));
            case "POST share": return share(me(t), post(r.i("postId")), r.s("description", ""));
            case "POST seen": { Profile m = me(t); post(r.i("postId")).seen.add(m.id); return SUCCESS; }
            case "POST react": return react(me(t), post(r.i("postId")), r.i("reaction"));
            case "DELETE react": { Profile m = me(t); post(r.argInt(1)).reactions.remove(m.id); return SUCCESS; }
            case "GET comments": return comments(me(t), post(r.argInt(1)), r.argInt(2));
            case "POST comment": return addComment(me(t), post(r.i("postId")), r.s("message", ""));
            case "DELETE comment": return deleteComment(me(t), r.i("commentId"));
            case "GET webViewUrl": { me(t); return o("url", "http://127.0.0.1:" + port() + "/p/" + post(r.argInt(1)).id); }
            // Chats
            case "GET chats": return chats(me(t));
            case "GET chat": return chatMessages(me(t), r.argInt(1), r.a.size() > 2 ? r.argInt(2) : 0);
            case "POST chat": return startChat(me(t), r.ids("friendIds"), r.s("message", ""));
            case "POST chat/existing": return existingChat(me(t), r.ids("profileIds"));
            case "POST chat/message": return sendMessage(me(t), chat(me(t), r.i("chatId")), r.s("message", ""));
            case "POST chat/add": return addMembers(me(t), chat(me(t), r.i("chatId")), r.ids("profileIds"));
            case "POST chat/rename": return renameChat(me(t), chat(me(t), r.i("chatId")), r.s("name", ""));
            case "POST chat/kick": return kick(me(t), chat(me(t), r.i("chatId")), profile(r.i("kickId")));
            case "POST chat/leave": return leave(me(t), chat(me(t), r.i("chatId")), r.ids("profileIds"));
            // Notifications
            case "GET notifications": return notifications(me(t), r.argInt(1));
            case "POST confirmNotifications": { Profile m = me(t); for (Notification n : db.notifications.values()) if (n.to == m.id) n.read = true; return o("info", "success"); }
            case "GET unreadTotals": return unreadTotals(me(t));
            // Quiz
            case "GET quizList": return quizList(me(t));
            case "GET quiz": return quiz(me(t), quiz(Integer.parseInt(r.query.getOrDefault("quizId", "0"))));
            case "POST quiz/respond": return quizRespond(me(t), r);
            case "GET leaderboard": return leaderboard(me(t));
            case "POST quiz/share": return quizShare(me(t), quiz(r.i("quizId")));
            // Reminders
            case "GET reminder": return reminders(me(t));
            case "POST reminder": { Profile m = me(t); Reminder rem = new Reminder(); rem.id = db.id(); rem.profile = m.id; db.reminders.put(rem.id, fillReminder(rem, r)); return SUCCESS; }
            case "PUT reminder": fillReminder(reminder(me(t), r.argInt(1)), r); return SUCCESS;
            case "DELETE reminder": db.reminders.remove(reminder(me(t), r.argInt(1)).id); return SUCCESS;
            // Categories, businesses, places
            case "GET categories": { Profile m = me(t); return o("categories", categories(m, db.categories.keySet(), Set.of())); }
            case "GET categoriesProfiles": return categoriesProfiles(me(t), r);
            case "GET businessCategories": { me(t); return o("categories", db.businessCategories.entrySet().stream().map(e -> o("id", e.getKey(), "category", e.getValue())).collect(Collectors.toList())); }
            case "PUT businessAccount": return finishBusiness(me(t), r);
            case "GET places": return places(me(t), r);
            // Surveys, banner, media
            case "GET survey": return survey(me(t));
            case "POST survey": return answerSurvey(me(t), r);
            case "GET announcementBanner": me(t); return o("banner", db.banner);
            case "GET generateUrl": return generateUrl(r);
            default: throw new Fail(404, "No such endpoint: " + r.method + " " + r.res);
        }
    }

    // ---- Accounts, sign-up, log-in ----

    private Object login(Req r) {
        String name = r.s("userName", "");
        for (Account a : db.accounts.values()) {
            Profile m = db.master(a.id);
            if (name.equalsIgnoreCase(a.email) || (m != null && name.equalsIgnoreCase(m.userName))) {
                if (a.password == null || !a.password.equals(r.s("password"))) break;
                a.deviceToken = r.s("deviceToken", null);
                return o("profiles", db.loginList(a));
            }
        }
        throw new Fail(400, "Incorrect user name or password");
    }

    /** The sign-in stand-ins hand over any non-empty token; the account is keyed by it. */
    private Object social(String kind, String token, Req r) {
        if (token == null || token.isEmpty()) throw new Fail(400, "Missing " + kind + " token");
        for (Account a : db.accounts.values()) {
            if (token.equals(kind.equals("google") ? a.googleToken : a.facebookToken)) {
                a.deviceToken = r.s("deviceToken", null);
                return o("profiles", db.loginList(a));
            }
        }
        throw new Fail(400, "No account is linked to this " + kind + " login");
    }

    private static final String USER_NAME = "[A-Za-z0-9_.]{3,30}";

    private void checkUserName(String name, Profile except) {
        if (name == null || !name.matches(USER_NAME)) throw new Fail(400, "User names have 3 to 30 letters, digits, dots or underscores");
        Profile other = db.byName(name);
        if (except != null && other != null && other != except) throw new Fail(400, "That user name is taken");
    }

    private Account byContact(String contact, boolean email) {
        for (Account a : db.accounts.values()) if (contact != null && contact.equalsIgnoreCase(email ? a.email : a.phone)) return a;
        return null;
    }

    private Object checkContact(String contact, boolean email) {
        if (contact == null || contact.isEmpty()) throw new Fail(400, email ? "Enter an e-mail address" : "Enter a phone number");
        if (byContact(contact, email) != null) throw new Fail(400, email ? "This e-mail address is already registered" : "This phone number is already registered");
        return SUCCESS;
    }

    private Object signUp(Req r, boolean business) {
        String userName = r.s("userName", "");
        if (!userName.matches(USER_NAME)) throw new Fail(400, "User names have 3 to 30 letters, digits, dots or underscores");
        if (db.byName(userName) != null) throw new Fail(400, "That user name is taken");
        String email = r.s("emailAddress", null), phone = r.s("mobileNo", null);
        if (email != null && !email.isEmpty()) checkContact(email, true);
        if (phone != null && !phone.isEmpty()) checkContact(phone, false);
        Account a = new Account(); a.id = db.id(); a.email = email; a.phone = phone; a.password = r.s("password", null);
        a.googleToken = r.s("googleIdToken", null); a.facebookToken = r.s("facebookAccessToken", null);
        if (a.password == null && a.googleToken == null && a.facebookToken == null) throw new Fail(400, "Choose a password");
        a.acceptedToc = r.b("acceptedTOC"); a.deviceToken = r.s("deviceToken", null);
        a.country = r.s("country", ""); a.state = r.s("state", ""); a.postcode = r.s("postcode", "");
        db.accounts.put(a.id, a);
        Profile m = db.newProfile(a.id, business ? 3 : 1, userName, r.s(business ? "businessName" : "fullName", r.s("fullName", "")));
        m.master = true; m.dob = r.s("dateOfBirth", null); m.bio = "";
        if (business) {
            BackendStore.Business b = new BackendStore.Business(); b.id = db.id(); b.name = r.s("businessName", ""); b.phone = r.s("businessPhone", "");
            b.website = r.s("businessWebsite", ""); b.email = r.s("businessEmail", ""); b.country = a.country; b.address = r.s("street", "");
            b.suburb = r.s("suburb", ""); b.state = a.state; b.postcode = a.postcode; b.onlineOnly = r.b("onlineOnly");
            m.business = b; // placeId stays 0 until the listing is approved
        }
        return o("profiles", db.loginList(a));
    }

    private Object forgotPassword(Req r) {
        String email = r.s("email", ""), phone = r.s("phone", "");
        Account a = !email.isEmpty() ? byContact(email, true) : byContact(phone, false);
        if (a == null) throw new Fail(400, "No account has these contact details");
        String contact = !email.isEmpty() ? email : phone, code = String.format("%06d", new Random().nextInt(1_000_000));
        db.resetCodes.put(contact.toLowerCase(Locale.ROOT), code);
        System.out.println("reset code for " + contact + ": " + code); // stands in for the SMS or e-mail
        return SUCCESS;
    }

    private Object resetPassword(Req r) {
        String contact = r.s("contact", "").toLowerCase(Locale.ROOT);
        if (!r.s("token", "").equals(db.resetCodes.get(contact))) throw new Fail(400, "The reset code is not valid");
        Account a = byContact(contact, contact.contains("@"));
        if (a == null) throw new Fail(400, "No account has these contact details");
        a.password = r.s("password"); db.resetCodes.remove(contact);
        return SUCCESS;
    }

    private Object changePassword(Profile m, Req r) {
        Account a = db.accounts.get(m.accountId);
        if (a.password != null && !a.password.equals(r.s("oldPassword"))) throw new Fail(400, "The current password is wrong");
        a.password = r.s("newPassword");
        return SUCCESS;
    }

    private Object acceptPolicy(String token) {
        Profile p = db.byToken(token);
        if (p == null) throw new Fail(401, "Unauthorised: the session has ended, please log in again");
        db.accounts.get(p.accountId).acceptedToc = true;
        return SUCCESS;
    }

    /** Sets whether the account has accepted the terms in force; until it has, its calls are refused (see acceptPolicy). */
    public void setTermsAccepted(String userName, boolean accepted) {
        synchronized (db) { db.accounts.get(db.byName(userName).accountId).acceptedToc = accepted; }
    }

    /** Whether the account has accepted the terms in force. */
    public boolean termsAccepted(String userName) {
        synchronized (db) { return db.accounts.get(db.byName(userName).accountId).acceptedToc; }
    }

    private Object policy(int n) {
        String text = db.policies.get(n);
        if (text == null) throw new Fail(404, "No such policy");
        return o("policy", o("content", text));
    }

    // ---- Profiles ----

    private Object rename(Profile m, String name) {
        checkUserName(name, m);
        m.userName = name;
        return SUCCESS;
    }

    private Object profileView(Profile viewer, Profile p) {
        if (p == null || db.blocked(viewer, p)) throw new Fail(404, "Profile not found");
        boolean own = db.owns(viewer.accountId, p);
        Account a = db.accounts.get(p.accountId);
        return o("profile", db.profile(p, viewer, own), "account", own && p.master ? db.account(a) : null);
    }

    private Object saveMaster(Profile token, Req r) {
        Profile m = db.master(token.accountId);
        Account a = db.accounts.get(m.accountId);
        JsonObject acc = r.json.getAsJsonObject("account"), pr = r.json.getAsJsonObject("profile");
        if (acc != null) { a.country = str(acc, "country", a.country); a.state = str(acc, "state", a.state); a.postcode = str(acc, "postcode", a.postcode); }
        if (pr != null) {
            m.bio = str(pr, "bio", m.bio); m.gender = str(pr, "gender", m.gender); m.microchip = str(pr, "microchip", m.microchip);
            m.breed = str(pr, "breedOrSpecies", m.breed); m.fullName = str(pr, "petName", m.fullName); m.dob = str(pr, "petDOB", m.dob);
        }
        JsonObject b = r.json.has("business") && r.json.get("business").isJsonObject() ? r.json.getAsJsonObject("business") : null;
        if (b != null && m.business != null) {
            m.business.name = str(b, "businessName", m.business.name); m.business.phone = str(b, "businessPhone", m.business.phone);
            m.business.website = str(b, "businessWebsite", m.business.website); m.business.email = str(b, "businessEmail", m.business.email);
        }
        return SUCCESS;
    }

    private static String str(JsonObject o, String key, String dflt) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().equals("null") ? dflt : e.getAsString();
    }

    private Object savePet(Profile p, Req r) {
        if (r.s("userName") != null && !r.s("userName").equals(p.userName)) checkUserName(r.s("userName"), p);
        p.userName = r.s("userName", p.userName); p.fullName = r.s("petName", p.fullName); p.breed = r.s("breedOrSpecies", p.breed);
        p.gender = r.s("gender", p.gender); p.dob = r.s("petDOB", p.dob); p.microchip = r.s("microchip", p.microchip); p.bio = r.s("bio", p.bio);
        return SUCCESS;
    }

    private Object addPet(Profile m, Req r) {
        String name = r.s("userName", "");
        if (!name.matches(USER_NAME)) throw new Fail(400, "User names have 3 to 30 letters, digits, dots or underscores");
        if (db.byName(name) != null) throw new Fail(400, "That user name is taken");
        Profile p = db.newProfile(m.accountId, 2, name, r.s("petName", ""));
        p.breed = r.s("breedOrSpecies", null); p.gender = r.s("gender", null); p.bio = r.s("bio", ""); p.microchip = r.s("microchip", null);
        p.dob = r.s("petDOB", null);
        return o("profile", db.profile(p, m, true));
    }

    private Object deleteProfile(Profile p) {
        List<Profile> gone = new ArrayList<>();
        if (p.master) {
            for (Profile x : db.profiles.values()) if (x.accountId == p.accountId) gone.add(x);
            db.accounts.remove(p.accountId);
            db.coOwners.keySet().removeIf(k -> k.get(1) == p.accountId);
        } else gone.add(p);
        for (Profile x : gone) {
            db.profiles.remove(x.id);
            db.posts.values().removeIf(post -> post.author == x.id);
            db.comments.values().removeIf(c -> c.author == x.id || !db.posts.containsKey(c.post));
            db.follows.removeIf(e -> e.contains(x.id)); db.requests.removeIf(e -> e.contains(x.id)); db.blocks.removeIf(e -> e.contains(x.id));
            db.coOwners.keySet().removeIf(k -> k.get(0) == x.id);
            db.notifications.values().removeIf(n -> n.to == x.id || n.from == x.id || (n.post != 0 && !db.posts.containsKey(n.post)));
            for (Chat c : db.chats.values()) c.members.remove(x.id);
        }
        orphanShares();
        return SUCCESS;
    }

    private Object setPicture(Profile p, String path) {
        // The app sets the picture while its upload is still running, so a path issued for upload counts too.
        if (path == null || !mediaFiles.containsKey(path) && !uploadSigs.containsKey(path)) throw new Fail(400, "Upload the picture first");
        p.picture = db.media(path);
        return o("url", p.picture);
    }

    private Object setPrivacy(Profile p, boolean priv) {
        p.priv = priv;
        if (!priv) { // a public profile has nothing to approve
            for (List<Integer> e : new ArrayList<>(db.requests)) if (e.get(1) == p.id) { db.requests.remove(e); db.follows.add(e); }
        }
        return SUCCESS;
    }

    private Object petsOf(Profile viewer, Profile p) {
        List<Object> list = new ArrayList<>();
        for (Profile x : db.profiles.values()) if (x.type == 2 && db.owns(p.accountId, x) && !db.blocked(viewer, x)) list.add(db.profile(x, viewer, false));
        return o("profiles", list);
    }

    // ---- Social graph ----

    private List<String> args(String... a) { return Arrays.asList(a); }

    private Object follow(Profile m, Profile target, boolean follow) {
        if (!follow) { db.follows.remove(List.of(m.id, target.id)); return SUCCESS; }
        if (db.blocked(m, target)) throw new Fail(403, "You cannot follow this profile");
        if (target.priv && !db.owns(m.accountId, target)) return requestFollow(m, target);
        if (db.follows.add(List.of(m.id, target.id))) db.notify(target.id, 6, m, 0, args(m.userName), args(m.userName, target.userName));
        return SUCCESS;
    }

    private Object requestFollow(Profile m, Profile target) {
        if (db.blocked(m, target)) throw new Fail(403, "You cannot follow this profile");
        if (!target.priv) return follow(m, target, true);
        if (!db.follows.contains(List.of(m.id, target.id)) && db.requests.add(List.of(m.id, target.id)))
            db.notify(target.id, 1, m, 0, args(m.userName), args(m.userName, target.userName));
        return SUCCESS;
    }

    private Object answerRequest(Profile m, Profile requester, boolean accept) {
        if (!db.requests.remove(List.of(requester.id, m.id))) throw new Fail(404, "No such follow request");
        if (accept) {
            db.follows.add(List.of(requester.id, m.id));
            db.notify(requester.id, 2, m, 0, args(m.userName), args(m.userName, requester.userName));
            db.notify(m.id, 3, requester, 0, args(requester.userName), args(requester.userName, m.userName));
        }
        return SUCCESS;
    }

    private Object followRequests(Profile m) {
        List<Object> list = new ArrayList<>();
        for (List<Integer> e : db.requests) if (e.get(1) == m.id) list.add(o("sender", db.profile(profile(e.get(0)), m, false)));
        return o("followRequests", list);
    }

    private Object followList(Profile viewer, int id, boolean followers) {
        Profile p = profile(id);
        List<Object> list = new ArrayList<>();
        if (db.canSee(viewer, p)) for (List<Integer> e : db.follows) {
            if (e.get(followers ? 1 : 0) != id) continue;
            Profile x = db.profiles.get(e.get(followers ? 0 : 1));
            if (!db.blocked(viewer, x)) list.add(db.profile(x, viewer, false));
        }
        return o("profiles", list);
    }

    private Object blocks(Profile m) {
        List<Object> list = new ArrayList<>();
        for (List<Integer> e : db.blocks) if (e.get(0) == m.id) list.add(db.profile(profile(e.get(1)), m, false));
        return o("profiles", list);
    }

    private Object block(Profile m, Profile target, boolean block) {
        if (!block) { db.blocks.remove(List.of(m.id, target.id)); return SUCCESS; }
        db.blocks.add(List.of(m.id, target.id));
        for (Set<List<Integer>> s : List.of(db.follows, db.requests)) { s.remove(List.of(m.id, target.id)); s.remove(List.of(target.id, m.id)); }
        return SUCCESS;
    }

    private Object mutualFollowers(Profile viewer, int id) {
        List<Object> list = new ArrayList<>();
        for (List<Integer> e : db.follows) {
            if (e.get(1) == id && db.follows.contains(List.of(id, e.get(0))) && !db.blocked(viewer, db.profiles.get(e.get(0))))
                list.add(db.profile(db.profiles.get(e.get(0)), viewer, false));
        }
        return o("profiles", list);
    }

    private Object recommendedFriends(Profile m) {
        Map<Profile, Integer> score = new LinkedHashMap<>();
        for (Profile p : db.profiles.values()) {
            if (db.owns(m.accountId, p) || db.rel(m, p) != 0 || db.blocked(m, p)) continue;
            int s = 0; // profiles followed by those I follow come first
            for (List<Integer> e : db.follows) if (e.get(1) == p.id && db.follows.contains(List.of(m.id, e.get(0)))) s++;
            score.put(p, s * 1000 + db.count(db.follows, p.id, 1));
        }
        List<Object> list = score.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(20)
                .map(e -> db.profile(e.getKey(), m, false)).collect(Collectors.toList());
        return o("recommendedFriends", list);
    }

    private List<Object> searchProfiles(Profile m, String q, boolean prefix) {
        String needle = q == null ? "" : q.toLowerCase(Locale.ROOT).replace("@", "");
        List<Profile> hits = new ArrayList<>();
        for (Profile p : db.profiles.values()) {
            String n = p.userName.toLowerCase(Locale.ROOT), f = p.fullName.toLowerCase(Locale.ROOT);
            boolean hit = prefix ? n.startsWith(needle) || f.startsWith(needle) : n.contains(needle) || f.contains(needle);
            if (hit && !db.blocked(m, p)) hits.add(p);
        }
        hits.sort(Comparator.comparingInt(p -> db.rel(m, p) == 1 ? 0 : 1));
        return hits.stream().limit(30).map(p -> db.profile(p, m, false)).collect(Collectors.toList());
    }

    private Object report(Profile m, Req r) {
        db.reports.add(o("reporter", m.id, "postId", r.i("postId"), "profileId", r.i("profileId"), "message", r.s("message", ""), "date", BackendStore.now()));
        return SUCCESS;
    }

    // ---- Co-owners (the token is the pet's) ----

    private Object coOwners(Profile pet) {
        List<Object> owners = new ArrayList<>(), invited = new ArrayList<>();
        for (Map.Entry<List<Integer>, Integer> e : db.coOwners.entrySet()) {
            if (e.getKey().get(0) != pet.id) continue;
            Profile m = db.master(e.getKey().get(1));
            if (m != null) (e.getValue() == 2 ? owners : invited).add(db.profile(m, pet, false));
        }
        return o("coowners", owners, "invited", invited);
    }

    private Object coOwnInvite(Profile pet, int accountId) {
        Profile owner = db.master(pet.accountId), invitee = db.master(accountId);
        if (pet.type != 2 || invitee == null || accountId == pet.accountId) throw new Fail(400, "This profile cannot be invited");
        if (db.coOwners.putIfAbsent(List.of(pet.id, accountId), 1) == null)
            db.notify(invitee.id, 22, owner, 0, args(owner.userName), args(owner.userName, pet.userName));
        return SUCCESS;
    }

    private Object coOwnRevoke(Profile pet, int accountId) {
        Profile owner = db.master(pet.accountId), other = db.master(accountId);
        if (db.coOwners.remove(List.of(pet.id, accountId)) != null && other != null)
            db.notify(other.id, 23, owner, 0, args(owner.userName), args(owner.userName, pet.userName));
        return SUCCESS;
    }

    private Object coOwnInvitations(Profile m) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<List<Integer>, Integer> e : db.coOwners.entrySet())
            if (e.getKey().get(1) == m.accountId && e.getValue() == 1) list.add(db.profile(profile(e.getKey().get(0)), m, false));
        return o("invitations", list);
    }

    private Object coOwnRespond(Profile m, Profile pet, boolean accept) {
        List<Integer> key = List.of(pet.id, m.accountId);
        if (!Integer.valueOf(1).equals(db.coOwners.get(key))) throw new Fail(404, "No such invitation");
        if (!accept) { db.coOwners.remove(key); return o("profile", db.profile(pet, m, false)); }
        db.coOwners.put(key, 2);
        Profile me = db.master(m.accountId), owner = db.master(pet.accountId);
        db.notify(owner.id, 24, me, 0, args(me.userName), args(me.userName, pet.userName));
        return o("profile", db.profile(pet, me, true));
    }

    // ---- Posts ----

    private Post visible(Profile v, Post p) {
        if (!db.canSee(v, db.profiles.get(p.author))) throw new Fail(403, "This profile is private");
        return p;
    }

    private boolean shown(Profile v, Post p) { return db.canSee(v, db.profiles.get(p.author)); }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(db.posts.values());
        Collections.reverse(list);
        return list;
    }

    private List<Object> views(List<Post> list, Profile v) { return list.stream().map(p -> db.post(p, v)).collect(Collectors.toList()); }

    private List<Object> page(List<Post> list, int page, Profile v) {
        return views(list.subList(Math.min(list.size(), page * PAGE), Math.min(list.size(), page * PAGE + PAGE)), v);
    }

    private Object feed(Profile m, Req r) {
        boolean newer = "new".equals(r.arg(1));
        int cursor = r.argInt(newer ? 2 : 1);
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) {
            boolean mine = p.author == m.id || db.follows.contains(List.of(m.id, p.author));
            if (!mine || !shown(m, p) || (newer ? p.id <= cursor : cursor > 0 && p.id >= cursor)) continue;
            list.add(p);
            if (!newer && list.size() == PAGE) break;
        }
        return o("posts", views(list, m));
    }

    private Object petbarTv(Profile v, int lastOrder) {
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) if ("video".equals(p.type) && shown(v, p) && (lastOrder == 0 || p.order < lastOrder) && list.size() < PAGE) list.add(p);
        return o("petbarTV", views(list, v));
    }

    private Object createPost(Profile m, Req r) {
        String type = r.s("type", "text"), path = r.s("mediaUrl", null);
        if (!Set.of("text", "image", "video").contains(type)) throw new Fail(400, "Unknown post type");
        if (!type.equals("text") && (path == null || !mediaFiles.containsKey(path))) throw new Fail(400, "Upload the media first");
        Post p = new Post(); p.id = db.id(); p.author = m.id; p.type = type; p.title = r.s("title", ""); p.description = r.s("description", "");
        p.mediaPath = type.equals("text") ? null : path; p.hasStickers = r.b("hasStickers");
        if (type.equals("video")) p.order = p.id;
        JsonElement tags = r.json == null ? null : r.json.get("photoTags");
        if (tags != null && tags.isJsonArray()) for (JsonElement e : tags.getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            p.tags.add(new double[]{t.get("profileId").getAsInt(), t.get("anchorX").getAsDouble(), t.get("anchorY").getAsDouble()});
        }
        db.posts.put(p.id, p);
        String summary = summary(p);
        for (List<Integer> e : db.follows) if (e.get(1) == m.id) db.notify(e.get(0), 19, m, p.id, args(m.userName), args(summary));
        for (String name : BackendStore.words(BackendStore.MENTION, p.title + " " + p.description)) {
            Profile x = db.byName(name);
            if (x != null) db.notify(x.id, 20, m, p.id, args(m.userName), args());
        }
        return o("post", db.post(p, m));
    }

    private static String summary(Post p) { return !p.title.isEmpty() ? p.title : p.description; }

    private Object deletePost(Profile m, Post p) {
        if (!db.owns(m.accountId, db.profiles.get(p.author))) throw new Fail(403, "Only the author can delete this post");
        db.posts.remove(p.id);
        db.comments.values().removeIf(c -> c.post == p.id);
        db.notifications.values().removeIf(n -> n.post == p.id);
        orphanShares();
        return SUCCESS;
    }

    private void orphanShares() {
        for (Post s : db.posts.values()) if ("share".equals(s.type) && !db.posts.containsKey(s.originalId)) { s.type = "deleted_share"; s.originalId = 0; }
    }

    private Object combinedPosts(Profile v, int posterId, int postId) {
        List<Post> related = new ArrayList<>();
        for (Post p : newestFirst()) if (p.author == posterId && p.id != postId && shown(v, p)) related.add(p);
        List<Post> recommended = recommended(v, postId);
        return o("relatedPosts", page(related, 0, v), "recommendedPosts", page(recommended, 0, v),
                "relatedTotalNum", related.size(), "recommendedTotalNum", recommended.size());
    }

    /** Other authors' posts, most liked first. */
    private List<Post> recommended(Profile v, int postId) {
        Post base = db.posts.get(postId);
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) if (p.id != postId && (base == null || p.author != base.author) && shown(v, p) && !p.type.endsWith("share")) list.add(p);
        list.sort(Comparator.comparingLong(p -> -p.reactions.values().stream().filter(x -> x == 1).count()));
        return list;
    }

    private Object related(Profile v, Req r, boolean videos) {
        int author = r.argInt(1), exclude = r.argInt(2), cursor = r.argInt(3);
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) {
            if (p.author != author || p.id == exclude || (cursor > 0 && p.id >= cursor) || !shown(v, p) || (videos && !"video".equals(p.type))) continue;
            if (list.size() < PAGE) list.add(p);
        }
        return o("relatedPosts", views(list, v));
    }

    private Object liked(Profile m) {
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) if (Integer.valueOf(1).equals(p.reactions.get(m.id)) && shown(m, p)) list.add(p);
        return o("likedPosts", views(list, m));
    }

    private List<Post> tagged(Profile m, String tag) {
        String t = tag.replace("#", "").toLowerCase(Locale.ROOT);
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) if (BackendStore.words(BackendStore.TAG, p.title + " " + p.description).contains(t) && shown(m, p)) list.add(p);
        return list;
    }

    private Object hashtagPosts(Profile m, String tag) { return o("posts", views(tagged(m, tag), m)); }

    private Object search(Profile m, String text) {
        String q = text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
        List<Object> results = new ArrayList<>();
        for (Object p : searchProfiles(m, q, false)) results.add(o("user", p));
        for (Map.Entry<String, Integer> e : db.hashtags().entrySet())
            if (e.getKey().contains(q.replace("#", ""))) results.add(o("hashtag", o("hashtag", e.getKey(), "postCount", e.getValue())));
        for (Post p : newestFirst())
            if (!p.type.endsWith("share") && shown(m, p) && (p.title + " " + p.description).toLowerCase(Locale.ROOT).contains(q)) results.add(o("post", db.post(p, m)));
        return o("searchResults", results);
    }

    private Object searchHashtags(String q, Profile m) {
        String needle = q == null ? "" : q.replace("#", "").toLowerCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : db.hashtags().entrySet()) if (e.getKey().startsWith(needle)) list.add(o("hashtag", e.getKey(), "postCount", e.getValue()));
        return o("searchResults", list);
    }

    private Object share(Profile m, Post original, String description) {
        visible(m, original);
        while ("share".equals(original.type)) original = post(original.originalId);
        Post p = new Post(); p.id = db.id(); p.author = m.id; p.type = "share"; p.description = description; p.originalId = original.id;
        db.posts.put(p.id, p);
        return SUCCESS;
    }

    private Object react(Profile m, Post p, int reaction) {
        if (reaction != 1 && reaction != 2) throw new Fail(400, "Unknown reaction");
        Integer before = p.reactions.put(m.id, reaction);
        if (!Integer.valueOf(reaction).equals(before))
            db.notify(p.author, reaction == 1 ? 4 : 5, m, p.id, args(m.userName), args(summary(p)));
        return SUCCESS;
    }

    private Object comments(Profile m, Post p, int before) {
        visible(m, p);
        List<Comment> list = new ArrayList<>();
        for (Comment c : db.commentsOf(p.id)) if (before == 0 || c.id < before) list.add(c);
        list = list.subList(Math.max(0, list.size() - PAGE * 2), list.size());
        return o("comments", list.stream().map(c -> db.comment(c, m)).collect(Collectors.toList()));
    }

    private Object addComment(Profile m, Post p, String text) {
        visible(m, p);
        if (text.trim().isEmpty()) throw new Fail(400, "The comment is empty");
        Comment c = new Comment(); c.id = db.id(); c.post = p.id; c.author = m.id; c.text = text;
        db.comments.put(c.id, c);
        db.notify(p.author, 10, m, p.id, args(m.userName), args(text));
        for (String name : BackendStore.words(BackendStore.MENTION, text)) {
            Profile x = db.byName(name);
            if (x != null) db.notify(x.id, 21, m, p.id, args(m.userName), args());
        }
        return o("comment", db.comment(c, m));
    }

    private Object deleteComment(Profile m, int id) {
        Comment c = db.comments.get(id);
        if (c == null) throw new Fail(404, "Comment not found");
        if (!db.owns(m.accountId, profile(c.author)) && !db.owns(m.accountId, profile(post(c.post).author))) throw new Fail(403, "You cannot delete this comment");
        db.comments.remove(id);
        return SUCCESS;
    }

    private String sharePage(int id) {
        Post p = post(id);
        if (db.profiles.get(p.author).priv) throw new Fail(403, "This post is private");
        String img = p.mediaPath == null ? "" : "<img src=\"" + db.media(p.mediaPath) + "\">";
        return "<html><body><h1>" + esc(summary(p)) + "</h1>" + img + "<p>" + esc(p.description) + "</p></body></html>";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---- Chats ----

    private Chat chat(Profile m, int id) {
        Chat c = db.chats.get(id);
        if (c == null || !c.members.containsKey(m.id)) throw new Fail(404, "Chat not found");
        return c;
    }

    private List<Message> messagesOf(Chat c) {
        List<Message> list = new ArrayList<>();
        for (Message x : db.messages.values()) if (x.chat == c.id) list.add(x);
        return list;
    }

    private Message post(Chat c, Profile sender, String text, String key, List<String> args) {
        Message x = new Message(); x.id = db.id(); x.chat = c.id; x.sender = sender.id; x.text = text; x.key = key; x.args = args;
        db.messages.put(x.id, x);
        c.members.put(sender.id, x.id);
        return x;
    }

    private String chatName(Chat c) {
        if (!c.name.isEmpty()) return c.name;
        return c.members.keySet().stream().map(id -> db.profiles.get(id).userName).collect(Collectors.joining(" & "));
    }

    private void notifyChat(Chat c, Profile from, int type, List<String> body, Integer only) {
        for (int id : c.members.keySet()) if (id != from.id && (only == null || only == id)) db.notify(id, type, from, 0, args(chatName(c)), body);
    }

    private Object chats(Profile m) {
        List<Chat> list = new ArrayList<>();
        for (Chat c : db.chats.values()) if (c.members.containsKey(m.id)) list.add(c);
        list.sort(Comparator.comparingInt(c -> -messagesOf(c).stream().mapToInt(x -> x.id).max().orElse(c.id)));
        return o("chats", list.stream().map(c -> db.chat(c, m)).collect(Collectors.toList()));
    }

    private Object chatMessages(Profile m, int chatId, int before) {
        Chat c = chat(m, chatId);
        List<Message> all = messagesOf(c);
        Collections.reverse(all);
        List<Object> page = all.stream().filter(x -> before == 0 || x.id < before).limit(20).map(db::message).collect(Collectors.toList());
        if (before > 0) return o("messages", page);
        if (!all.isEmpty()) c.members.put(m.id, all.get(0).id);
        return o("messages", page, "members", c.members.keySet().stream().map(id -> db.member(c, id)).collect(Collectors.toList()));
    }

    private Object chatDetail(Chat c, Profile m) {
        List<Message> all = messagesOf(c);
        Collections.reverse(all);
        return o("chat", db.chat(c, m), "messages", all.stream().limit(20).map(db::message).collect(Collectors.toList()),
                "members", c.members.keySet().stream().map(id -> db.member(c, id)).collect(Collectors.toList()));
    }

    private Chat newChat(Profile m, List<Integer> others) {
        Chat c = new Chat(); c.id = db.id(); c.members.put(m.id, 0);
        for (int id : others) if (!db.blocked(m, profile(id))) c.members.putIfAbsent(id, 0);
        if (c.members.size() < 2) throw new Fail(400, "Choose someone to chat with");
        db.chats.put(c.id, c);
        String names = others.stream().map(id -> db.profiles.get(id).userName).collect(Collectors.joining(", "));
        post(c, m, null, "CHAT_NOTIF_CREATED_ROOM", args(m.userName, names));
        return c;
    }

    private Object startChat(Profile m, List<Integer> friends, String text) {
        Chat c = newChat(m, friends);
        if (!text.isEmpty()) post(c, m, text, null, null);
        notifyChat(c, m, 11, args(m.userName, text), null);
        return chatDetail(c, m);
    }

    private Object existingChat(Profile m, List<Integer> ids) {
        Set<Integer> wanted = new HashSet<>(ids);
        wanted.add(m.id);
        for (Chat c : db.chats.values()) if (c.members.keySet().equals(wanted)) return chatDetail(c, m);
        return "{\"chat\":null}"; // none yet: the app opens a new chat that its first message creates (POST chat)
    }

    private Object sendMessage(Profile m, Chat c, String text) {
        if (text.isEmpty()) throw new Fail(400, "The message is empty");
        Message x = post(c, m, text, null, null);
        notifyChat(c, m, 17, args(m.userName, text), null);
        return o("message", db.message(x));
    }

    private Object addMembers(Profile m, Chat c, List<Integer> ids) {
        List<Integer> added = new ArrayList<>();
        for (int id : ids) if (!c.members.containsKey(id) && !db.blocked(m, profile(id))) { c.members.put(id, 0); added.add(id); }
        if (added.isEmpty()) return o("info", "success");
        String names = added.stream().map(id -> db.profiles.get(id).userName).collect(Collectors.joining(", "));
        post(c, m, null, "CHAT_NOTIF_ADDED_USERS", args(m.userName, names));
        for (int id : c.members.keySet()) {
            if (id == m.id) continue;
            if (added.contains(id)) db.notify(id, 13, m, 0, args(chatName(c)), args(m.userName));
            else db.notify(id, 12, m, 0, args(chatName(c)), args(m.userName, names));
        }
        return o("info", "success");
    }

    private Object renameChat(Profile m, Chat c, String name) {
        c.name = name;
        if (name.isEmpty()) post(c, m, null, "CHAT_NOTIF_USER_RESET_NAME", args(m.userName));
        else post(c, m, null, "CHAT_NOTIF_USER_RENAME", args(m.userName, name));
        notifyChat(c, m, 18, args(m.userName, chatName(c)), null);
        return o("chat", db.chat(c, m));
    }

    private Object kick(Profile m, Chat c, Profile kicked) {
        if (c.members.remove(kicked.id) == null) throw new Fail(404, "Not in this chat");
        post(c, m, null, "CHAT_NOTIF_KICKED_USERS", args(m.userName, kicked.userName));
        db.notify(kicked.id, 15, m, 0, args(chatName(c)), args(m.userName));
        notifyChat(c, m, 14, args(m.userName, kicked.userName), null);
        return o("info", "success");
    }

    private Object leave(Profile m, Chat c, List<Integer> ids) {
        for (int id : ids.isEmpty() ? List.of(m.id) : ids) {
            Profile p = profile(id);
            if (p.accountId != m.accountId || c.members.remove(id) == null) continue;
            if (c.members.isEmpty()) { db.chats.remove(c.id); db.messages.values().removeIf(x -> x.chat == c.id); continue; }
            post(c, p, null, "CHAT_NOTIF_USER_LEFT", args(p.userName));
            c.members.remove(id); // posting marked the leaver as a reader
            notifyChat(c, p, 16, args(p.userName), null);
        }
        return o("info", "success");
    }

    // ---- Notifications ----

    /** Reminders whose alert time has come raise their notification when the list is read. */
    private void dueReminders(Profile m) {
        for (Reminder r : db.reminders.values()) {
            if (r.profile != m.id || !r.notifyMe || r.notified || r.date == null) continue;
            try {
                java.time.OffsetDateTime at = java.time.OffsetDateTime.parse(r.date);
                if (at.minusMinutes(r.minutesBefore).toInstant().isAfter(java.time.Instant.now())) continue;
            } catch (RuntimeException e) { continue; }
            r.notified = true;
            db.notify(m.id, 8, null, 0, args(r.name), args(r.date)).reminder = r.id;
        }
    }

    private Object notifications(Profile m, int before) {
        dueReminders(m);
        List<Notification> list = new ArrayList<>(db.notifications.values());
        Collections.reverse(list);
        return o("notifications", list.stream().filter(n -> n.to == m.id && (before == 0 || n.id < before)).limit(20)
                .map(n -> db.notification(n, m)).collect(Collectors.toList()));
    }

    private Object unreadTotals(Profile m) {
        dueReminders(m);
        int notes = (int) db.notifications.values().stream().filter(n -> n.to == m.id && !n.read).count(), msgs = 0;
        for (Chat c : db.chats.values()) if (c.members.containsKey(m.id)) msgs += (Integer) db.chat(c, m).get("unread");
        return o("notifications", notes, "messages", msgs);
    }

    // ---- Quiz ----

    private Quiz quiz(int id) {
        Quiz q = db.quizzes.get(id);
        if (q == null) throw new Fail(404, "Quiz not found");
        return q;
    }

    private Map<String, Object> quizSummary(Profile m, Quiz q) {
        Integer score = db.quizScores.getOrDefault(m.id, Map.of()).get(q.id);
        return o("id", q.id, "name", q.name, "quizImage", q.image, "previousScore", score == null ? 0 : score, "completed", score != null);
    }

    private Object quizList(Profile m) {
        return o("totalScore", db.totalScore(m.id), "quizzes", db.quizzes.values().stream().map(q -> quizSummary(m, q)).collect(Collectors.toList()));
    }

    private Object quiz(Profile m, Quiz q) {
        Map<String, Object> out = quizSummary(m, q);
        List<Object> questions = new ArrayList<>();
        for (Object[] x : q.questions) {
            List<Object> answers = new ArrayList<>();
            for (String[] a : (String[][]) x[5]) answers.add(o("id", Integer.parseInt(a[0]), "answer", a[1]));
            questions.add(o("id", x[0], "questionText", x[1], "questionImage", x[2], "funFact", x[3], "correctAnswer", x[4], "answers", answers));
        }
        out.put("questions", questions);
        return out;
    }

    /** Ten points per right answer plus the seconds left on it. */
    private Object quizRespond(Profile m, Req r) {
        Quiz q = quiz(r.i("quizId"));
        Set<Integer> right = new HashSet<>();
        for (Object[] x : q.questions) right.add((Integer) x[4]);
        int score = 0;
        for (JsonElement e : r.json.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            if (right.contains(a.get("id").getAsInt())) score += 10 + Math.max(0, a.get("timeRemaining").getAsInt());
        }
        db.quizScores.computeIfAbsent(m.id, k -> new HashMap<>()).put(q.id, score);
        return SUCCESS;
    }

    private Object leaderboard(Profile m) {
        List<Profile> ranked = db.profiles.values().stream().filter(p -> db.quizScores.containsKey(p.id))
                .sorted(Comparator.comparingInt(p -> -db.totalScore(p.id))).collect(Collectors.toList());
        List<Object> leaders = new ArrayList<>();
        for (int i = 0; i < ranked.size() && i < 20; i++) {
            Profile p = ranked.get(i);
            leaders.add(o("rank", i + 1, "totalScore", db.totalScore(p.id), "userName", p.userName, "profilePicture", p.picture));
        }
        int rank = ranked.indexOf(m) + 1;
        return o("activeUser", o("rank", rank == 0 ? ranked.size() + 1 : rank, "totalScore", db.totalScore(m.id)), "leaders", leaders);
    }

    private Object quizShare(Profile m, Quiz q) {
        Integer score = db.quizScores.getOrDefault(m.id, Map.of()).get(q.id);
        if (score == null) throw new Fail(400, "Finish the quiz before sharing it");
        Post p = new Post(); p.id = db.id(); p.author = m.id; p.type = "quizShare"; p.quizId = q.id; p.quizScore = score;
        db.posts.put(p.id, p);
        return SUCCESS;
    }

    // ---- Reminders ----

    private Object reminders(Profile m) {
        return o("reminders", db.reminders.values().stream().filter(r -> r.profile == m.id)
                .sorted(Comparator.comparing(r -> r.date == null ? "" : r.date)).map(db::reminder).collect(Collectors.toList()));
    }

    private Reminder reminder(Profile m, int id) {
        Reminder r = db.reminders.get(id);
        if (r == null || r.profile != m.id) throw new Fail(404, "Reminder not found");
        return r;
    }

    private Reminder fillReminder(Reminder rem, Req r) {
        rem.name = r.s("name", ""); rem.address = r.s("address", null); rem.notes = r.s("notes", "");
        rem.notifyMe = r.b("notifyMe"); rem.minutesBefore = r.i("minutesBefore"); rem.repeatInterval = r.i("repeatInterval");
        if (!Objects.equals(rem.date, r.s("date", null))) rem.notified = false;
        rem.date = r.s("date", null);
        return rem;
    }

    // ---- Categories, businesses, places ----

    private boolean inCategory(int catId, Profile p) {
        String name = db.categories.get(catId).toLowerCase(Locale.ROOT);
        String word = name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
        if (db.categoryMembers.get(catId).contains(p.id)) return true;
        return p.breed != null && p.breed.toLowerCase(Locale.ROOT).contains(word)
                || p.business != null && p.business.categories.stream().anyMatch(c -> c.toLowerCase(Locale.ROOT).contains(word));
    }

    private List<Object> categories(Profile m, Collection<Integer> ids, Set<Integer> shown) {
        List<Object> out = new ArrayList<>();
        for (int id : ids) {
            if (!db.categories.containsKey(id)) continue;
            List<Profile> members = db.profiles.values().stream().filter(p -> inCategory(id, p) && !db.owns(m.accountId, p)
                    && db.rel(m, p) == 0 && !db.blocked(m, p) && !shown.contains(p.id)).collect(Collectors.toList());
            List<Object> first = members.stream().limit(5).map(p -> db.profile(p, m, false)).collect(Collectors.toList());
            out.add(o("id", id, "category", db.categories.get(id), "profiles", first, "remainingCount", members.size() - first.size()));
        }
        return out;
    }

    private Object categoriesProfiles(Profile m, Req r) {
        Set<Integer> ids = csv(r.arg(1)), shown = csv(r.arg(2));
        return o("categoryProfiles", categories(m, ids, shown));
    }

    private static Set<Integer> csv(String s) {
        Set<Integer> out = new LinkedHashSet<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(Integer.parseInt(x.trim()));
        return out;
    }

    private Object finishBusiness(Profile token, Req r) {
        Profile m = db.master(token.accountId);
        if (m.business == null) throw new Fail(400, "This is not a business account");
        m.bio = r.s("bio", m.bio);
        m.business.categories.clear();
        JsonElement cats = r.json.get("categories");
        if (cats != null && cats.isJsonArray()) for (JsonElement e : cats.getAsJsonArray()) {
            String name = db.businessCategories.get(e.getAsInt());
            if (name != null) m.business.categories.add(name);
        }
        String custom = r.s("categoryString", "");
        if (!custom.isEmpty()) m.business.categories.add(custom);
        return SUCCESS;
    }

    private Object places(Profile m, Req r) {
        List<BackendStore.Business> all = new ArrayList<>(db.places.values());
        if (r.a.size() >= 3 && !r.arg(1).isEmpty()) { // places/<t>/<lat>/<lon>[/<name>]
            double lat = Double.parseDouble(r.arg(1)), lon = Double.parseDouble(r.arg(2));
            String name = r.arg(3) == null ? "" : r.arg(3).toLowerCase(Locale.ROOT);
            all.removeIf(b -> !b.name.toLowerCase(Locale.ROOT).contains(name));
            all.sort(Comparator.comparingDouble(b -> Math.hypot(b.latitude - lat, (b.longitude - lon) * Math.cos(Math.toRadians(lat)))));
            return o("places", all.stream().map(db::business).collect(Collectors.toList()));
        }
        String code = r.arg(2); // places/<t>/ or places/<t>//<code>
        if (code != null && !code.isEmpty()) all.removeIf(b -> !String.valueOf(b.id).equals(code));
        double lat = all.stream().mapToDouble(b -> b.latitude).average().orElse(0), lon = all.stream().mapToDouble(b -> b.longitude).average().orElse(0);
        boolean zoom = code != null && !code.isEmpty() && !all.isEmpty();
        return o("places", all.stream().map(db::business).collect(Collectors.toList()), "shouldZoomMap", zoom,
                "newCenter", o("latitude", lat, "longitude", lon, "zoomLevel", zoom ? 15 : 10));
    }

    // ---- Surveys, media, blog ----

    private List<Object> surveyAnswers(Survey s) {
        Map<Integer, Integer> votes = new HashMap<>();
        int total = 0;
        for (List<Integer> ids : db.surveyReplies.values()) for (int id : ids) for (Object[] a : s.answers) if ((Integer) a[0] == id) { votes.merge(id, 1, Integer::sum); total++; }
        List<Object> out = new ArrayList<>();
        for (Object[] a : s.answers) out.add(o("id", a[0], "answer", a[1], "percentage", total == 0 ? 0.0 : 100.0 * votes.getOrDefault((Integer) a[0], 0) / total));
        return out;
    }

    private Object survey(Profile m) {
        for (Survey s : db.surveys.values()) {
            if (db.surveyReplies.containsKey(List.of(m.id, s.id))) continue;
            return o("survey", o("id", s.id, "type", s.type, "question", s.question, "answers", surveyAnswers(s)));
        }
        return o();
    }

    private Object answerSurvey(Profile m, Req r) {
        Survey s = db.surveys.get(r.i("surveyId"));
        if (s == null) throw new Fail(404, "Survey not found");
        List<Integer> ids = new ArrayList<>();
        JsonElement e = r.json.get("answerIds");
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) ids.add(x.getAsInt());
        db.surveyReplies.put(List.of(m.id, s.id), ids);
        return o("answers", surveyAnswers(s));
    }

    /** generateUrl/<t>/<image|video>/<file> or, before sign-up, generateUrl/<image|video>/<file>. */
    private Object generateUrl(Req r) {
        List<String> a = r.a;
        if (a.size() > 2) me(a.get(0));
        String kind = a.get(a.size() - 2), file = a.get(a.size() - 1);
        if (!kind.equals("image") && !kind.equals("video") || !file.matches("[A-Za-z0-9_-]+(\\.[A-Za-z0-9]+)?")) throw new Fail(400, "Bad media name");
        String sig = UUID.randomUUID().toString().replace("-", "");
        uploadSigs.put(kind + "/" + file, sig);
        return o("url", "http://localhost:" + port() + "/upload/" + kind + "/" + file + "?sig=" + sig);
    }

    private Object upload(HttpExchange ex, String path, byte[] body) {
        String sig = pairs(ex.getRequestURI().getRawQuery()).get("sig");
        if (!ex.getRequestMethod().equals("PUT") || sig == null || !sig.equals(uploadSigs.remove(path))) throw new Fail(403, "The upload URL is not valid");
        mediaFiles.put(path, body);
        return new byte[0];
    }

    private Object media(String path) {
        byte[] data = mediaFiles.get(path);
        if (data == null) data = mediaFiles.get(path.replaceFirst("_thumbnail", ""));
        if (data == null) throw new Fail(404, "No such file");
        return data;
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") ? "image/png" : p.endsWith(".gif") ? "image/gif" : p.endsWith(".mp4") ? "video/mp4"
                : p.startsWith("video/") ? "video/mp4" : "image/jpeg";
    }

    /** WordPress posts?page=N&categories=a,b: ten a page, newest first; a page past the end is empty. */
    private Object blog(Map<String, String> q) {
        Set<Integer> cats = csv(q.getOrDefault("categories", "").replace("|", ","));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> b : db.blog) {
            @SuppressWarnings("unchecked") List<Integer> c = (List<Integer>) b.get("categories");
            if (cats.isEmpty() || c.stream().anyMatch(cats::contains)) list.add(0, b);
        }
        // A page past the end yields an empty list here, whereas WordPress's REST API answers such
        // a page with a 400 error; the X-WP-Total and X-WP-TotalPages headers that WordPress sends
        // with post lists are not set either.
        return list.subList(Math.min(list.size(), (page - 1) * PAGE), Math.min(list.size(), page * PAGE));
    }
}
