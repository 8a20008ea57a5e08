/*
 * Fetches the list of sites and saves only the "sites" value, wrapped in a new object under the
 * same key, as a string in AppSettings under SiteIdsList.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import welbemex.kurogo.application.AppSettings;

import okhttp3.Response;

public class SitesRequest extends ApiRequest {
    public static final String TAG = SitesRequest.class.getSimpleName();

    public SitesRequest() {
        super("kurogo", "sites");
    }

    @Override
    public final void onResponse(okhttp3.Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }
    
    @Override
    public final boolean handleResponse(JsonNode json) {
        // A reply without "sites", or with it null, counts as a failed parse and leaves the stored
        // list unchanged.
        if (json == null) {
            return false;
        }
        
        JsonNode sitesNode = json.get("sites");
        if (sitesNode == null || sitesNode.isNull()) {
            return false;
        }

        JsonFactory factory = new JsonFactory();
        ObjectMapper jsonMapper = new ObjectMapper(factory);
        factory.setCodec(jsonMapper);
        ObjectNode listOfSitesNode = jsonMapper.createObjectNode();
        listOfSitesNode.set("sites", sitesNode);
        // With no preferences available nothing is saved, yet the method still returns true.
        if (AppSettings.getPreferences() != null) {
            AppSettings.setValue("SiteIdsList", listOfSitesNode.toString());
        }

        return true;
    }
}
