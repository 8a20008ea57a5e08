package welbemex.kurogo.network;

import java.io.IOException;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;

import okhttp3.aa;
import okhttp3.ac;
import okhttp3.x;
import okhttp3.z;

public class KurogoHttpClient {
    public static final String TAG = KurogoHttpClient.class.getSimpleName();

    /**
     * Adds the Kurogo site headers, user agent and accept types to every request it intercepts,
     * then runs the rebuilt request on the shared client.
     */
    public final class HeaderInterceptor implements com.squareup.picasso.j {
        private HeaderInterceptor() {
        }

        @Override
        public final ac a(aa request) throws IOException {
            aa.a_2 builder = request.a();
            if (KurogoSite.getBaseUrl() != null) {
                builder.a("X-Kurogo-BaseURL", KurogoSite.getBaseUrl());
            }

            if (KurogoSite.getFallbackUrl() != null) {
                builder.a("X-Kurogo-Device", KurogoSite.getFallbackUrl());
            }
            // Repeats the headers above, and the device header is added here only when a base URL
            // is also set.
            if (KurogoSite.getBaseUrl() != null) {
                builder.a("X-Kurogo-BaseURL", KurogoSite.getBaseUrl());
                if (KurogoSite.getFallbackUrl() != null) {
                    builder.a("X-Kurogo-Device", KurogoSite.getFallbackUrl());
                }
            }

            builder.a("User-Agent", AppSettings.getUserAgent()).a("X-Kurogo-Navigation-Version", "3").a("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // Uses the static client, so it must be assigned before any request goes through this
            // interceptor.
            return z.a(client, builder.a(), false).b();
        }
    }

    public static x client;
}
