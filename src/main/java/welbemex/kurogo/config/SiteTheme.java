/*
 * Holds the app's theme colors and sizes, starting from resource defaults and overridden field by
 * field from a site's JSON configuration. applyStyles reads each known key, turning hex color
 * strings into ARGB ints and CSS-like dimensions into ints. Missing, null or empty values, and
 * invalid colors, keep the current value. A static list of weakly held ThemeListener objects,
 * shared by all instances, is told of changes through notifyListeners, which runs the callbacks on
 * the main thread.
 */
package welbemex.kurogo.config;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public class SiteTheme {

    public static final String TAG = "c";

    /**
     * Weak references let listeners be garbage-collected without unregistering; cleared entries
     * are skipped when notifying but remain in the list.
     */
    private static final ArrayList<WeakReference<ThemeListener>> listeners =
            new ArrayList<WeakReference<ThemeListener>>();
    /**
     * Bound to the main looper, so notifyListeners can be called from any thread while callbacks
     * still run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public int navbarBackgroundColor;
    public int navbarTextColor;
    /**
     * Not set in the constructor, so it stays 0 unless navbar_text_size is applied.
     */
    public int navbarTextSize;
    public int navmenuBackgroundColor;
    public int navmenuBorderColor;
    /**
     * Not set in the constructor, so it stays 0, which is fully transparent black, until
     * navmenu_footer_text_color is applied.
     */
    public int navmenuFooterTextColor;
    public int navmenuLinkColor;
    public int navmenuLinkSelectedColor;
    public int navmenuListBackgroundColor;
    public int navmenuTextColor;
    public int navmenuSecondaryTextColor;
    public int fullscreenLoaderBackgroundColor;
    public int fullscreenLoaderForegroundColor;
    public int bodyBackgroundColor;
    /**
     * Null until navbar_icon_style is present in the JSON.
     */
    public String  navbarIconStyle;
    public int baseFontSize;
    public int standardPadding;

    /**
     * Reads default colors from app resources, so KurogoApplication must already exist when a
     * theme is built.
     */
    public SiteTheme() {
        KurogoApplication app = KurogoApplication.getInstance();
        Resources resources = app.getResources();

        navbarBackgroundColor = resources.getColor(R.color.defaultNavbarBackgroundColor);
        navbarTextColor = resources.getColor(R.color.barText);
        navmenuBackgroundColor = resources.getColor(R.color.defaultNavmenuBackgroundColor);
        navmenuBorderColor = resources.getColor(R.color.defaultNavmenuBorderColor);
        navmenuLinkColor = resources.getColor(R.color.defaultNavmenuLinkColor);
        navmenuLinkSelectedColor = resources.getColor(R.color.defaultNavmenuLinkSelectedColor);
        navmenuListBackgroundColor = resources.getColor(R.color.defaultNavmenuBackgroundColor);
        navmenuTextColor = resources.getColor(R.color.defaultNavmenuTextColor);
        navmenuSecondaryTextColor = resources.getColor(R.color.defaultNavmenuSecondaryTextColor);
        fullscreenLoaderBackgroundColor = resources.getColor(R.color.defaultFullScreenLoaderBackgroundColor);
        fullscreenLoaderForegroundColor = resources.getColor(R.color.boldBlack);
        bodyBackgroundColor = resources.getColor(R.color.bodyBackground);
        // These are plain unit counts; em, rem and % values in applyStyles are scaled against
        // baseFontSize.
        baseFontSize = 16;
        standardPadding = 12;
    }

    public static void registerListener(ThemeListener listener) {
        WeakReference<ThemeListener> ref = new WeakReference<ThemeListener>(listener);
        // A new WeakReference never equals an existing one, so a listener already held is looked
        // up by what its reference holds.
        for (WeakReference<ThemeListener> held : listeners) {
            if (held.get() == listener) {
                return;
            }
        }
        if (!listeners.contains(ref)) {
            listeners.add(new WeakReference<ThemeListener>(listener));
            // The new listener is called at once on the caller's thread, so it refreshes right
            // away without waiting for notifyListeners.
            listener.onSiteThemeUpdated();
        }
    }

    public void applyStyles(JsonNode jsonNode) {
        // body_background_color is looked up anywhere under styles, while every other key is read
        // from the top level only.
        JsonNode styles = jsonNode.get("styles");
        if (styles != null && !styles.isNull()) {
            applyBodyColor(styles);
        }  

        JsonNode n = jsonNode.get("navbar_background_color");
        if (n != null && !n.isNull()) {
            navbarBackgroundColor = parseColorOrDefault(n.asText(), navbarBackgroundColor);
        }

        n = jsonNode.get("navbar_text_color");
        if (n != null && !n.isNull()) {
            navbarTextColor = parseColorOrDefault(n.asText(), navbarTextColor);
        }

        n = jsonNode.get("navbar_icon_style");
        if (n != null && !n.isNull()) {
            navbarIconStyle = n.asText("light");
        }

        n = jsonNode.get("navmenu_background_color");
        if (n != null && !n.isNull()) {
            navmenuBackgroundColor = parseColorOrDefault(n.asText(), navmenuBackgroundColor);
        }

        n = jsonNode.get("navmenu_border_color");
        if (n != null && !n.isNull()) {
            navmenuBorderColor = parseColorOrDefault(n.asText(), navmenuBorderColor);
        }

        n = jsonNode.get("navmenu_footer_text_color");
        if (n != null && !n.isNull()) {
            navmenuFooterTextColor = parseColorOrDefault(n.asText(), navmenuFooterTextColor);
        }

        n = jsonNode.get("navmenu_link_color");
        if (n != null && !n.isNull()) {
            navmenuLinkColor = parseColorOrDefault(n.asText(), navmenuLinkColor);
        }

        n = jsonNode.get("navmenu_link_selected_color");
        if (n != null && !n.isNull()) {
            navmenuLinkSelectedColor = parseColorOrDefault(n.asText(), navmenuLinkSelectedColor);
        }

        n = jsonNode.get("navmenu_list_background_color");
        if (n != null && !n.isNull()) {
            navmenuListBackgroundColor = parseColorOrDefault(n.asText(), navmenuListBackgroundColor);
        }

        n = jsonNode.get("navmenu_text_color");
        if (n != null && !n.isNull()) {
            navmenuTextColor = parseColorOrDefault(n.asText(), navmenuTextColor);
        }

        n = jsonNode.get("navmenu_secondary_text_color");
        if (n != null && !n.isNull()) {
            navmenuSecondaryTextColor = parseColorOrDefault(n.asText(), navmenuSecondaryTextColor);
        }

        n = jsonNode.get("fullscreen_loader_background_color");
        if (n != null && !n.isNull()) {
            fullscreenLoaderBackgroundColor = parseColorOrDefault(n.asText(), fullscreenLoaderBackgroundColor);
        }

        n = jsonNode.get("fullscreen_loader_foreground_color");
        if (n != null && !n.isNull()) {
            fullscreenLoaderForegroundColor = parseColorOrDefault(n.asText(), fullscreenLoaderForegroundColor);
        }

        // Parsed before standard_padding and navbar_text_size so their em and % values scale with
        // the new base; base_font_size itself scales against the old one, so "1.5em" with base 16
        // gives 24.
        n = jsonNode.get("base_font_size");
        if (n != null && !n.isNull()) {
            baseFontSize = parseDimension(n.asText(), baseFontSize, baseFontSize);
        }

        n = jsonNode.get("standard_padding");
        if (n != null && !n.isNull()) {
            standardPadding = parseDimension(n.asText(), standardPadding, baseFontSize);
        }

        n = jsonNode.get("navbar_text_size");
        if (n != null && !n.isNull()) {
            // With no usable value, navbarTextSize stays at its current value, which starts at 0.
            navbarTextSize = parseDimension(n.asText(), navbarTextSize, baseFontSize);
        }
    }

    private void applyBodyColor (JsonNode styles) {

        // findValue searches styles and all its descendants and returns the first matching field's
        // value.
        JsonNode n = styles.findValue("body_background_color");
        if (n != null && !n.isNull()) {
            bodyBackgroundColor = parseColorOrDefault(n.asText(), bodyBackgroundColor);
        }

    }

    public void notifyListeners() {
        // Posts a single runnable to the main thread that calls every listener still reachable;
        // with no listeners registered, nothing is posted.
        if (listeners.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (WeakReference<ThemeListener> ref : listeners) {
                        ThemeListener listener = ref.get();
                        if (listener != null) {
                            listener.onSiteThemeUpdated();
                        }
                    }
                }
            });
        }
    }

    public interface ThemeListener {
        public void onSiteThemeUpdated();
    }

    private static int parseColorOrDefault(String color, int defaultColor) {
        // An empty string keeps the default; any other string goes to parseHexColor, which also
        // falls back to the default when the string is invalid.
        if (color.length() > 0) {
            return parseHexColor(color, defaultColor);
        }
        return defaultColor;
    }

    private static int parseDimension(String dimension, int defaultDimension, int baseFontSize) {
        int result = defaultDimension;

        if (dimension.length() > 0) {
            // The first group takes digits, dots and minus signs and the second takes the unit;
            // for example, "12px" gives 12 and "1.5em" with base 16 gives 24.
            Matcher matcher = Pattern.compile("([\\d\\.\\-]+)(\\w+|%)").matcher(dimension);
            if (matcher.find()) {
                float value = Float.valueOf(matcher.group(1));
                // Zero or negative values, and units other than pt, px, em, rem and %, keep the
                // default.
                if (value > 0) {
                    String unit = matcher.group(2);
                    switch (unit) {
                        case "pt":
                        case "px":
                            // Fractions are truncated, so "2.7px" gives 2.
                            result = (int) value;
                            break;
                        case "em":
                        case "rem":
                            result = (int) (baseFontSize * value);
                            break;
                        // "50%" of base 16 gives 8.
                        case "%":
                            result = (int) (baseFontSize * value / 100);
                            break;
                    }
                }
            }
        }

        return result;
    }

    private static int parseHexColor(String colorStr, int defaultColor) {

        // Accepts an optional # followed by 3 to 8 hex digits of either case; anything else
        // returns the default.
        if (!colorStr.matches("#?[[A-F][a-f][0-9]]{3,8}")) {
            return defaultColor;  // invalid color
        }
        int[] color = new int[4];
        // Alpha starts at the single-digit maximum, so a short form without alpha becomes opaque
        // after expansion.
        int alpha = 15;
        int digits = 1;

        // Strip off the leading hash
        if (colorStr.charAt(0) == '#') {
            colorStr = colorStr.substring(1);
        }
        // Two hex digits for each color component
        if (colorStr.length() >= 6) {
            // Six or more digits use two digits per component with opaque alpha; for example,
            // "#336699" gives red 0x33, green 0x66 and blue 0x99.
            alpha = 255;
            digits = 2;
        }

        try {
            // Only 4 or 8 digits carry a leading alpha component; for example, "#80FF0000" gives
            // alpha 0x80.
            if (colorStr.length() == 4 || colorStr.length() == 8) {
                alpha = Integer.parseInt(colorStr.substring(0, digits), 16);
                colorStr = colorStr.substring(digits);
            }
            color[0] = Integer.parseInt(colorStr.substring(0, digits), 16);  // red
            color[1] = Integer.parseInt(colorStr.substring(digits, digits * 2), 16);  // green
            color[2] = Integer.parseInt(colorStr.substring(digits * 2, digits * 3), 16);  // blue
        } catch (Exception ex) {
            Log.e(TAG, "Exception in parseHexColor: " + ex.toString());
            return defaultColor;
        }

        // If the digit count is 1, repeat each digit to get the two-digit value
        if (digits == 1) {
            // For example, "#F0A" parses to 0xF, 0x0 and 0xA, which expand to 0xFF, 0x00 and 0xAA
            // with alpha 0xFF.
            alpha |= alpha << 4;
            color[0] |= color[0] << 4;
            color[1] |= color[1] << 4;
            color[2] |= color[2] << 4;
        }

        // Packs alpha, red, green and blue into one ARGB int, so "#F0A" becomes 0xFFFF00AA; an
        // alpha of 0x80 or more makes the int negative.
        int intColor = alpha;
        for (int i = 0; i < 3; i++) {
            intColor <<= 8;
            intColor |= color[i];
        }

        return intColor;
    }
}
