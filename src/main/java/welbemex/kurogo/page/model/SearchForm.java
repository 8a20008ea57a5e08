/*
 * Parses a site search form from JSON: the form's action URL, the text input's name and its
 * placeholder.
 */
package welbemex.kurogo.page.model;

import com.fasterxml.jackson.databind.JsonNode;

public final class SearchForm {
    public String actionURL;
    public String inputName;
    /**
     * Defaults to empty, so a form without a placeholder key still yields a non-null string, while
     * actionURL and inputName stay null.
     */
    public String inputPlaceholder = "";

    public static SearchForm fromJson(JsonNode searchFormJson) {
        SearchForm searchForm = new SearchForm();
        JsonNode actionURLJson = searchFormJson.get("actionURL");
        if (actionURLJson != null && !actionURLJson.isNull()) {
            searchForm.actionURL = actionURLJson.asText();
        }
        JsonNode nameJson = searchFormJson.get("textInputName");
        if (nameJson != null && !nameJson.isNull()) {
            searchForm.inputName = nameJson.asText();
        }
        JsonNode placeholderJson = searchFormJson.get("textInputPlaceholder");
        if (placeholderJson != null && !placeholderJson.isNull()) {
            searchForm.inputPlaceholder = placeholderJson.asText();
        }
        return searchForm;
    }
}
