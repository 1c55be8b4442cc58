package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for VK: the login page (oauth.vk.com/authorize, which redirects to blank.html#access_token=..), the
 * session refresh of login.vk.com (/slogin), the web audio endpoint /al_audio.php, the mobile site's playlists page
 * /m/audio_playlists<user> and the API methods /method/<name> the VK SDK stand-in posts to. The web pages want the
 * session cookie remixsid; without a live one they answer with the login page.
 */
final class VkServer implements Servers.Handler {
    private static final Pattern PLAYLISTS = Pattern.compile("/m/audio_playlists(-?\\d+)");

    @Override
    public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
        Catalogue c = Servers.catalogue;
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/method/")) {
            // Any access_token that is missing or not in the catalogue gets error 5 with the
            // message "invalid access_token"; the VK API gives a different message when no token
            // is passed at all.
            Long user = c.tokens.get(p.get("access_token"));
            Object response = user == null ? null : method(c, path.substring(8), user, p);
            Servers.json(ex, 200, response == null
                    ? error(user == null ? 5 : 3, user == null ? "User authorization failed: invalid access_token" : "Unknown method passed")
                    : response instanceof JSONObject && ((JSONObject) response).has("error") ? response
                    : new JSONObject().put("response", response));
        } else if (path.equals("/authorize")) {
            JSONObject user = null;
            for (JSONObject u : Catalogue.list(c.data.getJSONArray("users"))) {
                if (u.has("login") && u.getString("login").equals(p.get("email")) && u.getString("password").equals(p.get("pass"))) user = u;
            }
            Long remembered = c.logins.get(Servers.cookie(ex, "p"));
            if (p.containsKey("cancel")) {
                Servers.reply(ex, 302, "text/html", "", "Location",
                        Servers.VK + "blank.html#error=access_denied&error_reason=user_denied&error_description=User%20denied%20your%20request");
            } else if (user != null || remembered != null && !"POST".equals(ex.getRequestMethod())) {
                String[] grant = c.grant(user != null ? user.getLong("id") : remembered);
                String[] cookies = grant[1].split("; ");
                Servers.reply(ex, 302, "text/html", "", "Location", grant[0],
                        "Set-Cookie", cookies[0] + "; Path=/", "Set-Cookie", cookies[1] + "; Path=/; Max-Age=31536000");
            } else {
                loginPage(ex, p.containsKey("email") ? "Wrong login or password." : "");
            }
        } else if (path.equals("/slogin")) {
            Long user = c.logins.get(Servers.cookie(ex, "p"));
            if (user == null) {
                Servers.reply(ex, 302, "text/html", "", "Location", Servers.VK + "authorize");
            } else {
                Servers.reply(ex, 302, "text/html", "", "Location", Servers.VK + "feed?setdomain=1",
                        "Set-Cookie", "remixsid=" + c.renew(user) + "; Path=/");
            }
        } else if (path.equals("/blank.html") || path.equals("/feed")) {
            Servers.reply(ex, 200, "text/html", "<!DOCTYPE html><html><body></body></html>");
        } else if (c.webStatus == 0) {
            throw new IOException("no answer");
        } else if (c.webStatus != 200) {
            Servers.reply(ex, c.webStatus, "text/html", "<!DOCTYPE html><html><body>Server error</body></html>");
        } else if (c.sessions.get(Servers.cookie(ex, "remixsid")) == null) {
            loginPage(ex, "");
        } else if (path.equals("/al_audio.php")) {
            Servers.reply(ex, 200, "text/html", "<!--" + alAudio(c, c.sessions.get(Servers.cookie(ex, "remixsid")), p));
        } else if (PLAYLISTS.matcher(path).matches()) {
            Matcher m = PLAYLISTS.matcher(path);
            m.matches();
            Servers.reply(ex, 200, "text/html", playlistsPage(c, Long.parseLong(m.group(1))));
        } else {
            Servers.reply(ex, 404, "text/html", "<!DOCTYPE html><html><body>Page not found</body></html>");
        }
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
    }

    private static void loginPage(HttpExchange ex, String message) throws IOException {
        Servers.reply(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Log in | VK</title></head>"
                + "<body><form method=\"post\" action=\"/authorize\"><p class=\"error\">" + message + "</p>"
                + "<input name=\"email\" placeholder=\"Phone or email\"><input name=\"pass\" type=\"password\" placeholder=\"Password\">"
                + "<button type=\"submit\">Log in</button></form><a href=\"/authorize?cancel=1\">Cancel</a></body></html>");
    }

    /** The API method's "response" value, an {"error":..} object, or null for an unknown method. */
    private static Object method(Catalogue c, String name, long me, Map<String, String> p) throws Exception {
        switch (name) {
            case "users.get": {
                JSONArray users = new JSONArray();
                // The VK API's users.get also accepts screen names in user_ids, but this stub
                // parses every entry as a number, so a screen name throws NumberFormatException
                // and the connection closes without an answer.
                for (String id : p.getOrDefault("user_ids", String.valueOf(me)).split(",")) {
                    JSONObject user = c.user(Long.parseLong(id.trim()));
                    if (user != null) users.put(person(user, p));
                }
                return users;
            }
            case "friends.get": {
                List<JSONObject> friends = new ArrayList<>();
                JSONArray ids = c.user(Long.parseLong(p.getOrDefault("user_id", String.valueOf(me)))).optJSONArray("friends");
                for (int i = 0; ids != null && i < ids.length(); i++) friends.add(c.user(ids.getLong(i)));
                if ("name".equals(p.get("order"))) {
                    friends.sort((a, b) -> (a.optString("first_name") + " " + a.optString("last_name"))
                            .compareToIgnoreCase(b.optString("first_name") + " " + b.optString("last_name")));
                }
                JSONArray items = new JSONArray();
                for (JSONObject friend : friends) items.put(person(friend, p));
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            case "audio.add": {
                JSONObject track = c.track(p.get("owner_id") + "_" + p.get("audio_id"));
                return track == null ? error(15, "Access denied") : c.add(me, track);
            }
            case "audio.getById": {
                JSONArray items = new JSONArray();
                for (String ref : p.getOrDefault("audios", "").split(",")) {
                    JSONObject track = c.track(ref.trim());
                    if (track != null) items.put(c.object(track));
                }
                return items;
            }
            case "audio.getRecommendations": {
                JSONObject target = p.containsKey("target_audio") ? c.track(p.get("target_audio")) : null;
                List<JSONObject> tracks = target != null ? c.similar(target)
                        : p.containsKey("target_audio") ? new ArrayList<>() : c.recommendations(me);
                if ("1".equals(p.get("shuffle"))) Collections.shuffle(tracks);
                JSONArray items = new JSONArray();
                for (JSONObject track : tracks) items.put(c.object(track));
                return new JSONObject().put("count", items.length()).put("items", items);
            }
            default:
                return null;
        }
    }

    /** A user as users.get and friends.get give one: id, names and the fields asked for. */
    private static JSONObject person(JSONObject user, Map<String, String> p) throws Exception {
        JSONObject person = new JSONObject().put("id", user.getLong("id"))
                .put("first_name", user.getString("first_name")).put("last_name", user.getString("last_name"));
        if (p.getOrDefault("fields", "").contains("photo_200")) person.put("photo_200", Catalogue.img(user.getString("photo")));
        return person;
    }

    /** The JSON after al_audio.php's "<!--": {"payload":[status, [...]]}. */
    private static String alAudio(Catalogue c, long me, Map<String, String> p) throws Exception {
        String act = p.getOrDefault("act", "");
        JSONArray data = new JSONArray();
        int status = 0;
        if (act.equals("load_section")) {
            long owner = Long.parseLong(p.getOrDefault("owner_id", String.valueOf(me)));
            List<JSONObject> tracks = null;
            if ("recoms".equals(p.get("type"))) {
                tracks = c.recommendations(owner);
            } else if ("-1".equals(p.get("playlist_id"))) {
                tracks = c.tracks(owner);
            } else if (c.user(owner) != null) {
                for (JSONObject playlist : Catalogue.list(c.user(owner).optJSONArray("playlists"))) {
                    if (String.valueOf(playlist.getLong("id")).equals(p.get("playlist_id"))
                            && (owner == me || playlist.getString("access_hash").equals(p.get("access_hash")))) {
                        tracks = c.refs(playlist.getJSONArray("tracks"));
                    }
                }
            }
            // No such list, or no access to it: VK's "false" in place of the section.
            data.put(tracks == null ? (Object) false : new JSONObject().put("type", "playlist").put("ownerId", owner)
                    .put("id", p.getOrDefault("playlist_id", "0")).put("list", c.tuples(tracks)));
        } else if (act.equals("section") && "search".equals(p.get("section"))) {
            data.put("").put(new JSONObject().put("playlist", new JSONObject().put("list", c.tuples(c.search(p.getOrDefault("q", ""))))));
        } else if (act.equals("delete_audio")) {
            boolean deleted = String.valueOf(me).equals(p.get("oid"))
                    && c.delete(me, Long.parseLong(p.getOrDefault("aid", "0")), p.get("hash"));
            if (!deleted) {
                status = 8;
                data.put("Access denied");
            }
        } else {
            status = 8;
            data.put("Unknown act");
        }
        return new JSONObject().put("payload", new JSONArray().put(status).put(data)).toString();
    }

    /** The mobile site's playlists page: one card per playlist of the user and per playlist the user follows. */
    private static String playlistsPage(Catalogue c, long owner) throws Exception {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Playlists</title></head><body>");
        JSONObject user = c.user(owner);
        List<JSONObject[]> cards = new ArrayList<>();
        if (user != null) {
            for (JSONObject playlist : Catalogue.list(user.optJSONArray("playlists"))) cards.add(new JSONObject[]{user, playlist});
            JSONArray followed = user.optJSONArray("followed");
            for (int i = 0; followed != null && i < followed.length(); i++) {
                String[] ref = followed.getString(i).split("_");
                JSONObject author = c.user(Long.parseLong(ref[0]));
                for (JSONObject playlist : Catalogue.list(author == null ? null : author.optJSONArray("playlists"))) {
                    if (String.valueOf(playlist.getLong("id")).equals(ref[1])) cards.add(new JSONObject[]{author, playlist});
                }
            }
        }
        for (JSONObject[] card : cards) {
            JSONObject playlist = card[1];
            html.append("<div class=\"audioPlaylistsPage__item\"><a class=\"audioPlaylistsPage__cell_link\" href=\"/audio_playlist")
                    .append(card[0].getLong("id")).append('_').append(playlist.getLong("id"))
                    .append("&amp;from=audio_playlists").append(owner).append("&amp;access_hash=").append(playlist.getString("access_hash"))
                    .append("\"><span class=\"audioPlaylistsPage__cover\" style=\"background-image:url('")
                    .append(Catalogue.img(playlist.getString("cover"))).append("')\"></span><span class=\"audioPlaylistsPage__title\">")
                    .append(Catalogue.escape(playlist.getString("title"))).append("</span><span class=\"audioPlaylistsPage__author\">")
                    .append(Catalogue.escape((card[0].getString("first_name") + " " + card[0].getString("last_name")).trim()))
                    .append("</span></a></div>");
        }
        return html.append("</body></html>").toString();
    }
}
