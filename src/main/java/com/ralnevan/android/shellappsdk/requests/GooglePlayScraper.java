/*
 * Fetches a page with a bare GET, using no client helper and no session setup. It then takes the
 * text of the first element marked itemprop="softwareVersion" and passes it to
 * ScrapeCallback.onResult; transport and HTTP failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requests;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;

public class GooglePlayScraper {
    /**
     * The context argument is not kept or used.
     */
    public GooglePlayScraper(RalnevanContext context) {
    }

    public void scrape(String url, final ScrapeCallback callback) {
        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(null); // no client helper for this request
        helper.setUrl(url);

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        Logger.verbose("GooglePlayScraper", "requesting: " + url);

        helper.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // A page without the property still reaches onResult, with a null version.
                String softwareVersion = extractItemProp(content, "softwareVersion");
                ScrapeResult result = new ScrapeResult(softwareVersion);
                callback.onResult(result);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Logger.verbose("GooglePlayScraper", "received error: " + error + ", content=" + content);

                callback.onFailure(error);
            }
        });
    }

    private String extractItemProp(String content, String key) {
        String result = null;

        // Matches the attribute in double quotes, then the text up to the next tag: for <div
        // itemprop="softwareVersion"> 2.4.1 </div> group 1 is " 2.4.1 ", which is trimmed to
        // "2.4.1"; Pattern.quote keeps the key literal.
        Pattern pattern = Pattern.compile("itemprop=\"" + Pattern.quote(key) + "\"[^>]*>([^<]*)<");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            String text = matcher.group(1);
            if (text != null)
                result = text.trim();
        }

        return result;
    }

    public interface ScrapeCallback {
        void onResult(ScrapeResult result);
        void onFailure(Throwable throwable);
    }

    /**
     * Holds the scraped version string, or null when the page lacked it.
     */
    public static class ScrapeResult {
        private String softwareVersion;

        private ScrapeResult(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }
    }
}
