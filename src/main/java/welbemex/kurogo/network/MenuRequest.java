/*
 * Requests the kurogo menus endpoint and returns the result of MenuPage.loadMenus on the reply.
 * The menuType constructor adds a single menu parameter for "user" or "navigation". Any other
 * type, like the no-argument constructor, sends no menu parameter.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import welbemex.kurogo.page.model.MenuPage;

import okhttp3.Callback;

public class MenuRequest extends ApiRequest implements ResponseParser.ResponseHandler, Callback  {

    public static final String TAG = "l";

    public MenuRequest() {
        super("kurogo", "menus");
    }

    public MenuRequest(String menuType) {
        super("kurogo", "menus");
        if (menuType.equals("user")) {
            addParam("menu", Collections.singletonList("user"));
        } else if (menuType.equals("navigation")) {
            addParam("menu", Collections.singletonList("navigation"));
        }
    }

    @Override
    public final boolean handleResponse(JsonNode data) {
        return MenuPage.loadMenus(data);
    }
}
