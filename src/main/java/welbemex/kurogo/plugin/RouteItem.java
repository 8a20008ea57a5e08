/*
 * Wraps a url as a KgoUrl and extracts the first path segment of its original url, returning null
 * when the path has no segments.
 */
package welbemex.kurogo.plugin;

import android.net.Uri;

import java.util.List;

import welbemex.kurogo.url.KgoUrl;

public class RouteItem extends KgoUrl {
    public static final String TAG = "e";

    public RouteItem(String url) {
        super(url);
    }

    public final String getFirstPathSegment() {
        Uri uri = Uri.parse(getOriginalUrl());
        List<String> paths = uri.getPathSegments();
        if (paths.size() > 0) {
            return paths.get(0);
        } else {
            return null;
        }
    }
}
