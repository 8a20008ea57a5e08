/*
 * Holds one page's layout parsed from JSON: title, image URL, site search form, a list of
 * sections, a footer, and the title open and close strings. fromJson fills a fresh instance one
 * field at a time and hands nested objects to the SearchForm, Section and Footer parsers. Any key
 * that is absent or JSON null leaves its field null. The PageSpec getters expose the result, and
 * menuId is package-visible so a caller in this package can tag the instance after parsing.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.url.KgoUrl;

public class HomePage implements PageSpec {
    public static final String TAG = "a";
    /**
     * fromJson never sets this field; it stays null unless a caller in the same package assigns it
     * after parsing.
     */
    String menuId;

    private String title;
    private KgoUrl image;
    private SearchForm siteSearchForm;
    private Footer footer;
    private List<Section> sections;
    private String titleOpen;
    private String titleClose;

    @Override
    public final String getTitle() {
        return title;
    }
    @Override
    public final KgoUrl getImage() {
        return image;
    }
    @Override
    public final SearchForm getSiteSearchForm() {
        return siteSearchForm;
    }
    @Override
    public final Footer getFooter() {
        return footer;
    }
    @Override
    public final List<Section> getSections() {
        return sections;
    }
    @Override
    public final String getTitleOpen() {
        return titleOpen;
    }

    public static HomePage fromJson(JsonNode appPageJson) {
        HomePage appPage = new HomePage();
        JsonNode titleJson = appPageJson.get("title");
        if (titleJson != null && !titleJson.isNull()) {
            appPage.title = titleJson.asText();
        }
        JsonNode imageJson = appPageJson.get("image");
        if (imageJson != null && !imageJson.isNull()) {
            // When KgoUrl.create returns null the field stays unset, so an image string it rejects
            // is dropped without any error.
            KgoUrl image = KgoUrl.create(imageJson.asText());
            if (image != null) {
                appPage.image = image;
            }
        }
        JsonNode siteSearchFormJson = appPageJson.get("siteSearchForm");
        if (siteSearchFormJson != null && !siteSearchFormJson.isNull()) {
            appPage.siteSearchForm = SearchForm.fromJson(siteSearchFormJson);
        }
        JsonNode sectionsJson = appPageJson.get("sections");
        if (sectionsJson != null && !sectionsJson.isNull()) {
            List<Section> sections = new ArrayList<>();
            //将json转换成实体类
            if (sectionsJson != null && !sectionsJson.isNull()) {
                // elements() walks the array items in order and skips JSON-null items. For
                // example, [s1, null, s2] yields a two-entry list, and an empty array yields an
                // empty list rather than null.
                for (Iterator<JsonNode> i = sectionsJson.elements(); i.hasNext();) {
                    JsonNode sectionJson = i.next();
                    if (sectionJson != null && !sectionJson.isNull()) {
                        Section section = Section.fromJson(sectionJson);
                        sections.add(section);
                    }
                }
            }
            appPage.sections = sections;
        }
        JsonNode footerJson = appPageJson.get("footer");
        if (footerJson != null && !footerJson.isNull()) {
            appPage.footer = Footer.fromJson(footerJson);
        }
        JsonNode titleOpenJson = appPageJson.get("titleOpen");
        if (titleOpenJson != null && !titleOpenJson.isNull()) {
            appPage.titleOpen = titleOpenJson.asText();
        }
        JsonNode titleCloseJson = appPageJson.get("titleClose");
        if (titleCloseJson != null && !titleCloseJson.isNull()) {
            appPage.titleClose = titleCloseJson.asText();
        }
        return appPage;
    }
}
