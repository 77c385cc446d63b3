package com.telrero.petbar_android.server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend data store: the in-memory records of {@link BackendServer} and
 * the JSON views the app's parsers read (ApiHandler's parse* methods and the Moshi pojos). Maps
 * keep key order; null values are left out by Gson.
 */
final class BackendStore {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    static String now() { return ISO.format(Instant.now()); }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static final class Account {
        int id; String email, phone, password, country = "", state = "", postcode = "", facebookToken, googleToken, deviceToken;
        boolean acceptedToc;
    }

    static final class Business {
        int id; String name = "", address = "", suburb = "", state = "", country = "", postcode = "", phone = "", email = "", website = "";
        boolean onlineOnly, verified; double latitude, longitude; List<String> categories = new ArrayList<>();
    }

    static final class Profile {
        int id, accountId, type, placeId; String userName, fullName = "", token, bio, gender, breed, dob, microchip, picture;
        boolean priv, master; Business business;
    }

    static final class Post {
        int id, author, originalId, quizId, quizScore, order; String type, title = "", description = "", time = now(), mediaPath;
        boolean hasStickers; List<double[]> tags = new ArrayList<>(); // {profileId, anchorX, anchorY}
        Map<Integer, Integer> reactions = new LinkedHashMap<>(); Set<Integer> seen = new HashSet<>();
    }

    static final class Comment { int id, post, author; String text, time = now(); }

    static final class Chat { int id; String name = ""; Map<Integer, Integer> members = new LinkedHashMap<>(); }

    static final class Message { int id, chat, sender; String text, time = now(), key; List<String> args; }

    static final class Notification {
        int id, to, type, from, post, reminder; String time = now(); boolean read; List<String> titleArgs, bodyArgs;
    }

    static final class Reminder {
        int id, profile, minutesBefore, repeatInterval; String name = "", address, date, notes = ""; boolean notifyMe, notified;
    }

    static final class Quiz {
        int id; String name, image; List<Object[]> questions = new ArrayList<>(); // {id, text, image, funFact, correctAnswerId, String[][] {answerId, text}}
    }

    static final class Survey { int id, type; String question; List<Object[]> answers = new ArrayList<>(); } // {id, text}

    int nextId = 1;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final Map<Integer, Message> messages = new LinkedHashMap<>();
    final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    final Map<Integer, Reminder> reminders = new LinkedHashMap<>();
    final Map<Integer, Business> places = new LinkedHashMap<>();
    final Map<Integer, Quiz> quizzes = new LinkedHashMap<>();
    final Map<Integer, Map<Integer, Integer>> quizScores = new HashMap<>(); // profile -> quiz -> score
    final Map<Integer, String> businessCategories = new LinkedHashMap<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> categoryMembers = new HashMap<>();
    final Set<List<Integer>> follows = new LinkedHashSet<>(), requests = new LinkedHashSet<>(), blocks = new HashSet<>();
    final Map<List<Integer>, Integer> coOwners = new LinkedHashMap<>(); // {petId, accountId} -> 1 invited, 2 accepted
    final Map<Integer, Survey> surveys = new LinkedHashMap<>();
    final Map<List<Integer>, List<Integer>> surveyReplies = new HashMap<>(); // {profile, survey} -> answer ids (empty = skipped)
    final Map<String, String> resetCodes = new HashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> blog = new ArrayList<>();
    final Map<Integer, String> policies = new LinkedHashMap<>();
    final Map<String, Object> features = new LinkedHashMap<>();
    Map<String, Object> banner;
    String mediaBase;

    int id() { return nextId++; }

    BackendStore(String mediaBase) {
        this.mediaBase = mediaBase;
        Account a = new Account(); a.id = id(); a.email = "demo@example.com"; a.phone = "+61400000000"; a.password = "password";
        a.country = "Australia"; a.state = "NSW"; a.postcode = "2000"; a.acceptedToc = true; accounts.put(a.id, a);
        Profile m = newProfile(a.id, 1, "demo", "Demo Owner"); m.master = true; m.bio = "";
        Profile pet = newProfile(a.id, 2, "rex", "Rex"); pet.breed = "Kelpie"; pet.gender = "m"; pet.dob = "2019-04-02"; pet.bio = "";
        // Other people: bella follows and is followed by demo and rex, and posts; coco is public, milo private;
        // luna, max and nala ask to follow demo; demo blocks rocky; bella's pets daisy and poppy invite coco to co-own;
        // kiwi and pip (with pet pippin) have their own log-ins.
        Profile bella = seedUser("bella", "Bella Stone"), daisy = newProfile(bella.accountId, 2, "daisy", "Daisy");
        Profile poppy = newProfile(bella.accountId, 2, "poppy", "Poppy"), coco = seedUser("coco", "Coco Lane");
        seedUser("milo", "Milo Hart").priv = true;
        bella.bio = "Beach walks every day"; daisy.breed = "Beagle"; daisy.bio = ""; poppy.bio = "";
        follows.add(List.of(bella.id, m.id)); follows.add(List.of(m.id, bella.id));
        follows.add(List.of(bella.id, pet.id)); follows.add(List.of(pet.id, bella.id));
        requests.add(List.of(seedUser("luna", "Luna Park").id, m.id)); requests.add(List.of(seedUser("max", "Max Reed").id, m.id));
        requests.add(List.of(seedUser("nala", "Nala Ray").id, m.id));
        blocks.add(List.of(m.id, seedUser("rocky", "Rocky Vale").id)); coOwners.put(List.of(daisy.id, coco.accountId), 1);
        coOwners.put(List.of(poppy.id, coco.accountId), 1);
        accounts.get(seedUser("kiwi", "Kiwi Moss").accountId).password = "kiwi-secret-1"; // for password changes
        newProfile(seedUser("pip", "Pip Gray").accountId, 2, "pippin", "Pippin").bio = ""; // for renames and deletion
        Post walk = new Post(); walk.id = id(); walk.author = bella.id; walk.type = "text"; walk.description = "Bella at the beach"; posts.put(walk.id, walk);
        String[] cats = {"Dogs", "Cats", "Birds", "Reptiles", "Horses", "Fish"};
        for (String c : cats) { int id = id(); categories.put(id, c); categoryMembers.put(id, new LinkedHashSet<>()); }
        categoryMembers.get(categories.keySet().iterator().next()).add(pet.id);
        String[] bcats = {"Veterinarian", "Groomer", "Pet shop", "Trainer", "Boarding", "Walker"};
        for (String c : bcats) businessCategories.put(id(), c);
        addPlace("Harbour Vet Clinic", "1 George St", "Sydney", "NSW", "2000", -33.8615, 151.2093, "Veterinarian");
        addPlace("Bondi Pet Grooming", "20 Campbell Pde", "Bondi Beach", "NSW", "2026", -33.8908, 151.2743, "Groomer");
        addPlace("Paws Pet Supplies", "5 King St", "Newtown", "NSW", "2042", -33.8970, 151.1793, "Pet shop");
        // The first place's own business account, so a business profile can be opened and contacted.
        Account va = new Account(); va.id = id(); va.email = "vet@example.com"; va.phone = "+61292510000"; va.password = "password";
        va.country = "Australia"; va.state = "NSW"; va.postcode = "2000"; va.acceptedToc = true; accounts.put(va.id, va);
        Profile vet = newProfile(va.id, 3, "harbourvet", "Harbour Vet Clinic"); vet.master = true; vet.bio = "";
        vet.business = places.values().iterator().next(); vet.placeId = vet.business.id;
        vet.business.phone = "0292510000"; vet.business.website = "harbourvet.example.com"; vet.business.email = va.email;
        Quiz q = new Quiz(); q.id = id(); q.name = "Dog basics"; q.image = mediaBase + "image/quiz1.png";
        addQuestion(q, "How many teeth does an adult dog have?", "Puppies have 28 teeth.", 1, "42", "32", "28", "20");
        addQuestion(q, "Which sense is strongest in dogs?", "A dog's nose has up to 300 million receptors.", 0, "Smell", "Sight", "Taste", "Hearing");
        addQuestion(q, "What is a group of puppies called?", "A litter.", 2, "A pack", "A herd", "A litter", "A flock");
        quizzes.put(q.id, q);
        Survey s = new Survey(); s.id = id(); s.type = 1; s.question = "How often do you walk your dog?";
        for (String t : new String[]{"Daily", "A few times a week", "Rarely"}) s.answers.add(new Object[]{id(), t});
        surveys.put(s.id, s);
        policies.put(1, "<h1>Terms of use</h1><p>Use the service fairly and lawfully.</p>");
        policies.put(2, "<h1>Privacy policy</h1><p>We keep only the data you give us.</p>");
        policies.put(3, "<h1>About</h1><p>A social network for pets and their people.</p>");
        policies.put(4, "<h1>Business terms</h1><p>Business listings must be accurate.</p>");
        features.put("android", o("petwinery-registration-popup-t1554", false, "petflair-registration-popup-t1644", false));
        banner = o("url", mediaBase + "image/banner.png", "destination", 1, "width", 1080, "height", 270);
        String[][] blogSeed = {{"606115746", "Choosing a first pet"}, {"606115746", "Puppy training tips"}, {"831", "Summer care for cats"}, {"9796", "Healthy treats"}};
        for (String[] b : blogSeed) {
            blog.add(o("id", id(), "categories", List.of(Integer.parseInt(b[0])), "title", o("rendered", b[1]),
                    "excerpt", o("rendered", "<p>" + b[1] + "</p>"), "content", o("rendered", "<p>" + b[1] + ": a short article.</p>")));
        }
    }

    private void addQuestion(Quiz q, String text, String fact, int correct, String... answers) {
        List<String[]> list = new ArrayList<>();
        for (String a : answers) list.add(new String[]{String.valueOf(id()), a});
        q.questions.add(new Object[]{id(), text, null, fact, Integer.parseInt(list.get(correct)[0]), list.toArray(new String[0][])});
    }

    private void addPlace(String name, String address, String suburb, String state, String postcode, double lat, double lon, String cat) {
        Business b = new Business(); b.id = id(); b.name = name; b.address = address; b.suburb = suburb; b.state = state; b.country = "Australia";
        b.postcode = postcode; b.latitude = lat; b.longitude = lon; b.verified = true; b.categories.add(cat); places.put(b.id, b);
    }

    Profile newProfile(int accountId, int type, String userName, String fullName) {
        Profile p = new Profile(); p.id = id(); p.accountId = accountId; p.type = type; p.userName = userName; p.fullName = fullName == null ? "" : fullName;
        p.token = UUID.randomUUID().toString().replace("-", ""); profiles.put(p.id, p); return p;
    }

    /** A seed account (e-mail name@example.com, password "password") with its public master profile. */
    private Profile seedUser(String name, String fullName) {
        Account a = new Account(); a.id = id(); a.email = name + "@example.com"; a.password = "password"; a.acceptedToc = true; accounts.put(a.id, a);
        Profile p = newProfile(a.id, 1, name, fullName); p.master = true; p.bio = ""; return p;
    }

    Profile master(int accountId) {
        for (Profile p : profiles.values()) if (p.accountId == accountId && p.master) return p;
        return null;
    }

    Profile byToken(String t) {
        for (Profile p : profiles.values()) if (p.token.equals(t)) return p;
        return null;
    }

    Profile byName(String name) {
        for (Profile p : profiles.values()) if (p.userName.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Accounts that own the profile: its own account and, for pets, the accepted co-owners. */
    boolean owns(int accountId, Profile p) {
        return p.accountId == accountId || Integer.valueOf(2).equals(coOwners.get(List.of(p.id, accountId)));
    }

    /** The login list: the master, the account's own pets and its co-owned pets. */
    List<Object> loginList(Account a) {
        List<Object> list = new ArrayList<>();
        Profile m = master(a.id);
        if (m != null) list.add(profile(m, m, true));
        for (Profile p : profiles.values()) if (!p.master && owns(a.id, p)) list.add(profile(p, m, true));
        return list;
    }

    int rel(Profile from, Profile to) {
        if (from == null || to == null) return 0;
        if (follows.contains(List.of(from.id, to.id))) return 1;
        return requests.contains(List.of(from.id, to.id)) ? 2 : 0;
    }

    boolean blocked(Profile a, Profile b) {
        return a != null && b != null && (blocks.contains(List.of(a.id, b.id)) || blocks.contains(List.of(b.id, a.id)));
    }

    boolean canSee(Profile viewer, Profile p) {
        if (viewer != null && blocked(viewer, p)) return false;
        return !p.priv || (viewer != null && (owns(viewer.accountId, p) || rel(viewer, p) == 1));
    }

    int count(Set<List<Integer>> set, int id, int side) {
        int n = 0;
        for (List<Integer> e : set) if (e.get(side) == id) n++;
        return n;
    }

    int friends(Profile p) {
        int n = 0;
        for (List<Integer> e : follows) if (e.get(0) == p.id && follows.contains(List.of(e.get(1), p.id))) n++;
        return n;
    }

    int postCount(Profile p) {
        int n = 0;
        for (Post x : posts.values()) if (x.author == p.id) n++;
        return n;
    }

    Map<String, Object> business(Business b) {
        return o("id", b.id, "name", b.name, "address", b.address, "suburb", b.suburb, "state", b.state, "country", b.country,
                "postcode", b.postcode, "phone", b.phone, "email", b.email, "website", b.website, "onlineOnly", b.onlineOnly,
                "isOnlineOnly", b.onlineOnly, "latitude", b.latitude, "longitude", b.longitude, "verified", b.verified, "categories", b.categories);
    }

    /** The profile superset read by parseProfile, parseProfileFull, parseProfiles and Moshi's Profile. */
    Map<String, Object> profile(Profile p, Profile viewer, boolean withToken) {
        int to = rel(viewer, p), from = rel(p, viewer), friend = to == 1 && from == 1 ? 1 : 0;
        Profile owner = p.type == 2 ? master(p.accountId) : null;
        boolean coOwned = false;
        for (Map.Entry<List<Integer>, Integer> e : coOwners.entrySet()) if (e.getKey().get(0) == p.id && e.getValue() == 2) coOwned = true;
        Map<String, Object> m = o("id", p.id, "accountId", p.accountId, "userName", p.userName, "profileName", p.userName,
                "fullName", p.fullName, "type", p.type, "masterProfile", p.master, "privateProfile", p.priv,
                "businessProfile", p.type == 3, "isBusinessProfile", p.type == 3, "coOwned", coOwned,
                "loginToken", withToken ? p.token : null, "profilePicture", p.picture);
        // Without a bio key the app shows the profile as private, which is what a hidden one is.
        if (canSee(viewer, p)) m.put("bio", p.bio == null ? "" : p.bio);
        m.putAll(o("gender", p.gender, "breedOrSpecies", p.breed, "birthDate", p.dob, "dob", p.dob, "microchip", p.microchip,
                "postCount", postCount(p), "followerCount", count(follows, p.id, 1), "followingCount", count(follows, p.id, 0),
                "friendCount", friends(p), "requestId", from == 2 ? p.id : 0, "placeId", p.placeId,
                "relationshipsTo", o("followRelationship", to, "friendRelationship", friend),
                "relationshipsFrom", o("followRelationship", from, "friendRelationship", friend)));
        if (owner != null && owner != p) m.put("owner", profile(owner, viewer, false));
        if (p.business != null) { m.put("businessDetails", business(p.business)); m.put("business", business(p.business)); }
        return m;
    }

    Map<String, Object> account(Account a) {
        return o("email", a.email, "phone", a.phone, "country", a.country, "state", a.state, "postcode", a.postcode);
    }

    Map<String, Object> comment(Comment c, Profile viewer) {
        return o("id", c.id, "comment", c.text, "timePosted", c.time, "postedBy", profile(profiles.get(c.author), viewer, false));
    }

    List<Comment> commentsOf(int postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) if (c.post == postId) list.add(c);
        return list;
    }

    String media(String path) { return path == null ? null : mediaBase + path; }

    Map<String, Object> post(Post p, Profile viewer) {
        int likes = 0, dislikes = 0;
        for (int r : p.reactions.values()) if (r == 1) likes++; else if (r == 2) dislikes++;
        List<Comment> cs = commentsOf(p.id);
        List<Object> latest = new ArrayList<>();
        for (Comment c : cs.subList(Math.max(0, cs.size() - 3), cs.size())) latest.add(comment(c, viewer));
        Map<String, Object> m = o("id", p.id, "type", p.type, "title", p.title, "description", p.description, "timePosted", p.time,
                "views", p.seen.size(), "likes", likes, "dislikes", dislikes,
                "reaction", viewer == null ? 0 : p.reactions.getOrDefault(viewer.id, 0),
                "postedBy", profile(profiles.get(p.author), viewer, false), "comments", latest, "commentCount", cs.size(),
                "hasStickers", p.hasStickers);
        if ("image".equals(p.type)) {
            List<Object> tags = new ArrayList<>();
            for (double[] t : p.tags) {
                Profile u = profiles.get((int) t[0]);
                if (u != null) tags.add(o("user", profile(u, viewer, false), "anchorX", t[1], "anchorY", t[2]));
            }
            m.put("image", o("assetUrl", media(p.mediaPath), "photoTags", tags));
            m.put("previewImageUrl", media(p.mediaPath));
        } else if ("video".equals(p.type)) {
            // No frames are extracted here, so the video itself stands as its preview.
            m.put("video", o("assetUrl", media(p.mediaPath), "previewImageUrl", media(p.mediaPath), "length", 0, "aspectRatio", "1.0", "width", 0, "height", 0));
            m.put("previewImageUrl", media(p.mediaPath));
            m.put("order", p.order);
            m.put("petbarTvOrder", p.order);
        } else if ("share".equals(p.type)) {
            m.put("originalPost", post(posts.get(p.originalId), viewer));
        } else if ("quizShare".equals(p.type)) {
            Quiz q = quizzes.get(p.quizId);
            m.put("quiz", o("id", q.id, "name", q.name, "quizImage", q.image, "score", p.quizScore));
        }
        return m;
    }

    Map<String, Object> notification(Notification n, Profile viewer) {
        Profile f = profiles.get(n.from);
        Map<String, Object> m = o("id", n.id, "profile", n.to, "type", n.type);
        if (f != null) m.put("fromUser", o("id", f.id, "accountId", f.accountId, "userName", f.userName, "profilePicture", f.picture,
                "relationshipsTo", o("followRelationship", rel(viewer, f), "friendRelationship", 0),
                "relationshipsFrom", o("followRelationship", rel(f, viewer), "friendRelationship", 0)));
        Post p = posts.get(n.post);
        if (p != null) { m.put("preview", "image".equals(p.type) || "video".equals(p.type) ? media(p.mediaPath) : null); m.put("post", post(p, viewer)); }
        m.putAll(o("date", n.time, "read", n.read, "reminderId", n.reminder, "title", "", "titleArgs", n.titleArgs, "body", "", "bodyArgs", n.bodyArgs));
        return m;
    }

    Notification notify(int to, int type, Profile from, int post, List<String> titleArgs, List<String> bodyArgs) {
        if (from != null && from.id == to) return null;
        Notification n = new Notification(); n.id = id(); n.to = to; n.type = type; n.from = from == null ? 0 : from.id; n.post = post;
        n.titleArgs = titleArgs; n.bodyArgs = bodyArgs; notifications.put(n.id, n); return n;
    }

    static final Pattern TAG = Pattern.compile("#(\\w+)"), MENTION = Pattern.compile("@([\\w.]+)");

    static Set<String> words(Pattern pattern, String text) {
        Set<String> found = new LinkedHashSet<>();
        Matcher m = pattern.matcher(text == null ? "" : text);
        while (m.find()) found.add(m.group(1).toLowerCase(Locale.ROOT));
        return found;
    }

    Map<String, Integer> hashtags() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Post p : posts.values()) for (String t : words(TAG, p.title + " " + p.description)) counts.merge(t, 1, Integer::sum);
        return counts;
    }

    Map<String, Object> chat(Chat c, Profile viewer) {
        Message last = null; int unread = 0;
        int lastRead = c.members.getOrDefault(viewer.id, 0);
        for (Message m : messages.values()) if (m.chat == c.id) { last = m; if (m.id > lastRead && m.sender != viewer.id) unread++; }
        String picture = null;
        for (int id : c.members.keySet()) if (id != viewer.id && c.members.size() <= 2) picture = profiles.get(id).picture;
        String name = c.name.isEmpty() ? c.members.keySet().stream().filter(id -> id != viewer.id) // unnamed: the others' names
                .map(id -> profiles.get(id).userName).collect(java.util.stream.Collectors.joining(", ")) : c.name;
        return o("id", c.id, "name", name, "participantNo", c.members.size(), "profilePictureUrl", picture,
                "lastMessageSent", last == null ? now() : last.time, "lastMessage", last == null ? "" : last.key != null ? last.key : last.text,
                "unread", unread, "notificationArgs", last != null && last.args != null ? last.args : List.of());
    }

    Map<String, Object> message(Message m) {
        if (m.key != null) return o("id", m.id, "notification", m.key, "arguments", m.args, "timePosted", m.time);
        return o("id", m.id, "postedBy", m.sender, "message", m.text, "timePosted", m.time);
    }

    Map<String, Object> member(Chat c, int id) {
        Profile p = profiles.get(id);
        return o("id", p.id, "userName", p.userName, "profilePicture", p.picture, "accountId", p.accountId, "lastRead", c.members.get(id));
    }

    Map<String, Object> reminder(Reminder r) {
        return o("id", r.id, "name", r.name, "address", r.address, "date", r.date, "minutesBefore", r.minutesBefore,
                "notified", r.notified, "notifyMe", r.notifyMe, "notes", r.notes == null ? "" : r.notes, "repeatInterval", r.repeatInterval);
    }

    int totalScore(int profileId) {
        int n = 0;
        for (int s : quizScores.getOrDefault(profileId, Map.of()).values()) n += s;
        return n;
    }
}
