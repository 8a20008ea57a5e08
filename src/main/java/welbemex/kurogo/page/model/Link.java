/*
 * Parses one link entry from JSON into public fields; absent or JSON-null keys leave fields null.
 * url and image go through KgoUrl.create, so a string it rejects also leaves them null.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.databind.JsonNode;

import welbemex.kurogo.url.KgoUrl;

public final class Link {
    public String id;
    public String title;
    public String subtitle;
    public KgoUrl url;
    public KgoUrl image;
    public String imageAlt;

    //将json转换成实体类
    public static Link fromJson(JsonNode linkJson) {
        Link link = new Link();
        JsonNode idJson = linkJson.get("id");
        if (idJson != null && !idJson.isNull()) {
            // NavigationParser.parseLinks overwrites this id with the map key, so the JSON id
            // survives only for links read from a section's array.
            link.id = idJson.asText();
        }
        JsonNode titleJson = linkJson.get("title");
        if (titleJson != null && !titleJson.isNull()) {
            link.title = titleJson.asText();
        }
        JsonNode subtitleJson = linkJson.get("subtitle");
        if (subtitleJson != null && !subtitleJson.isNull()) {
            link.subtitle = subtitleJson.asText();
        }
        JsonNode urlJson = linkJson.get("url");
        if (urlJson != null && !urlJson.isNull()) {
            // A null from KgoUrl.create is not stored, so a link can carry a title with no url;
            // readers need to check url before using it.
            KgoUrl url = KgoUrl.create(urlJson.asText());
            if (url != null) {
                link.url = url;
            }
        }
        JsonNode imageJson = linkJson.get("image");
        if (imageJson != null && !imageJson.isNull()) {
            KgoUrl image = KgoUrl.create(imageJson.asText());
            if (image != null) {
                link.image = image;
            }
        }
        JsonNode imageAltJson = linkJson.get("imageAlt");
        if (imageAltJson != null && !imageAltJson.isNull()) {
            link.imageAlt = imageAltJson.asText();
        }
        return link;
    }
}
