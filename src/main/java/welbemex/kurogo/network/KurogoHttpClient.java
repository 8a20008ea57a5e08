/*
 * Holds the shared static OkHttp client and a Picasso downloader that routes image loads through
 * it, stamping each request with the site's base URL, the fallback URL, the app's user agent and
 * fixed navigation-version and Accept headers.
 */
package welbemex.kurogo.network;

import java.io.IOException;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class KurogoHttpClient {
    public static final String TAG = KurogoHttpClient.class.getSimpleName();

    public final class HeaderInterceptor implements com.squareup.picasso.Downloader {
        public HeaderInterceptor() {
        }

        @Override
        public final Response load(Request request) throws IOException {
            Request.Builder builder = request.newBuilder();
            if (KurogoSite.getBaseUrl() != null) {
                builder.header("X-Kurogo-BaseURL", KurogoSite.getBaseUrl());
            }

            if (KurogoSite.getFallbackUrl() != null) {
                builder.header("X-Kurogo-Device", KurogoSite.getFallbackUrl());
            }
            // Request.Builder.header replaces rather than appends, so setting these two headers
            // again still leaves a single value for each.
            if (KurogoSite.getBaseUrl() != null) {
                builder.header("X-Kurogo-BaseURL", KurogoSite.getBaseUrl());
                if (KurogoSite.getFallbackUrl() != null) {
                    builder.header("X-Kurogo-Device", KurogoSite.getFallbackUrl());
                }
            }

            builder.header("User-Agent", AppSettings.getUserAgent()).header("X-Kurogo-Navigation-Version", "3").header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // Executes synchronously on the caller's thread with the static client, which must be
            // assigned before any load runs.
            return client.newCall(builder.build()).execute();
        }

        @Override
        public void shutdown() {
        }
    }

    public static OkHttpClient client;
}
