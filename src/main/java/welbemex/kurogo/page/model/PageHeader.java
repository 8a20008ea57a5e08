/*
 * Captures Kurogo page headers from an HTTP response into a parcelable value and uses them to
 * update site-wide state. fromHeaders reads the first value of each header into a fresh instance.
 * applyHeaders builds one and copies every non-empty value that differs from the stored one into
 * KurogoSite or AppSettings. storeForUrl builds one from an OkHttp response and keeps it in a
 * static map keyed by the target's external URL, which findByUrl reads back. The Parcel
 * constructor and writeToParcel handle the same thirteen fields in the same order.
 */
package welbemex.kurogo.page.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.url.KgoUrl;

public class PageHeader implements Parcelable {

    public static final String TAG = "i";
    /**
     * Shared by findByUrl and storeForUrl for the life of the process. A later store for the same
     * external URL replaces the earlier entry.
     */
    private static final HashMap<String, PageHeader> cache = new HashMap<>();
    public static final Creator<PageHeader> CREATOR = new Creator<PageHeader>() {
        @Override
        public PageHeader createFromParcel(Parcel in) {
            return new PageHeader(in);
        }

        @Override
        public PageHeader[] newArray(int size) {
            return new PageHeader[size];
        }
    };

    public volatile String pageTitle;
    private volatile String device;
    private volatile String version;
    public volatile String module;
    public volatile String command;
    public volatile String navigationGroup;
    private volatile String stateHash;
    private volatile String navigationMenuApiHash;
    private volatile String userMenuApiHash;
    private volatile String siteConfigApiHash;
    private volatile String unreadMessageCount;
    public volatile boolean pullToRefresh; //下拉
    public volatile boolean refreshOnReturn; //刷新

    /**
     * Returns null only for a null map. Lookups use the exact header name as the map key, and a
     * header with several values contributes only its first.
     */
    public static PageHeader fromHeaders(Map<String, List<String>> headers) {
        if (headers != null) {
            PageHeader instance = new PageHeader();
            // The title is URI-decoded, so "My%20Page" becomes "My Page". When the header is
            // absent, the title stays null and nothing is decoded.
            instance.pageTitle = headers.containsKey("X-Kurogo-Page-Title") ?
                    Uri.decode(getHeaderValue(headers, "X-Kurogo-Page-Title")) : null;
            instance.device = getHeaderValue(headers, "X-Kurogo-Device");
            instance.version = getHeaderValue(headers, "X-Kurogo-Version");
            instance.module = getHeaderValue(headers, "X-Kurogo-Page-Module");
            instance.command = getHeaderValue(headers, "X-Kurogo-Page-Command");
            instance.navigationGroup =
                    getHeaderValue(headers, "X-Kurogo-Page-NavigationGroup");
            instance.stateHash = getHeaderValue(headers, "X-Kurogo-Page-StateHash");
            instance.navigationMenuApiHash =
                    getHeaderValue(headers, "X-Kurogo-Page-NavigationMenuAPIHash");
            instance.userMenuApiHash =
                    getHeaderValue(headers, "X-Kurogo-Page-UserMenuAPIHash");
            instance.siteConfigApiHash =
                    getHeaderValue(headers, "X-Kurogo-Page-SiteConfigAPIHash");
            instance.unreadMessageCount =
                    getHeaderValue(headers, "X-Kurogo-Page-UnreadMessageCount");
            instance.pullToRefresh = headers.containsKey("X-Kurogo-Page-PullToRefresh")
                    && getHeaderBoolean(headers, "X-Kurogo-Page-PullToRefresh");
            instance.refreshOnReturn = headers.containsKey("X-Kurogo-Page-RefreshOnReturn")
                    && getHeaderBoolean(headers, "X-Kurogo-Page-RefreshOnReturn");
            return instance;
        }
        return null;
    }

    /**
     * A value is applied only when it is non-empty and differs from the current one, so repeating
     * the same headers makes no writes. A null map does nothing.
     */
    public static void applyHeaders(Map<String, List<String>> headers) {
        PageHeader pageHeader = PageHeader.fromHeaders(headers);
        if (pageHeader != null) {
            if (!TextUtils.isEmpty(pageHeader.stateHash)
                    && !pageHeader.stateHash.equals(KurogoSite.getStateHash())) {
                KurogoSite.setStateHash(pageHeader.stateHash);
            }
            if (!TextUtils.isEmpty(pageHeader.navigationMenuApiHash)
                    && !pageHeader.navigationMenuApiHash.equals(
                    KurogoSite.getNavigationMenuHash())) {
                KurogoSite.setNavigationMenuHash(pageHeader.navigationMenuApiHash);
            }
            if (!TextUtils.isEmpty(pageHeader.userMenuApiHash) && !pageHeader.userMenuApiHash
                    .equals(KurogoSite.getUserMenuHash())) {
                KurogoSite.setUserMenuHash(pageHeader.userMenuApiHash);
            }
            if (!TextUtils.isEmpty(pageHeader.siteConfigApiHash) && !pageHeader
                    .siteConfigApiHash.equals(KurogoSite.getSiteConfigHash())) {
                KurogoSite.setSiteConfigHash(pageHeader.siteConfigApiHash);
            }
            // Parse failures are caught and logged, so a bad count does not block the version and
            // device updates below. For example, "5" against a stored 3 saves "5", "-1" is
            // ignored, and "five" is logged.
            try {
                if (!TextUtils.isEmpty(pageHeader.unreadMessageCount)) {
                    int unreadCount = Integer.parseInt(pageHeader.unreadMessageCount);
                    if (unreadCount >= 0 && unreadCount != KurogoSite.getUnreadMessageCount()) {
                        // The raw header string is stored, not the parsed int: "05" is saved as
                        // "05" even though it compares as 5.
                        KurogoSite.setUnreadMessageCount(pageHeader.unreadMessageCount);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error parsing Unread Message Count from page header: "
                        + pageHeader.unreadMessageCount);
            }
            if (!TextUtils.isEmpty(pageHeader.version)
                    && !pageHeader.version.equals(AppSettings.getKurogoVersion())) {
                AppSettings.setKurogoVersion(pageHeader.version);
            }
            // The device header value is what gets stored as the fallback URL.
            if (!TextUtils.isEmpty(pageHeader.device) &&
                    !pageHeader.device.equals(KurogoSite.getFallbackUrl())) {
                KurogoSite.setFallbackUrl(pageHeader.device);
            }
        }
    }

    /**
     * Returns null when the string yields no KgoUrl or nothing was stored for its external URL.
     * Two input strings with the same external form share one entry.
     */
    public static PageHeader findByUrl(String url) {
        KgoUrl kgoUrl = KgoUrl.create(url);
        if (kgoUrl != null && cache.containsKey(kgoUrl.getExternalUrl())) {
            return cache.get(kgoUrl.getExternalUrl());
        }
        return null;
    }

    //根据传入的URL缓存页头
    public static void storeForUrl(Response response, String toUrl) {
        // response.headers().toMultimap() is passed to fromHeaders as the header map.
        PageHeader pageHeader = PageHeader.fromHeaders(response.headers().toMultimap());
        if (pageHeader != null) {
            // A target URL that KgoUrl.create rejects leaves the cache unchanged.
            KgoUrl toKgoUrl = KgoUrl.create(toUrl);
            if (toKgoUrl != null) {
                cache.put(toKgoUrl.getExternalUrl(), pageHeader);
                Log.d(TAG, "Set options in cache for URL: "
                        + toKgoUrl.getExternalUrl());
            }
        }
    }

    /**
     * Returns the first value, or null when the header is absent or its value list is empty.
     */
    private static String getHeaderValue(Map<String, List<String>> headers, String headerName) {
        List<String> headerValues = headers.get(headerName);
        if (headerValues != null && headerValues.size() > 0) {
            return headerValues.get(0);
        }
        return null;
    }

    private static boolean getHeaderBoolean(Map<String, List<String>> headers, String headerName) {
        List<String> headerValues = headers.get(headerName);
        if (headerValues != null && headerValues.size() > 0) {
            String headerValue = headerValues.get(0);
            // Matching is case-sensitive: "1" and "true" give true, while "TRUE", "yes" or "0"
            // give false.
            return headerValue.equals("1") || headerValue.equals("true");
        }
        return false;
    }

    /**
     * Private, so instances come only from fromHeaders or the Parcel creator.
     */
    private PageHeader() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private PageHeader(Parcel in) {
        this.pageTitle = in.readString();
        this.device = in.readString();
        this.version = in.readString();
        this.module = in.readString();
        this.command = in.readString();
        this.navigationGroup = in.readString();
        this.stateHash = in.readString();
        this.navigationMenuApiHash = in.readString();
        this.userMenuApiHash = in.readString();
        this.siteConfigApiHash = in.readString();
        this.unreadMessageCount = in.readString();
        // Each boolean travels as one byte: 1 for true, 0 for false.
        this.pullToRefresh = in.readByte() != 0;
        this.refreshOnReturn = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pageTitle);
        dest.writeString(this.device);
        dest.writeString(this.version);
        dest.writeString(this.module);
        dest.writeString(this.command);
        dest.writeString(this.navigationGroup);
        dest.writeString(this.stateHash);
        dest.writeString(this.navigationMenuApiHash);
        dest.writeString(this.userMenuApiHash);
        dest.writeString(this.siteConfigApiHash);
        dest.writeString(this.unreadMessageCount);
        dest.writeByte(this.pullToRefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.refreshOnReturn ? (byte) 1 : (byte) 0);
    }
}
