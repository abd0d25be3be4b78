/*
 * Part of the stand-in platform server (see StandInServer).
 */
package standin;

final class WidgetEndpoints {
    private WidgetEndpoints() {
    }

    static void register(StandInServer server) {
    }

    /** Adds the widget service-to-URL map entries to the config's widget object. */
    static void putServices(StandInServer server, org.json.JSONObject widget) throws org.json.JSONException {
    }
}
