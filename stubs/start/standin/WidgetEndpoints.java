/*
 * Part of the stand-in platform server (see StandInServer): the widget service pages, and the
 * connect pages shown in widget dialogs (logout, user_upgrade).
 *
 * server.state keys read:
 *   "sessions" - Map<String, ?> of the signed-in sessions, keyed by the value of the signed-in
 *                session cookie (written by ConnectEndpoints); logout forgets the session whose
 *                cookie the request carries.
 */
package standin;

import java.util.Map;

import org.json.JSONObject;

final class WidgetEndpoints {
    private WidgetEndpoints() {
    }

    /** The widget services the SDK opens (ProductChooserView, and pages by name). */
    private static final String[] SERVICES = {"arbitrarily", "commercial_transaction"};

    static void register(StandInServer server) {
        server.handle("/widget/", e -> servicePage(e));
        server.handle("/connect/logout", e -> logout(server, e));
        server.handle("/connect/user_upgrade", e -> userUpgrade(e));
    }

    /** Adds the widget service-to-URL map entries to the config's widget object. */
    static void putServices(StandInServer server, org.json.JSONObject widget) throws org.json.JSONException {
        for (String service : SERVICES) {
            widget.put(service, server.url("/widget/" + service));
        }
    }

    /**
     * A plain service page: it names the service and what it was asked, and its link sends the
     * page's answer, ralnevan.ui.invokeWidgetServiceCallback, as the page's script would.
     */
    private static void servicePage(StandInServer.Exchange e) throws Exception {
        String service = e.path().substring("/widget/".length());
        Map<String, String> params = e.params();
        JSONObject answer = new JSONObject().put("method", "ralnevan.ui.invokeWidgetServiceCallback")
                .put("params", new JSONObject().put("service", service));
        e.html("<html><body><h1>" + escape(service) + "</h1><p>" + escape(params.toString()) + "</p>"
                + "<a href=\"ralnevan-client-bridge:#" + escape(answer.toString()) + "\">OK</a></body></html>");
    }

    /**
     * Signs the user out (forgets the signed-in session the request's cookie names) and sends the
     * dialog to the client's logout callback, whose query the SDK reads: it always carries one.
     */
    private static void logout(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        Object sessions = server.state.get("sessions");
        String cookies = e.header("Cookie");
        if (sessions instanceof Map && cookies != null) {
            for (String part : cookies.split(";")) {
                String[] nv = part.trim().split("=", 2);
                if (nv.length == 2 && ((Map<?, ?>) sessions).remove(nv[1]) != null) {
                    e.raw.getResponseHeaders().add("Set-Cookie", nv[0] + "=; Path=/; Max-Age=0");
                }
            }
        }
        callback(e, params, "logout_response_callback?logged_out=1");
    }

    /** The user upgrades on this page and is sent back to the client's user_upgrade callback. */
    private static void userUpgrade(StandInServer.Exchange e) throws Exception {
        callback(e, e.params(), "user_upgrade_response_callback?upgraded=1");
    }

    /** Redirects to ralnevan-client://<client_id>/<path>, echoing the request's state. */
    private static void callback(StandInServer.Exchange e, Map<String, String> params, String path) throws Exception {
        String clientId = params.get("client_id");
        if (clientId == null) {
            e.send(400, "text/plain", "client_id is required");
            return;
        }
        String query = params.containsKey("state")
                ? (path.contains("?") ? "&" : "?") + "state=" + StandInServer.encode(params.get("state")) : "";
        e.redirect("ralnevan-client://" + clientId + "/" + path + query);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
