package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the data behind VK and the app maker's server: users with friends, tracks and playlists, the chart
 * and new lists, lyrics, the app config and the image ad (read from stubs/data/server/catalogue.json), and the access
 * tokens, web sessions (cookie remixsid) and remembered logins (cookie p) that the login page gives. Changes stay
 * until Servers.reset().
 */
final class Catalogue {
    final JSONObject data;
    final Map<String, Long> tokens = new HashMap<>(), sessions = new HashMap<>(), logins = new HashMap<>();
    /** The HTTP status of VK's web pages: 200, another for an error page, 0 for none (the connection drops). */
    int webStatus = 200;
    private final SecureRandom random = new SecureRandom();

    Catalogue(String json) throws JSONException {
        data = new JSONObject(json);
        for (JSONObject user : list(data.getJSONArray("users"))) {
            for (JSONObject track : list(user.getJSONArray("tracks"))) track.put("owner_id", user.getLong("id"));
        }
        data.getJSONObject("config").getJSONObject("vk").put("authUrl", Servers.VK + "authorize");
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    JSONObject user(long id) throws JSONException {
        for (JSONObject user : list(data.getJSONArray("users"))) if (user.getLong("id") == id) return user;
        return null;
    }

    /** The user's music, or null for an unknown user. */
    List<JSONObject> tracks(long owner) throws JSONException {
        JSONObject user = user(owner);
        return user == null ? null : list(user.getJSONArray("tracks"));
    }

    /** A track by "<owner>_<id>", or null. */
    JSONObject track(String ref) throws JSONException {
        List<JSONObject> tracks;
        try {
            int i = ref.lastIndexOf('_');
            tracks = tracks(Long.parseLong(ref.substring(0, i)));
            long id = Long.parseLong(ref.substring(i + 1));
            if (tracks != null) for (JSONObject track : tracks) if (track.getLong("id") == id) return track;
        } catch (RuntimeException e) {
            // not a track reference
        }
        return null;
    }

    /** The tracks a list of references names, leaving out those that are gone. */
    List<JSONObject> refs(JSONArray refs) throws JSONException {
        List<JSONObject> tracks = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            JSONObject track = track(refs.getString(i));
            if (track != null) tracks.add(track);
        }
        return tracks;
    }

    private List<JSONObject> all() throws JSONException {
        List<JSONObject> tracks = new ArrayList<>();
        for (JSONObject user : list(data.getJSONArray("users"))) tracks.addAll(list(user.getJSONArray("tracks")));
        return tracks;
    }

    private static String name(JSONObject track) throws JSONException {
        return (track.getString("artist") + " - " + track.getString("title")).toLowerCase();
    }

    /** The friends' tracks and the chart's and new list's ones that are not (by name) in the user's music. */
    List<JSONObject> recommendations(long owner) throws JSONException {
        JSONObject user = user(owner);
        if (user == null) return null;
        Set<String> seen = new HashSet<>();
        for (JSONObject track : tracks(owner)) seen.add(name(track));
        List<JSONObject> candidates = new ArrayList<>();
        JSONArray friends = user.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) candidates.addAll(tracks(friends.getLong(i)));
        candidates.addAll(refs(data.getJSONArray("chart")));
        candidates.addAll(refs(data.getJSONArray("new")));
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject track : candidates) if (seen.add(name(track))) result.add(track);
        return result;
    }

    /** Tracks by the target's artist or of its genre, each name once, the target's name left out. */
    List<JSONObject> similar(JSONObject target) throws JSONException {
        Set<String> seen = new HashSet<>();
        seen.add(name(target));
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject track : all()) {
            if ((track.getString("artist").equalsIgnoreCase(target.getString("artist"))
                    || track.optString("genre").equals(target.optString("genre"))) && seen.add(name(track))) result.add(track);
        }
        return result;
    }

    /** Tracks whose artist or title holds the query (any case), each name once. */
    List<JSONObject> search(String query) throws JSONException {
        Set<String> seen = new HashSet<>();
        List<JSONObject> result = new ArrayList<>();
        String q = query.trim().toLowerCase();
        if (q.isEmpty()) return result;
        for (JSONObject track : all()) if (name(track).contains(q) && seen.add(name(track))) result.add(track);
        return result;
    }

    /** Puts a copy of the track on top of the user's music; the copy's id. */
    long add(long owner, JSONObject track) throws JSONException {
        JSONObject user = user(owner);
        JSONArray old = user.getJSONArray("tracks");
        long id = 1;
        for (JSONObject t : list(old)) id = Math.max(id, t.getLong("id") + 1);
        JSONArray tracks = new JSONArray().put(new JSONObject(track.toString()).put("id", id).put("owner_id", owner));
        for (int i = 0; i < old.length(); i++) tracks.put(old.get(i));
        user.put("tracks", tracks);
        return id;
    }

    /** Takes a track out of the user's music when the hash is the track's delete hash. */
    boolean delete(long owner, long id, String hash) throws JSONException {
        JSONObject user = user(owner);
        JSONArray tracks = user == null ? new JSONArray() : user.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (track.getLong("id") == id && hash(track, 3).equals(hash)) {
                tracks.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Part k of a track's hashes (VK's add, edit, action, delete, replace and URL hashes). */
    private static String hash(JSONObject track, int k) throws JSONException {
        return Integer.toHexString((track.getLong("owner_id") + "_" + track.getLong("id") + "/" + k).hashCode());
    }

    /** VK web's track tuple: id, owner, URL (not given), title, artist, duration, 6 other slots, extra, hashes, covers. */
    JSONArray tuple(JSONObject track) throws JSONException {
        StringBuilder hashes = new StringBuilder();
        for (int k = 0; k < 6; k++) hashes.append(k > 0 ? "/" : "").append(hash(track, k));
        String cover = track.has("cover") ? img(track.getString("cover")) : null;
        return new JSONArray().put(track.getLong("id")).put(track.getLong("owner_id")).put("")
                .put(escape(track.getString("title"))).put(escape(track.getString("artist"))).put(track.getInt("duration"))
                .put(0).put(0).put("").put(0).put(0).put("").put("[]").put(hashes.toString())
                .put(cover == null ? "" : cover + "," + cover);
    }

    JSONArray tuples(List<JSONObject> tracks) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject track : tracks) list.put(tuple(track));
        return list;
    }

    /** A track as VK's API gives it. */
    JSONObject object(JSONObject track) throws JSONException {
        return new JSONObject().put("id", track.getLong("id")).put("owner_id", track.getLong("owner_id"))
                .put("artist", track.getString("artist")).put("title", track.getString("title"))
                .put("duration", track.getInt("duration")).put("url", Servers.FILES + "audio/"
                        + track.getLong("owner_id") + "_" + track.getLong("id") + ".mp3");
    }

    static String img(String name) {
        return Servers.FILES + "img/" + name;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A login: {the redirect URL carrying the new access token, the cookies of the new session and login}. */
    String[] grant(long user) {
        String token = key(), session = key(), login = key();
        tokens.put(token, user);
        sessions.put(session, user);
        logins.put(login, user);
        return new String[]{Servers.VK + "blank.html#access_token=" + token + "&expires_in=86400&user_id=" + user,
                "remixsid=" + session + "; p=" + login};
    }

    /** A new session for a remembered login: its remixsid cookie value. */
    String renew(long user) {
        String session = key();
        sessions.put(session, user);
        return session;
    }

    private String key() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }
}
