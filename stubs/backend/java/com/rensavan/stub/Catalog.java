// Stand-in for the RensaVan app's HTTP backend, for tests and local runs only (not the real service).
// Catalogue, playback, subtitles and football, computed from the seed titles and each request's parameters.
package com.rensavan.stub;

import static com.rensavan.stub.BackendStub.o;

import com.rensavan.stub.BackendStub.Req;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    static final class Title {
        String id, title, genre, date, rating, desc, vj;
        boolean series, kids, featured;
        int hot, premium, isNew;
        List<String> genres = new ArrayList<>(), cast = new ArrayList<>();
        int[] seasons = new int[0], res;

        int episodeCount() { int n = 0; for (int s : seasons) n += s; return n; }
        boolean ug() { return !vj.isEmpty(); }
    }

    /** A list filter: every set field must match. */
    static final class Query {
        String type, genre, vj, year, sort, actor, text;
        Boolean ug = Boolean.FALSE; // TRUE only VJ titles, FALSE only non-VJ, null both
        boolean kids, featured;

        boolean test(Title t) {
            if (vj != null && !norm(t.vj).equals(norm(vj))) return false;
            if (ug != null && ug != t.ug()) return false;
            if ("movie".equals(type) && t.series || "series".equals(type) && !t.series) return false;
            if (kids && !t.kids || featured && !t.featured) return false;
            if (year != null && !t.date.startsWith(year)) return false;
            if (actor != null && t.cast.stream().noneMatch(c -> c.equalsIgnoreCase(actor))) return false;
            if (genre != null && !genreMatch(t, norm(genre))) return false;
            if (text != null) {
                String hay = hay(t);
                for (String w : text.toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) return false;
            }
            return true;
        }

        Comparator<Title> order() {
            Comparator<Title> newest = Comparator.comparing((Title t) -> t.date).reversed();
            if ("Hottest".equalsIgnoreCase(sort)) return Comparator.comparingInt((Title t) -> -t.hot).thenComparing(newest);
            if ("Rating".equalsIgnoreCase(sort))
                return Comparator.comparingDouble((Title t) -> -Double.parseDouble(t.rating)).thenComparing(newest);
            if (text != null) {
                String phrase = text.toLowerCase(Locale.ROOT);
                return Comparator.comparingInt((Title t) -> t.title.toLowerCase(Locale.ROOT).contains(phrase) ? 0 : 1)
                        .thenComparingInt(t -> -t.hot);
            }
            return newest;
        }
    }

    private final String base;
    private final int pageSize;
    private final Map<String, Title> byId = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
    private final JSONArray football;
    private final long epoch = System.currentTimeMillis();

    Catalog(JSONObject seed, String base) {
        this.base = base;
        pageSize = seed.optJSONObject("settings").optInt("page_size", 20);
        JSONArray ts = seed.optJSONArray("titles");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject j = ts.optJSONObject(i);
            Title t = new Title();
            t.id = j.optString("id");
            t.title = j.optString("title");
            t.series = "series".equals(j.optString("type"));
            t.genre = j.optString("genre");
            for (String g : t.genre.split(",")) if (!g.isBlank()) t.genres.add(g.trim());
            t.date = j.optString("date");
            t.rating = j.optString("rating", "0");
            t.hot = j.optInt("hot");
            t.desc = j.optString("desc");
            t.vj = j.optString("vj");
            t.kids = j.optBoolean("kids");
            t.featured = j.optBoolean("featured");
            t.premium = t.ug() ? 1 : j.optInt("premium");
            t.isNew = j.optInt("new");
            JSONArray a = j.optJSONArray("cast");
            for (int k = 0; a != null && k < a.length(); k++) t.cast.add(a.optString(k));
            a = j.optJSONArray("seasons");
            if (a != null) { t.seasons = new int[a.length()]; for (int k = 0; k < a.length(); k++) t.seasons[k] = a.optInt(k); }
            a = j.optJSONArray("res");
            t.res = a == null ? (t.ug() ? new int[] {720, 480, 360} : new int[] {1080, 720, 480, 360}) : new int[a.length()];
            for (int k = 0; a != null && k < a.length(); k++) t.res[k] = a.optInt(k);
            byId.put(t.id, t);
        }
        JSONObject cat = seed.optJSONObject("catalog");
        for (String g : new String[] {"movies", "series", "kids"}) {
            List<JSONObject> l = new ArrayList<>();
            JSONArray a = cat.optJSONArray(g);
            for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i));
            groups.put(g, l);
        }
        football = seed.optJSONArray("football");
    }

    Title get(String id) { return id == null || id.isEmpty() ? null : byId.get(id); }

    // ---------------------------------------------------------------- item JSON

    String img(String name) { return base + "/files/img/" + name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".png"; }

    /** The item shape every list parser of the app accepts. */
    JSONObject item(Title t) {
        String cover = img("poster_" + t.id), back = img("backdrop_" + t.id);
        int s = t.series ? 1 : 0;
        return o("subjectId", t.id, "id", t.id, "title", t.title, "name", t.title,
                "cover", o("url", cover), "coverUrl", cover, "cover_url", cover, "coverVerticalUrl", cover,
                "backdrop", o("url", back), "backdropUrl", back,
                "introduction", t.desc, "description", t.desc,
                "releaseDate", t.date, "release_date", t.date, "year", t.date.substring(0, 4),
                "imdbRatingValue", t.rating, "score", t.rating, "rating", t.rating, "genre", t.genre,
                "vjname", t.vj, "vjName", t.vj, "vj_name", t.vj,
                "is_premium", t.premium, "is_free", 1 - t.premium, "isNew", t.isNew, "is_new", t.isNew,
                "subjectType", t.series ? 2 : 1, "isSeries", s, "is_series", s, "series_status", s, "type", s);
    }

    private JSONArray items(List<Title> l) {
        JSONArray a = new JSONArray();
        for (Title t : l) a.put(item(t));
        return a;
    }

    private List<Title> find(Query q) {
        return byId.values().stream().filter(q::test).sorted(q.order()).collect(Collectors.toList());
    }

    private static <T> List<T> slice(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    private int size(Req r) { int l = r.num("limit", 0); return l > 0 ? Math.min(l, 50) : pageSize; }

    private static int page(Req r) { return Math.max(1, r.num("page", 1)); }

    /** List envelope read by the phone, TV, See-All and search parsers. */
    private JSONObject listRes(List<Title> all, Req r) {
        int page = page(r), size = size(r);
        JSONArray a = items(slice(all, page, size));
        return o("code", 0, "msg", "ok", "items", a,
                "data", o("items", a, "list", a, "page", page, "total", all.size(), "hasMore", page * size < all.size()));
    }

    private static boolean kids(Req r) { return "1".equals(r.get("isKids")) || "kids".equalsIgnoreCase(r.get("profile")); }

    static String norm(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    private static boolean genreMatch(Title t, String g) {
        switch (g) {
            case "kids": return t.kids;
            case "ugandan": return t.ug();
            case "cartoon": case "cartoons": case "animations": g = "animation"; break;
            default: break;
        }
        for (String x : t.genres) if (norm(x).equals(g)) return true;
        return false;
    }

    private static String hay(Title t) {
        return String.join(" ", t.title, t.genre, t.vj, String.join(" ", t.cast), t.date.substring(0, 4),
                t.series ? "series show shows tv" : "movie movies film films",
                t.ug() ? "ugandan translated luganda" : "", t.kids ? "kids kid children cartoons cartoon animations" : "")
                .toLowerCase(Locale.ROOT);
    }

    private static Query query(JSONObject c) {
        Query q = new Query();
        q.type = c.optString("type", null);
        q.genre = c.optString("genre", null);
        q.vj = c.optString("vj", null);
        q.sort = c.optString("sort", null);
        q.kids = c.optBoolean("kids");
        Object ug = c.opt("ug");
        q.ug = "any".equals(ug) ? null : Boolean.TRUE.equals(ug) || q.vj != null;
        return q;
    }

    // ---------------------------------------------------------------- catalogue actions

    JSONObject browse(String action, Req r) throws Exception {
        Query q = new Query();
        q.kids = kids(r);
        q.sort = r.get("sort").isEmpty() ? null : r.get("sort");
        int tab = r.num("tabId", -1);
        switch (action) {
            case "featured":
                q.featured = true;
                q.sort = "Hottest";
                return listRes(find(q), r);
            case "home":
            case "stremio_latest":
                q.type = action.equals("home") ? (tab == 1 || tab == 3 ? "series" : tab == 2 ? "movie" : null)
                        : (tab == 2 ? "series" : "movie");
                if (action.equals("stremio_latest")) q.sort = null;
                return listRes(find(q), r);
            case "filter":
                if (tab == 1 || tab == 3) q.type = "series";
                else if (tab == 0 || tab == 2) q.type = "movie";
                else if (tab == 6) q.genre = "Anime";
                else if (tab == 12) q.kids = true;
                else if (tab == 1003) q.ug = true;
                else if (tab == 1004) q.genre = "Yoruba";
                if (!r.get("genre").isEmpty()) q.genre = r.get("genre");
                if (!r.get("year").isEmpty()) q.year = r.get("year");
                return listRes(find(q), r);
            case "kids": {
                q.kids = true;
                q.ug = null;
                JSONObject res = listRes(find(q), r);
                return res.put("list", categories("kids", true));
            }
            case "catalog":
                return o("code", 0, "msg", "ok", "list", categories(tab == 2 ? "series" : "movies", kids(r)));
            case "ug_latest":
                q.ug = true;
                q.sort = null;
                return listRes(find(q), r);
            case "ug_catalog":
                return ugCatalog(r, q);
            case "search": {
                String text = r.any("keyword", "q", "query");
                if (text.isEmpty()) return listRes(List.of(), r);
                Query named = named(text);
                if (named != null) { named.kids |= q.kids; return listRes(find(named), r); }
                q.text = text;
                q.ug = r.has("query") || "ugandan".equalsIgnoreCase(r.get("genre")) ? Boolean.TRUE : null;
                if ("kids".equalsIgnoreCase(r.get("genre"))) q.kids = true;
                return listRes(find(q), r);
            }
            case "ug_search":
                q.text = r.any("keyword", "q", "query");
                q.ug = true;
                return listRes(q.text.isEmpty() ? List.of() : find(q), r);
            case "actor_search": {
                q.actor = r.get("name");
                q.ug = null;
                JSONObject res = listRes(q.actor.isEmpty() ? List.of() : find(q), r);
                res.getJSONObject("data").put("actor", o("name", q.actor, "avatarUrl", img("cast_" + q.actor)));
                return res;
            }
            default:
                break;
        }
        Title t = get(r.any("subjectId", "subject_id", "id"));
        if (t == null) return o("code", 1, "msg", "Title not found");
        if (action.equals("detail")) return o("code", 0, "msg", "ok", "data", detail(t));
        if (action.equals("qualities")) return o("code", 0, "msg", "ok", "data", o("availableResolutions", ints(t.res), "qualities", qualities(t)));
        return o("code", 0, "msg", "ok", "data", o("seasons", seasons(t), "totalEpisodes", t.episodeCount()));
    }

    /** A catalogue category whose title equals the search text (TV shelf load-more), or null. */
    private Query named(String text) {
        for (List<JSONObject> g : groups.values())
            for (JSONObject c : g) if (c.optString("title").equalsIgnoreCase(text)) return query(c);
        return null;
    }

    private JSONArray categories(String group, boolean kidsOnly) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : groups.get(group)) {
            Query q = query(c);
            q.kids |= kidsOnly;
            String title = c.optString("title"), slug = norm(title);
            String back = img("backdrop_cat_" + slug);
            JSONArray a = items(slice(find(q), 1, 20));
            out.put(o("title", title, "name", title, "onClickUrls", new JSONArray().put("/lobby?category=" + slug),
                    "backdrop", o("url", back), "backdropUrl", back, "items", a));
        }
        return out;
    }

    private JSONObject ugCatalog(Req r, Query q) throws Exception {
        String section = r.get("vjname");
        Query named = named(section);
        if (named != null && named.vj == null) { // a catalogue section (TV See all): that section, paged, as its one category
            named.kids |= q.kids;
            JSONObject res = listRes(find(named), r);
            JSONArray a = res.getJSONArray("items");
            res.getJSONObject("data").put("categories", new JSONArray().put(o("name", section, "title", section, "movies", a, "items", a)));
            return res;
        }
        q.ug = true;
        List<Title> all = find(q);
        Set<String> vjs = new LinkedHashSet<>();
        for (Title t : byId.values()) if (t.ug()) vjs.add(t.vj);
        String want = norm(r.get("vjname"));
        Set<String> chosen = new LinkedHashSet<>();
        if (!want.isEmpty()) for (String v : vjs) if (want.contains(norm(v)) || norm(v).contains(want)) chosen.add(v);
        if (!chosen.isEmpty()) all = all.stream().filter(t -> chosen.contains(t.vj)).collect(Collectors.toList());
        int page = page(r), size = size(r);
        JSONArray cats = new JSONArray();
        for (String v : chosen.isEmpty() ? vjs : chosen) {
            JSONArray a = items(slice(all.stream().filter(t -> t.vj.equals(v)).collect(Collectors.toList()), page, size));
            cats.put(o("name", v, "title", v, "movies", a, "items", a));
        }
        JSONObject res = listRes(all, r);
        res.getJSONObject("data").put("categories", cats);
        return res;
    }

    private JSONObject detail(Title t) throws Exception {
        JSONObject d = item(t);
        JSONArray staff = new JSONArray(), genres = new JSONArray();
        for (String c : t.cast) {
            String a = img("cast_" + c);
            staff.put(o("name", c, "avatarUrl", a, "cover_url", a, "avatar", a, "image", a, "role", "Cast"));
        }
        for (String g : t.genres) genres.put(o("name", g));
        String trailer = base + "/files/trailer/" + t.id + ".mp4";
        return d.put("trailer_url", trailer).put("trailer", trailer).put("staffList", staff).put("cast", staff)
                .put("genreList", genres).put("seasonCount", t.seasons.length).put("totalEpisodes", t.episodeCount());
    }

    private static JSONArray ints(int[] v) { JSONArray a = new JSONArray(); for (int x : v) a.put(x); return a; }

    private static JSONArray qualities(Title t) {
        JSONArray a = new JSONArray();
        for (int x : t.res) a.put(o("resolution", x));
        return a;
    }

    private JSONArray seasons(Title t) {
        JSONArray out = new JSONArray();
        int global = 0;
        for (int s = 1; s <= t.seasons.length; s++) {
            JSONArray eps = new JSONArray();
            for (int e = 1; e <= t.seasons[s - 1]; e++) {
                global++;
                eps.put(o("episode", global, "se", s, "season", s, "title", "Episode " + global, "globalEpisode", String.valueOf(global),
                        "resourceId", t.id + "-e" + global, "qualities", qualities(t)));
            }
            out.put(o("se", s, "season", s, "seasonNumber", s, "title", String.format("S%02d", s), "episodes", eps));
        }
        return out;
    }

    // ---------------------------------------------------------------- playback

    /** quick_play and play. VJ titles need an active subscription for the X-User-Email account. */
    JSONObject play(String action, Req r, String activeEmail) throws Exception {
        Title t;
        String ep;
        if (action.equals("play")) {
            String tok = r.get("token").replace(' ', '+');
            JSONObject j;
            try {
                if (!tok.startsWith("muno___")) throw new IllegalArgumentException();
                j = new JSONObject(new String(Base64.getDecoder().decode(tok.substring(7)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return o("code", 1, "msg", "Invalid play token");
            }
            String m = j.optString("m");
            t = get(m.startsWith("ug_") ? m : "ug_" + m);
            if (t == null) t = get(m);
            ep = j.optString("e");
        } else {
            t = get(r.any("subjectId", "subject_id"));
            ep = r.get("episode");
        }
        if (t == null) return o("code", 1, "msg", "Title not found");
        if (t.ug() && activeEmail == null)
            return o("code", 2, "msg", "This content is for Premium members. An active subscription is required.");
        int episode = 0;
        if (t.series) {
            String rid = r.get("resourceId");
            Matcher m = Pattern.compile(Pattern.quote(t.id) + "-e(\\d+)").matcher(rid);
            if (!rid.isEmpty() && action.equals("quick_play")) {
                episode = m.matches() ? Integer.parseInt(m.group(1)) : 0;
                if (episode < 1 || episode > t.episodeCount()) return o("code", 1, "msg", "Episode not found");
            } else {
                try { episode = ep.isEmpty() ? 1 : Integer.parseInt(ep.trim()); } catch (NumberFormatException e) { episode = -1; }
                if (episode < 1 || episode > t.episodeCount()) return o("code", 1, "msg", "Episode not found");
            }
        }
        int want = r.num("resolution", 0), res = 0, min = Integer.MAX_VALUE;
        for (int x : t.res) { if ((want <= 0 || x <= want) && x > res) res = x; min = Math.min(min, x); }
        if (res == 0) res = min;
        String stream = base + "/files/media/" + t.id + "_e" + episode + "_" + res + "p.mp4";
        JSONArray subs = new JSONArray();
        for (String[] l : LANGS) subs.put(o("url", base + "/files/subs/" + t.id + ".e" + episode + "." + l[0] + ".srt", "lang", l[1]));
        return o("code", 0, "msg", "ok", "data", o("streamUrl", stream, "url", stream, "resolution", res,
                "episode", episode, "subtitles", subs, "qualities", qualities(t)));
    }

    private static final String[][] LANGS = {{"en", "English"}, {"fr", "French"}};

    /** A real .srt for "<id>.e<episode>.<lang>.srt", or null. */
    String srt(String name) {
        Matcher m = Pattern.compile("(.+)\\.e(\\d+)\\.(en|fr)\\.srt").matcher(name);
        if (!m.matches() || get(m.group(1)) == null) return null;
        Title t = get(m.group(1));
        boolean fr = m.group(3).equals("fr");
        String ep = m.group(2).equals("0") ? (fr ? "Film" : "Feature") : (fr ? "Épisode " : "Episode ") + m.group(2);
        String[] lines = {t.title + " - " + ep, fr ? "Sous-titres de démonstration" : "Stand-in subtitles", t.desc};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++)
            sb.append(i + 1).append("\r\n").append(String.format("00:00:%02d,000 --> 00:00:%02d,500", 1 + i * 4, 4 + i * 4))
                    .append("\r\n").append(lines[i]).append("\r\n\r\n");
        return sb.toString();
    }

    /** Converts one of this server's .srt files (given by absolute URL) to WebVTT; null if unknown. */
    String srt2vtt(String url) {
        String prefix = base + "/files/subs/";
        String srt = url.startsWith(prefix) ? srt(url.substring(prefix.length())) : null;
        if (srt == null) return null;
        StringBuilder out = new StringBuilder("WEBVTT\n\n");
        for (String block : srt.replace("\r\n", "\n").trim().split("\n\\s*\n")) {
            List<String> lines = new ArrayList<>(List.of(block.split("\n")));
            if (!lines.isEmpty() && lines.get(0).trim().matches("\\d+")) lines.remove(0);
            for (String l : lines) out.append(l.replaceAll("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})", "$1.$2")).append('\n');
            out.append('\n');
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- football

    JSONObject football(Req r) throws Exception {
        long now = System.currentTimeMillis();
        if (r.get("action").equals("detail")) {
            for (int i = 0; i < football.length(); i++) {
                JSONObject f = football.optJSONObject(i);
                if (!f.optString("id").equals(r.get("id"))) continue;
                JSONObject m = match(f, now);
                String st = m.optString("status"), id = f.optString("id");
                if (st.equals("MatchIng")) m.put("playPath", base + "/files/media/live_" + id + ".mp4");
                if (st.equals("MatchEnded")) {
                    m.put("replay", new JSONArray().put(o("path", base + "/files/media/replay_" + id + ".mp4", "title", "Full match")));
                    m.put("highlights", new JSONArray().put(o("path", base + "/files/media/highlights_" + id + ".mp4", "title", "Highlights")));
                }
                return o("code", 0, "msg", "ok", "data", m);
            }
            return o("code", 1, "msg", "Match not found");
        }
        if (!r.get("action").equals("list")) return o("code", 1, "msg", "Unknown action");
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < football.length(); i++) all.add(match(football.optJSONObject(i), now));
        all.sort(Comparator.comparingLong(m -> m.optLong("startTime")));
        Map<String, JSONArray> days = new LinkedHashMap<>();
        for (JSONObject m : all)
            days.computeIfAbsent(LocalDate.ofInstant(Instant.ofEpochMilli(m.optLong("startTime")), ZoneId.systemDefault()).toString(),
                    k -> new JSONArray()).put(m);
        JSONArray list = new JSONArray();
        days.forEach((d, ms) -> list.put(o("date", d, "matchList", ms)));
        return o("code", 0, "msg", "ok", "data", o("list", list));
    }

    private JSONObject match(JSONObject f, long now) throws Exception {
        long start = epoch + f.optLong("start") * 60_000L;
        String status = now < start ? "MatchNotStart" : now < start + 115 * 60_000L ? "MatchIng" : "MatchEnded";
        LocalDateTime at = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault());
        long days = at.toLocalDate().toEpochDay() - LocalDate.now().toEpochDay();
        String hm = at.format(DateTimeFormatter.ofPattern("HH:mm"));
        String desc = status.equals("MatchIng") ? "LIVE " + Math.min(90, (now - start) / 60_000L) + "'"
                : status.equals("MatchEnded") ? "FT"
                : days == 0 ? "Today " + hm : days == 1 ? "Tomorrow " + hm
                : at.format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH));
        String home = f.optString("home"), away = f.optString("away");
        JSONObject m = o("id", f.optString("id"), "status", status, "timeDesc", desc, "startTime", start,
                "league", f.optString("league"),
                "team1", o("name", home, "avatar", img("team_" + home)), "team2", o("name", away, "avatar", img("team_" + away)));
        JSONArray score = f.optJSONArray("score");
        if (!status.equals("MatchNotStart") && score != null)
            m.put("teamMatchInfo1", o("score", score.optInt(0))).put("teamMatchInfo2", o("score", score.optInt(1)));
        return m;
    }
}
