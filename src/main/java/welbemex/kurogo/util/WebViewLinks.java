package welbemex.kurogo.util;

/**
 * Holds no members; its link client lives alongside it as {@link KurogoWebViewClient}.
 */
public final class WebViewLinks {
}
