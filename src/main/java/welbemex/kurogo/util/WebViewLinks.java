package welbemex.kurogo.util;

/**
 * Holds no members; the client below lives alongside it.
 */
public final class WebViewLinks {
}
