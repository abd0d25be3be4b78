package com.ralnevan.android.shellappsdk.api;

import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message payload for remote notification messages.
 */
public class RemoteNotificationPayload {

    /** Style setting for notifications with normal small icons. */
    public static final String STYLE_NORMAL = "normal";
    /** Style setting for notifications with large icons. */
    public static final String STYLE_LARGEICON = "largeIcon";

    private String message = "";
    private String collapseKey = "";
    private String style = "";
    private String sound = "";
    private String iconUrl = "";
    private Map<String, String> extras = new Hashtable<String, String>();

    /* Default constructor */
    public RemoteNotificationPayload() {};

    /**
     * Constructor to be used when the bundle is available
     *
     * @param b
     */
    public RemoteNotificationPayload(Bundle b) {
        load(b);
    }

    /**
     * Creates a payload with the given message.
     *
     * @param message
     */
    public RemoteNotificationPayload(String message) {
        this.message = message;
    }

    /**
     * loads the payload object with the bundle data.
     *
     * @param b
     */
    public void load(Bundle b) {
        this.message = getBundleString(b, "message", "");
        this.style = getBundleString(b, "style", STYLE_NORMAL);
        this.sound = getBundleString(b, "sound", "");
        this.collapseKey = getBundleString(b, "collapseKey", "");
        this.iconUrl = getBundleString(b, "iconUrl", "");

        // extras
        String extrasString = getBundleString(b, "extras", "{}");
        // The map is filled first and swapped in at the end. A parse failure keeps the keys read
        // before the error, and never the old extras.
        Map<String, String> extras = new HashMap<String, String>();
        try {
            JSONObject extrasJson = new JSONObject(extrasString);
            Iterator i = extrasJson.keys();
            while (i.hasNext()) {
                String name = (String) i.next();
                // getString turns non-string values such as numbers or nested objects into their
                // text form.
                String value = extrasJson.getString(name);
                extras.put(name, value);
            }

        } catch (JSONException e) {
            Logger.warn("RemoteNotificationPayload",
                    "Failed to decode extras: " + extrasString);
        }
        this.extras = extras;
    }

    /**
     * Retrieve the string from the bundle if it exists, else returns the
     * default value
     *
     * @param b
     * @param key
     * @param defaultValue
     * @return
     */
    private static String getBundleString(Bundle b, String key,
            String defaultValue) {
        // Only a String value counts. A key that holds another type falls back to the default. The
        // Bundle must not be null.
        if (b.getString(key) != null) {
            return b.getString(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return the collapseKey
     */
    public String getCollapseKey() {
        return collapseKey;
    }

    /**
     * @return the style
     */
    public String getStyle() {
        return style;
    }

    /**
     * @return the sound
     */
    public String getSound() {
        return sound;
    }

    /**
     * @param sound the sound to set
     */
    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * @return the iconUrl
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return the extras
     */
    public Map<String, String> getExtras() {
        // This returns the live map and not a copy, so changes by the caller affect this payload.
        return extras;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @param collapseKey the collapseKey to set
     */
    public void setCollapseKey(String collapseKey) {
        this.collapseKey = collapseKey;
    }

    /**
     * @param style the style to set
     */
    public void setStyle(String style) {
        this.style = style;
    }

    /**
     * @param iconUrl the iconUrl to set
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * @param extras the extras to set
     */
    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        // Format dict with curly brackets
        StringBuffer extrasString = new StringBuffer();
        extrasString.append("{");
        // A HashMap has no fixed order, so the order of the extras in this output can change from
        // run to run.
        Iterator i = extras.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            String value = extras.get(name);

            // key:value
            extrasString.append(name + ":" + value);
            if (i.hasNext()) {
                extrasString.append(",");
            }
        }
        extrasString.append("}");

        return "RemoteNotificationPayload message[" + message + "]"
                + " collapseKey[" + collapseKey + "]" + " style[" + style + "]"
                + " iconUrl[" + iconUrl + "]"
                + " extras[" + extrasString.toString() + "]"
                + " sound[" + sound + "]";
    }

}
