// Stand-in for the app's server (part of the stub server in stubs/server): its data set, and every
// answer computed from that data and from what was posted.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The data of data/*.json: ringtones (with their download counts, which download reports raise),
 * collections, more apps, keywords per language and the config. Feedback and Mnt posts are kept in
 * memory. All methods are synchronized: the server answers on several threads.
 */
@SuppressWarnings("unchecked")
final class Catalog {
    // JSON as plain Map/List/String/Long/Double/Boolean values, whole numbers read as Long
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();

    private final List<Map<String, Object>> ringtones;
    private final List<Map<String, Object>> collections;
    private final List<Object> moreApps;
    private final Map<String, Object> keywords;
    private final Map<String, Object> config;
    private final List<Object> feedback = new ArrayList<>();
    private final List<Object> mntPosts = new ArrayList<>();
    // Day of the newest ringtone: the data's last update, and the reference for ringtone ages
    private final long newestDay;

    Catalog(Path dir) throws IOException {
        ringtones = (List<Map<String, Object>>) read(dir, "ringtones.json");
        collections = (List<Map<String, Object>>) read(dir, "collections.json");
        moreApps = (List<Object>) read(dir, "moreapps.json");
        keywords = (Map<String, Object>) read(dir, "keywords.json");
        config = (Map<String, Object>) read(dir, "config.json");
        long newest = 0;
        for (Map<String, Object> r : ringtones) newest = Math.max(newest, day(r));
        newestDay = newest;
    }

    private static Object read(Path dir, String name) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8), Object.class);
    }

    private static long day(Map<String, Object> ringtone) {
        return LocalDate.parse((String) ringtone.get("added")).toEpochDay();
    }

    private static long count(Map<String, Object> ringtone) {
        return (Long) ringtone.get("count");
    }

    // Config

    /**
     * The country of a language ("vi" -> "VN"), or null for a language the data does not know.
     */
    synchronized String country(String language) {
        return (String) ((Map<String, Object>) config.get("languageCountries")).get(language.toLowerCase(Locale.ROOT));
    }

    /**
     * The config document {"common": {...}}. root is the server's own URL, storage the storage
     * that serves this copy; the Mnt endpoint and the country lookup point back at this server.
     */
    synchronized Map<String, Object> config(String root, String storage) {
        Map<String, Object> common = new LinkedHashMap<>();
        common.put("countryCodeURL", root + "country");
        common.put("delayCountries", config.get("delayCountries"));
        common.put("activeServer", true);
        common.put("ifbCountries", config.get("ifbCountries"));
        common.put("lastUpdate", LocalDate.ofEpochDay(newestDay).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        common.put("supportS3Default", config.get("supportS3Default"));
        common.put("originStoragePattern", storage);
        common.put("urlStorageFailed", root + "configstorage/us-west-2/");
        common.put("delayConfig", config.get("delayConfig"));
        common.put("endpointMnt", root + "mnt");
        common.put("supportMnt", config.get("supportMnt"));
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("common", common);
        return doc;
    }

    /**
     * The default data {"serverInfo": [{"ringtones": [{id, name, path}]}]}: every ringtone, newest
     * first.
     */
    synchronized Map<String, Object> defaultData() {
        List<Map<String, Object>> sorted = new ArrayList<>(ringtones);
        sorted.sort(Comparator.comparingLong(Catalog::day).reversed());
        List<Object> rings = new ArrayList<>();
        for (Map<String, Object> r : sorted) {
            Map<String, Object> ring = new LinkedHashMap<>();
            ring.put("id", r.get("id"));
            ring.put("name", r.get("name"));
            ring.put("path", path(r));
            rings.add(ring);
        }
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("ringtones", rings);
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("serverInfo", List.of(server));
        return doc;
    }

    // API

    private static String path(Map<String, Object> ringtone) {
        return "audio/" + ringtone.get("id") + ".wav";
    }

    /**
     * A ringtone as the app reads it: id, name, url (relative to the API base), hashtag, count.
     */
    private static Map<String, Object> view(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.get("id"));
        out.put("name", r.get("name"));
        out.put("url", path(r));
        out.put("hashtag", r.get("hashtag"));
        out.put("count", r.get("count"));
        out.put("online", true);
        return out;
    }

    private static List<Object> views(List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : list) out.add(view(r));
        return out;
    }

    private static Comparator<Map<String, Object>> byCount() {
        return Comparator.comparingLong(Catalog::count).reversed();
    }

    /**
     * All ringtones, most downloaded first.
     */
    synchronized List<Object> top() {
        List<Map<String, Object>> sorted = new ArrayList<>(ringtones);
        sorted.sort(byCount());
        return views(sorted);
    }

    /**
     * All ringtones by downloads per day since added (counted from the newest ringtone's day,
     * plus two), highest first: a newer ringtone needs fewer downloads.
     */
    synchronized List<Object> popular() {
        List<Map<String, Object>> sorted = new ArrayList<>(ringtones);
        sorted.sort(Comparator.comparingDouble((Map<String, Object> r) -> count(r) / (newestDay - day(r) + 2.0)).reversed());
        return views(sorted);
    }

    synchronized List<Map<String, Object>> collections() {
        return collections;
    }

    /**
     * The ringtones of a collection, most downloaded first; null for an unknown collection.
     */
    synchronized List<Object> collectionRingtones(String id) {
        if (findCollection(id) == null) return null;
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : ringtones) {
            if (((List<Object>) r.get("collections")).contains(id)) found.add(r);
        }
        found.sort(byCount());
        return views(found);
    }

    private Map<String, Object> findCollection(String id) {
        for (Map<String, Object> c : collections) {
            if (c.get("id").equals(id)) return c;
        }
        return null;
    }

    synchronized List<Object> moreApps() {
        return moreApps;
    }

    /**
     * The keywords of a language, or the English ones.
     */
    synchronized Object keywords(String language) {
        Object list = language == null ? null : keywords.get(language.toLowerCase(Locale.ROOT));
        return list != null ? list : keywords.get("en");
    }

    /**
     * The ringtones whose name, hashtags or collections hold every word of the query, most
     * downloaded first.
     */
    synchronized List<Object> search(String query) {
        return views(matches(query));
    }

    private List<Map<String, Object>> matches(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : ringtones) {
            StringBuilder text = new StringBuilder(r.get("name") + " " + r.get("hashtag"));
            for (Object id : (List<Object>) r.get("collections")) {
                Map<String, Object> c = findCollection((String) id);
                if (c != null) text.append(' ').append(c.get("name")).append(' ').append(c.get("hashtag"));
            }
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= haystack.contains(word);
            if (all) found.add(r);
        }
        found.sort(byCount());
        return found;
    }

    /**
     * At most count suggestions, shaped as ringtones. First the collections whose names start
     * with the query (without its "#"; all of them for "#"), as the app's SuggestionAdapter makes
     * them: id = the collection's, name = "#" + its name, url = its hashtag. Then, unless the
     * query starts with "#", the matching ringtones.
     */
    synchronized List<Object> suggestions(String query, int count) {
        List<Object> out = new ArrayList<>();
        String q = query.trim().toLowerCase(Locale.ROOT);
        String prefix = q.startsWith("#") ? q.substring(1) : q;
        for (Map<String, Object> c : collections) {
            if (((String) c.get("name")).toLowerCase(Locale.ROOT).startsWith(prefix)) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("id", c.get("id"));
                s.put("name", "#" + c.get("name"));
                s.put("url", c.get("hashtag"));
                s.put("online", true);
                out.add(s);
            }
        }
        if (!q.startsWith("#")) out.addAll(views(matches(q)));
        return new ArrayList<>(out.subList(0, Math.max(0, Math.min(count, out.size()))));
    }

    /**
     * A download report: raises the ringtone's count by one. The updated ringtone, or null for an
     * unknown id.
     */
    synchronized Map<String, Object> download(String id) {
        for (Map<String, Object> r : ringtones) {
            if (r.get("id").equals(id)) {
                r.put("count", count(r) + 1);
                return view(r);
            }
        }
        return null;
    }

    synchronized void addFeedback(Map<String, Object> entry) {
        feedback.add(entry);
    }

    synchronized List<Object> feedback() {
        return new ArrayList<>(feedback);
    }

    synchronized void addMnt(Object body) {
        mntPosts.add(body);
    }

    synchronized List<Object> mntPosts() {
        return new ArrayList<>(mntPosts);
    }

    /**
     * The ringtone's audio: a 1 s, 8 kHz, 16-bit mono WAV playing its notes (Hz) in turn; null
     * for an unknown id.
     */
    synchronized byte[] audio(String id) {
        for (Map<String, Object> r : ringtones) {
            if (r.get("id").equals(id)) return wav((List<Object>) r.get("notes"));
        }
        return null;
    }

    private static byte[] wav(List<Object> notes) {
        int rate = 8000, samples = rate, perNote = samples / notes.size();
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            int note = Math.min(i / perNote, notes.size() - 1), at = i - note * perNote;
            double hz = ((Number) notes.get(note)).doubleValue();
            // Short fades at both ends of each note avoid clicks
            double fade = Math.min(1.0, Math.min(at, perNote - at) / 80.0);
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000 * fade));
        }
        return b.array();
    }
}
