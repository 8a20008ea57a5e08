/*
 * Builds a Footer from a JSON object by copying four optional fields. Any key that is absent or
 * JSON null leaves its field at the default: the strings stay null and height stays 0.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.databind.JsonNode;

public final class Footer {
    public String html;
    public String siteText;
    public String siteTextURL;
    public int height;

    public static Footer fromJson(JsonNode footerJson) {
        Footer footer = new Footer();
        JsonNode htmlJson = footerJson.get("html");
        if (htmlJson != null && !htmlJson.isNull()) {
            footer.html = htmlJson.asText();
        }
        JsonNode siteTextJson = footerJson.get("siteText");
        if (siteTextJson != null && !siteTextJson.isNull()) {
            footer.siteText = siteTextJson.asText();
        }
        JsonNode siteTextURLJson = footerJson.get("siteTextURL");
        if (siteTextURLJson != null && !siteTextURLJson.isNull()) {
            footer.siteTextURL = siteTextURLJson.asText();
        }
        JsonNode heightJson = footerJson.get("height");
        if (heightJson != null && !heightJson.isNull()) {
            // asInt gives 0 for a value it cannot read as a number. For example, "tall" gives
            // height 0, the same as a missing key.
            footer.height = heightJson.asInt();
        }
        return footer;
    }
}
