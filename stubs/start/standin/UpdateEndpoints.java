/*
 * Part of the stand-in platform server (see StandInServer): connect's client_updates_api and
 * fire_install_api, the tracking page fire_install sends the browser to, the connect origin's
 * /debug/session/expire, and the store's app page (itemprop="softwareVersion").
 *
 * Registering these also points the SDK's store page address at this server (the system
 * property "shellappsdk.storeDetailsUrl" that RalnevanNotification reads).
 *
 * server.state keys read (settings the start and the tests put):
 *   "update.latest"    - String newest build version; an update is available when it differs from
 *                        the request's build_version (unset: no update)
 *   "update.required"  - Boolean the update is required
 *   "update.url"       - String the update URL, e.g. "about:blank" (unset: the store page of the
 *                        request's package)
 *   "update.interval"  - Number seconds between update appeals (unset: 0)
 *   "update.error"     - String the client-updates request is answered HTTP 400 with this error
 *   "store.version"    - String the version the store page shows (unset: "update.latest")
 *   "upgrade.appeal"   - Boolean the user is asked to upgrade
 *   "upgrade.interval" - Number seconds between upgrade appeals (unset: 0)
 *   "ad.launchBrowser" - Boolean fire_install asks the app to open the tracking page
 *   "sessions"         - Map<String, ?> of the signed-in sessions, keyed by the value of the
 *                        signed-in session cookie (written by ConnectEndpoints); the debug expiry
 *                        forgets the sessions whose cookies the request carries
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateEndpoints {
    private UpdateEndpoints() {
    }

    static void register(StandInServer server) {
        server.handle("/connect/client_updates", e -> clientUpdates(server, e));
        server.handle("/connect/fire_install", e -> fireInstall(server, e));
        server.handle("/ad/track", e -> track(e));
        server.handle("/debug/session/expire", e -> expireSession(server, e));
        server.handle("/store/apps/details", e -> storePage(server, e));
        System.setProperty("shellappsdk.storeDetailsUrl", server.url("/store/apps/details?id="));
    }

    /** What to tell the app that sent its event, package and build version. */
    private static void clientUpdates(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        String pkg = params.get("package");
        String build = params.get("build_version");
        if (pkg == null || build == null || params.get("event") == null) {
            e.json(400, error("invalid_request", "event, package and build_version are required"));
            return;
        }
        Object failure = server.state.get("update.error");
        if (failure != null) {
            e.json(400, error(failure.toString(), "client updates are not available"));
            return;
        }
        String latest = (String) server.state.get("update.latest");
        boolean available = latest != null && !latest.equals(build);
        boolean required = available && flag(server, "update.required");
        Object url = server.state.get("update.url");
        JSONObject client = new JSONObject()
                .put("updateAvailabled", available)
                .put("updateRequired", required)
                .put("updateMessage", available ? "バージョン" + latest + "が出ています（今は" + build + "）"
                        + (required ? "。更新しないと遊べません" : "") : "")
                .put("updateUrl", url != null ? url.toString() : server.url("/store/apps/details?id=" + StandInServer.encode(pkg)))
                .put("updateAppealInterval", number(server, "update.interval"))
                .put("latestBuildVersion", latest != null ? latest : build);
        boolean appeal = flag(server, "upgrade.appeal");
        JSONObject user = new JSONObject()
                .put("upgradeAppealRequired", appeal)
                .put("upgradeAppealInterval", number(server, "upgrade.interval"))
                .put("upgradeAppealMessage", appeal ? "アカウントを登録しませんか" : "")
                .put("isPurchasedCoin", false);
        e.json(200, new JSONObject().put("client", client).put("user", user));
    }

    /** The install from this visit (the tracking cookie) is recorded; the browser may be asked for. */
    private static void fireInstall(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        String visit = params.get("tracking_cookie_in_app_webview");
        if (params.get("client_id") == null || visit == null || visit.isEmpty()) {
            e.json(400, error("invalid_request", "client_id and tracking_cookie_in_app_webview are required"));
            return;
        }
        boolean launchBrowser = flag(server, "ad.launchBrowser");
        JSONObject answer = new JSONObject().put("isLaunchBrowser", launchBrowser);
        if (launchBrowser) {
            String idfa = params.get("idfa");
            answer.put("trackingUrl", server.url("/ad/track?visit=" + StandInServer.encode(visit)
                    + "&idfa=" + StandInServer.encode(idfa != null ? idfa : "")));
        }
        e.json(200, answer);
    }

    /** The tracking page the browser opens: it names the visit and the advertising id. */
    private static void track(StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        e.html("<html><body>tracked visit " + params.get("visit") + " idfa " + params.get("idfa") + "</body></html>");
    }

    /** Forgets the signed-in sessions the request's cookies name; answers the cookie names. */
    private static void expireSession(StandInServer server, StandInServer.Exchange e) throws Exception {
        Object sessions = server.state.get("sessions");
        String cookies = e.header("Cookie");
        List<String> names = new ArrayList<String>();
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                String[] nv = part.trim().split("=", 2);
                names.add(nv[0]);
                if (nv.length == 2 && sessions instanceof Map) {
                    ((Map<?, ?>) sessions).remove(nv[1]);
                }
            }
        }
        e.json(200, new JSONObject().put("expired", new JSONArray(names)));
    }

    /** The store's page of the asked app, with the version the store has. */
    private static void storePage(StandInServer server, StandInServer.Exchange e) throws Exception {
        String id = e.params().get("id");
        if (id == null) {
            e.send(404, "text/html", "<html><body>not found</body></html>");
            return;
        }
        Object version = server.state.get("store.version");
        if (version == null) {
            version = server.state.get("update.latest");
        }
        e.html("<html><body><h1 itemprop=\"name\">" + id + "</h1>"
                + "<div itemprop=\"softwareVersion\"> " + (version != null ? version : "") + " </div></body></html>");
    }

    private static boolean flag(StandInServer server, String key) {
        return Boolean.TRUE.equals(server.state.get(key));
    }

    private static long number(StandInServer server, String key) {
        Object value = server.state.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static JSONObject error(String error, String description) throws Exception {
        return new JSONObject().put("error", error).put("error_description", description);
    }
}
