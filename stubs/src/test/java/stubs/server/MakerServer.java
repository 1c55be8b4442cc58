package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stands in for the app maker's server: the app config (/json, FrogoApi.getJson), the image ad (/ads,
 * getAliexpressData), the chart and new songs (/chart, /new), lyrics by artist and title (/lyrics, LyricsApi), and
 * under /pay/ the licence server (PayApi), which refuses: /pay/check (checkIsAmk) always answers status 0, and
 * /pay/pay_request and /pay/paid_request (sendPayRequest, sendPaidRequest) get no answer (the connection is closed).
 */
final class MakerServer implements Servers.Handler {

    @Override
    public void handle(HttpExchange ex, Map<String, String> p) throws Exception {
        Catalogue c = Servers.catalogue;
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/json":
                Servers.json(ex, 200, c.data.getJSONObject("config"));
                break;
            case "/ads": {
                JSONObject ad = c.data.getJSONObject("ad");
                Servers.json(ex, 200, new JSONObject().put("singleUrl", new JSONObject().put("status", ad.getBoolean("status"))
                        .put("ads_url", Servers.FILES + ad.getString("link")).put("ads_img", Catalogue.img(ad.getString("image")))));
                break;
            }
            case "/chart":
            case "/new":
                Servers.json(ex, 200, new JSONObject().put("list",
                        c.tuples(c.refs(c.data.getJSONArray(path.equals("/chart") ? "chart" : "new")))));
                break;
            case "/lyrics": {
                for (JSONObject song : Catalogue.list(c.data.getJSONArray("lyrics"))) {
                    if (song.getString("artist").equalsIgnoreCase(p.getOrDefault("artist", "").trim())
                            && song.getString("title").equalsIgnoreCase(p.getOrDefault("title", "").trim())) {
                        Servers.json(ex, 200, new JSONObject().put("lyrics", song.getString("lyrics")));
                        return;
                    }
                }
                Servers.json(ex, 404, new JSONObject().put("error", "No lyrics for this song"));
                break;
            }
            case "/pay/check":
                Servers.json(ex, 200, new JSONObject().put("status", 0));
                break;
            case "/pay/pay_request":
            case "/pay/paid_request":
                throw new IOException("refused");
            default:
                Servers.reply(ex, 404, "application/json", "{\"error\":\"Not found\"}");
        }
    }
}
