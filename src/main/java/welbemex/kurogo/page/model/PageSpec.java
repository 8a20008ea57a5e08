/*
 * Read-only view of a parsed page, implemented by both HomePage and MenuPage.
 */
package welbemex.kurogo.page.model;

import java.util.List;

import welbemex.kurogo.url.KgoUrl;

public interface PageSpec {
    String getTitle();
    KgoUrl getImage();
    SearchForm getSiteSearchForm();
    Footer getFooter();
    List<Section> getSections();
    String getTitleOpen();
}
