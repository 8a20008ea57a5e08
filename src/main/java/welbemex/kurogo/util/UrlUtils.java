/*
 * Static URL helpers: calendar and downloadable-file detection by extension and MIME type,
 * query-string building, query stripping and host:port formatting.
 */
package welbemex.kurogo.util;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Various URL/URI utilities
 */
public class UrlUtils {

    public static final String TAG = "i";

    public static final Set<String> TEXT_MIME_TYPES = new HashSet<String>();
    static {
        TEXT_MIME_TYPES.add("application/ecmascript");
        TEXT_MIME_TYPES.add("application/javascript");
        TEXT_MIME_TYPES.add("application/json");
        TEXT_MIME_TYPES.add("text/css");
        TEXT_MIME_TYPES.add("text/ecmascript");
        TEXT_MIME_TYPES.add("text/html");
        TEXT_MIME_TYPES.add("text/javascript");
        TEXT_MIME_TYPES.add("text/plain");
    }

    public static boolean isCalendarUrl(String url) {
        if (url.endsWith(".ics")) {
            return true;
        } else if (url.contains(".")) {
            // Everything after the last dot, including any query, is looked up as the extension.
            String extension = url.substring(url.lastIndexOf(".") + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return "text/calendar".equalsIgnoreCase(mimeType);
        }
        return false;
    }

    /**
     * A key with several values repeats, so {a:[1,2]} gives "a=1&a=2"; keys and values are
     * percent-encoded.
     */
    public static String buildQueryString(Map<String, List<String>> params) {
        ArrayList<String> strings = new ArrayList<String>();
        for (String key : params.keySet()) {
            List<String> values = params.get(key);
            for (String value : values) {
                strings.add(Uri.encode(key) + "=" + Uri.encode(value));
            }
        }
        return TextUtils.join("&", strings);
    }

    public static String stripQuery(String url){
        if (url == null){
            return null;
        }

        int index = url.indexOf('?');
        if (index == -1) {
            return url;
        }

        return url.substring(0, index);
    }

    public static String hostWithPort(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        // getPort returns -1 when the URI has no explicit port.
        if (port != -1) host = host + ":" + port;
        return host;
    }

    public static boolean isDownloadableUrl(String url) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            return false;
        } else {
            String mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);
            // Downloadable means a known MIME type outside TEXT_MIME_TYPES, so "report.pdf" gives
            // true and "page.html" gives false.
            return !(TextUtils.isEmpty(mimetype) || TEXT_MIME_TYPES.contains(mimetype.toLowerCase()));
        }
    }
}
