/*
 * Stands in for the video site's database behind the local video-site stand-in (VideoSiteStub): it
 * reads stubs/data/catalogue.json with a minimal JSON reader and answers the look-ups the endpoints
 * make: trending order, word search, prefix suggestions, playlists, a video's formats and subtitles.
 */
package com.garvidex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/** The catalogue data and the queries over it; every answer is computed from the data. */
final class Catalogue {
    final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> playlists = new LinkedHashMap<>();
    final List<Map<String, Object>> formats = new ArrayList<>();
    final List<Object> defaultSubs;
    final int mediaSeconds;

    @SuppressWarnings("unchecked")
    Catalogue(String json) {
        // Only the first value in the text is read, and anything after it is ignored, whereas a
        // standard JSON parser rejects trailing content.
        Map<String, Object> root = (Map<String, Object>) new Reader(json).value();
        for (Object v : list(root, "videos")) videos.put(str((Map<String, Object>) v, "id"), (Map<String, Object>) v);
        for (Object p : list(root, "playlists")) playlists.put(str((Map<String, Object>) p, "id"), (Map<String, Object>) p);
        for (Object f : list(root, "formats")) formats.add((Map<String, Object>) f);
        defaultSubs = list(root, "defaultSubs");
        mediaSeconds = (int) num(root, "mediaSeconds");
    }

    /** Reads the file named by garvidex.site.catalogue, else /catalogue.json on the class path, else stubs/data/. */
    static Catalogue load() throws IOException {
        String path = System.getProperty("garvidex.site.catalogue");
        if (path != null) return new Catalogue(Files.readString(Path.of(path)));
        try (InputStream in = Catalogue.class.getResourceAsStream("/catalogue.json")) {
            if (in != null) return new Catalogue(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return new Catalogue(Files.readString(Path.of("stubs/data/catalogue.json")));
    }

    static String str(Map<String, Object> m, String key) { return String.valueOf(m.get(key)); }

    static long num(Map<String, Object> m, String key) { return m.get(key) instanceof Number n ? n.longValue() : 0L; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        return m.get(key) instanceof List<?> l ? (List<Object>) l : List.of();
    }

    Map<String, Object> video(String id) {
        Map<String, Object> v = videos.get(id);
        if (v == null) throw new NoSuchElementException("no video " + id);
        return v;
    }

    Map<String, Object> playlist(String id) {
        Map<String, Object> p = playlists.get(id);
        if (p == null) throw new NoSuchElementException("no playlist " + id);
        return p;
    }

    /** All videos, most viewed first. */
    List<Map<String, Object>> trending() {
        List<Map<String, Object>> all = new ArrayList<>(videos.values());
        all.sort(Comparator.comparingLong((Map<String, Object> v) -> num(v, "views")).reversed());
        return all;
    }

    /** Videos matching any query word (as a word prefix), most matched words first, then by views. */
    List<Map<String, Object>> search(String query) {
        List<String> wanted = words(query);
        Map<Map<String, Object>, Integer> score = new HashMap<>();
        for (Map<String, Object> v : trending()) {
            List<String> own = vocabulary(v);
            int s = (int) wanted.stream().filter(w -> own.stream()
                .anyMatch(o -> o.startsWith(w) || (o.length() >= 4 && w.startsWith(o)))).count();
            if (s > 0) score.put(v, s);
        }
        List<Map<String, Object>> hits = new ArrayList<>(trending());
        hits.removeIf(v -> !score.containsKey(v));
        hits.sort(Comparator.comparingInt((Map<String, Object> v) -> score.get(v)).reversed());
        return hits;
    }

    /** Titles starting with the text, then the text with its last word completed from catalogue words. */
    List<String> suggest(String query) {
        String text = query.toLowerCase(Locale.ROOT).stripLeading();
        if (text.isBlank()) return List.of();
        int cut = text.lastIndexOf(' ') + 1;
        String head = text.substring(0, cut), prefix = text.substring(cut);
        List<String> typed = words(head);
        LinkedHashSet<String> out = new LinkedHashSet<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Map<String, Object> v : trending()) {
            String title = str(v, "title").toLowerCase(Locale.ROOT);
            if (title.startsWith(text)) out.add(title);
            for (String w : vocabulary(v)) {
                if (!prefix.isEmpty() && w.startsWith(prefix) && !w.equals(prefix) && !typed.contains(w)) counts.merge(w, 1, Integer::sum);
            }
        }
        counts.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
            .forEach(e -> out.add(head + e.getKey()));
        return out.stream().limit(8).toList();
    }

    /** The formats a video offers: the catalogue's ladder up to the video's maxHeight. */
    List<Map<String, Object>> formatsOf(Map<String, Object> v) {
        long max = v.containsKey("maxHeight") ? num(v, "maxHeight") : Long.MAX_VALUE;
        return formats.stream().filter(f -> num(f, "height") <= max).toList();
    }

    Map<String, Object> format(Map<String, Object> v, long itag) {
        return formatsOf(v).stream().filter(f -> num(f, "itag") == itag).findFirst()
            .orElseThrow(() -> new NoSuchElementException("no format " + itag));
    }

    /** Subtitle tags of a video; a trailing * marks an auto-generated track. */
    List<Object> subsOf(Map<String, Object> v) { return v.containsKey("subs") ? list(v, "subs") : defaultSubs; }

    static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> w.length() > 1).toList();
    }

    private static List<String> vocabulary(Map<String, Object> v) {
        return words(str(v, "title") + " " + str(v, "uploader") + " " + String.join(" ", list(v, "tags").stream().map(String::valueOf).toList()));
    }

    /** A minimal reader for the JSON the catalogue uses: objects, arrays, strings, numbers, booleans, null. */
    private static final class Reader {
        private final String s;
        private int i;

        Reader(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (obj ? '}' : ']')) i++;
                else do {
                    skip();
                    if (obj) {
                        String k = string();
                        skip();
                        // The colon after a key is stepped over without being checked, whereas a
                        // standard JSON parser rejects an object whose key is not followed by a
                        // colon.
                        i++; // ':'
                        m.put(k, value());
                    } else l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return obj ? m : l;
            }
            if (c == '"') return string();
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) { i += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
    }
}
