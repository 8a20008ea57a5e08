/*
 * Parses a menu page from JSON the same way the home page model does, and loads the user and
 * navigation menus from a root JSON object into the site configuration. For each menu, loadMenus
 * parses the page, tags it with its id, and wraps the raw menu JSON under the menu hash that
 * KurogoSite currently holds. It then saves that wrapper as a preference string and installs the
 * parsed page. The fields are volatile, so writes made while parsing are visible to other threads
 * that read the getters.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.url.KgoUrl;

public class MenuPage implements PageSpec {

    public static final String TAG = "g";
    /**
     * Set only by loadMenus, to "user" or "navigation", after fromJson has returned.
     */
    private volatile String menuId;
    private volatile String title;
    private volatile KgoUrl image;
    private volatile SearchForm siteSearchForm;
    private volatile Footer footer;
    private volatile List<Section> sections;
    private volatile String titleOpen;
    private volatile String titleClose;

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

    public static MenuPage fromJson(JsonNode appPageJson) {
        MenuPage menuPage = new MenuPage();
        JsonNode titleJson = appPageJson.get("title");
        if (titleJson != null && !titleJson.isNull()) {
            menuPage.title = titleJson.asText();
        }
        //指定图片设置
        JsonNode imageJson = appPageJson.get("image");
        if (imageJson != null && !imageJson.isNull()) {
            KgoUrl image = KgoUrl.create(imageJson.asText());
            if (image != null) {
                menuPage.image = image;
            }
        }
        JsonNode siteSearchFormJson = appPageJson.get("siteSearchForm");
        if (siteSearchFormJson != null && !siteSearchFormJson.isNull()) {
            menuPage.siteSearchForm = SearchForm.fromJson(siteSearchFormJson);
        }
        JsonNode sectionsJson = appPageJson.get("sections");
        // JSON-null array items are skipped, and an empty array yields an empty list rather than
        // null.
        if (sectionsJson != null && !sectionsJson.isNull()) {
            List<Section> sections = new ArrayList<>();
            if (sectionsJson != null && !sectionsJson.isNull()) {
                for (Iterator<JsonNode> i = sectionsJson.elements(); i.hasNext(); ) {
                    JsonNode sectionJson = i.next();
                    if (sectionJson != null && !sectionJson.isNull()) {
                        Section section = Section.fromJson(sectionJson);
                        sections.add(section);
                    }
                }
            }
            menuPage.sections = sections;
        }
        JsonNode footerJson = appPageJson.get("footer");
        if (footerJson != null && !footerJson.isNull()) {
            menuPage.footer = Footer.fromJson(footerJson);
        }
        JsonNode titleOpenJson = appPageJson.get("titleOpen");
        if (titleOpenJson != null && !titleOpenJson.isNull()) {
            menuPage.titleOpen = titleOpenJson.asText();
        }
        JsonNode titleCloseJson = appPageJson.get("titleClose");
        if (titleCloseJson != null && !titleCloseJson.isNull()) {
            menuPage.titleClose = titleCloseJson.asText();
        }
        return menuPage;
    }

    /**
     * Returns false only for a null root. A root that has neither key still returns true and
     * changes nothing.
     */
    public static boolean loadMenus(JsonNode rootJson) {
        if (rootJson != null) {
            // The mapper serves only to create the ObjectNode wrappers below; the factory receives
            // it as its codec.
            JsonFactory f = new JsonFactory();
            ObjectMapper mapper = new ObjectMapper(f);
            f.setCodec(mapper);
            JsonNode userJson = rootJson.get("user");
            //解析用户菜单
            if (userJson != null && !userJson.isNull()) {
                MenuPage page = MenuPage.fromJson(userJson);
                page.menuId = "user";
                ObjectNode cacheJson = mapper.createObjectNode();
                // Whichever hash is current when this runs becomes the key: with hash h, the saved
                // string is {"h": <user menu JSON>}.
                cacheJson.set(KurogoSite.getUserMenuHash(), userJson);
                //保存以菜单hash为键的菜单JSON
                KurogoSite.savePreference("UserMenu", cacheJson.toString());
                // The page is installed after the preference is written, so if saving throws, the
                // previously set user menu is left untouched.
                KurogoSite.setUserMenu(page);
            }
            JsonNode navigationJson = rootJson.get("navigation");
            if (navigationJson != null && !navigationJson.isNull()) {
                // Same steps as for the user menu, using the navigation hash and the
                // NavigationMenu preference key.
                MenuPage page = MenuPage.fromJson(navigationJson);
                page.menuId = "navigation";
                ObjectNode cacheJson = mapper.createObjectNode();
                cacheJson.set(KurogoSite.getNavigationMenuHash(), navigationJson);
                KurogoSite.savePreference("NavigationMenu", cacheJson.toString());
                KurogoSite.setNavigationMenu(page);

            }
            return true;
        }
        return false;
    }
}
