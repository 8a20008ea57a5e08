/*
 * Parses one page section from JSON: its id, type, heading and list of links, with each link
 * parsed by Link.fromJson in array order.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Section {
    public static final String TAG = "f";

    //section里面的attribute
    private String sectionId;
    private String type;

    public String heading; //头部
    public List<Link> links;

    public static Section fromJson(JsonNode sectionJson) {
        Section section = new Section();
        JsonNode sectionIdJson = sectionJson.get("id");
        if (sectionIdJson != null && !sectionIdJson.isNull()) {
            section.sectionId = sectionIdJson.asText();
        }
        JsonNode sectionTypeJson = sectionJson.get("type");
        if (sectionTypeJson != null && !sectionTypeJson.isNull()) {
            section.type = sectionTypeJson.asText();
        }

        JsonNode headingJson = sectionJson.get("heading");
        // An empty heading string counts as absent, so heading is either null or non-empty; "" and
        // a missing key both give null.
        if (headingJson != null && !headingJson.isNull() && !headingJson.asText().isEmpty()) {
            section.heading = headingJson.asText();
        }

        JsonNode linksJson = sectionJson.get("links");
        // links is null when the key is absent or JSON null, but an empty list for []. JSON-null
        // items inside the array are skipped.
        if (linksJson != null && !linksJson.isNull()) {
            List<Link> links = new ArrayList<>();
            if (linksJson != null && !linksJson.isNull()) {
                for (Iterator<JsonNode> j = linksJson.elements(); j.hasNext();) {
                    JsonNode linkJson = j.next();
                    if (linkJson != null && !linkJson.isNull()) {
                        //添加各个选项，将json转换成实体类
                        Link link = Link.fromJson(linkJson);
                        links.add(link);
                    }
                }
            }
            section.links = links;
        }
        return section;

    }
}
