/*
 * Parses a server reply whose top level is a JSON object and passes its "response" object to a
 * caller-supplied handler. It also records the bookkeeping values that come with the reply. Each
 * hash and the unread count is kept on the instance and, when the reply belongs to the current
 * site, forwarded to KurogoSite. An "error" object becomes a ServerError and any exception during
 * parsing becomes a NativeError; either makes parseResponse return false. Fields are volatile so
 * values written during parsing are visible to other threads reading the same instance.
 */
package welbemex.kurogo.network;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.NativeError;
import welbemex.kurogo.error.ServerError;

public class ResponseParser {

    /**
     * Never reset by parseResponse, so once a call records an error every later call on the same
     * instance returns false.
     */
    volatile KurogoError error;
    /**
     * Left unchanged when the reply has no "response" object or its first value is not an object.
     */
    volatile boolean     responseValid;
    volatile String stateHash = "";
    volatile String deployHash = "";
    volatile String navigationMenuHash = "";
    volatile String userMenuHash = "";
    volatile String siteConfigHash = "";
    volatile String unreadMessageCount = "";
    /** The site a request's reply came from; null when the caller does not say. */
    volatile String site;

    public static final String NAME = "a";
    public interface ResponseHandler {
        /**
         * Returns whether the response content was usable; the result becomes responseValid and
         * does not change parseResponse's return value.
         */
        boolean handleResponse(JsonNode responseNode);
    }

    public final boolean parseResponse(String jsonString, ResponseHandler responseHandler) {

        // A null string returns false without setting error, unlike a parse failure.
        if (jsonString == null) {
            return false;
        }

        try {
            JsonFactory jfactory = new JsonFactory();
            jfactory.setCodec(new ObjectMapper(jfactory));
            JsonParser jParser = jfactory.createParser(jsonString);

            // A reply whose first value is not an object, such as a top-level array, skips all
            // reading, and the result depends only on an earlier error.
            if (JsonToken.START_OBJECT == jParser.nextValue()) {

                JsonNode root = jParser.readValueAsTree();

                JsonNode responseNode = root.get("response");
                if (responseNode != null && !responseNode.isNull() && responseNode.isObject()) {
                    responseValid = responseHandler.handleResponse(responseNode);
                }

                // Each hash is stored here and pushed to KurogoSite, but only when the key is
                // present and not JSON null, and the reply's site is still the current one. asText
                // turns numbers into their string form.
                final boolean currentSite = site == null || site.equals(KurogoSite.getBaseUrl());
                JsonNode stateHashNode = root.get("stateHash");
                if (stateHashNode != null && !stateHashNode.isNull()) {
                    stateHash = stateHashNode.asText();
                    if (currentSite) KurogoSite.setStateHash(stateHash);
                }

                JsonNode deployHashNode = root.get("deployHash");
                if (deployHashNode != null && !deployHashNode.isNull()) {
                    deployHash = deployHashNode.asText();
                    if (currentSite) KurogoSite.setDeployHash(deployHash);
                }

                JsonNode navigationMenuHashNode = root.get("navigationMenuAPIHash");
                if (navigationMenuHashNode != null && !navigationMenuHashNode.isNull()) {
                    navigationMenuHash = navigationMenuHashNode.asText();
                    if (currentSite) KurogoSite.setNavigationMenuHash(navigationMenuHash);
                }

                JsonNode userMenuHashNode = root.get("userMenuAPIHash");
                if (userMenuHashNode != null && !userMenuHashNode.isNull()) {
                    userMenuHash = userMenuHashNode.asText();
                    if (currentSite) KurogoSite.setUserMenuHash(userMenuHash);
                }
                JsonNode siteConfigHashNode = root.get("siteConfigAPIHash");
                if (siteConfigHashNode != null && !siteConfigHashNode.isNull()) {
                    siteConfigHash = siteConfigHashNode.asText();
                    if (currentSite) KurogoSite.setSiteConfigHash(siteConfigHash);
                }

                JsonNode unreadMessageCountNode = root.get("unreadMessageCount");
                if (unreadMessageCountNode != null && !unreadMessageCountNode.isNull()) {
                    unreadMessageCount = unreadMessageCountNode.asText();
                    if (currentSite) KurogoSite.setUnreadMessageCount(unreadMessageCount);
                }

                JsonNode errorNode = root.get("error");
                if (errorNode != null && !errorNode.isNull() && errorNode.isObject()) {
                    error = parseError(errorNode);
                }
            }

        } catch (Exception e) {
            // Any exception, including one thrown by the handler, becomes a NativeError and the
            // method returns false.
            error = NativeError.parseError(e);
            Log.e(NAME, "Error in parseResponseJSON: " + e.toString());
            return false;
        }

        return error == null;
    }

    private static KurogoError parseError(JsonNode errorNode) {
        if (errorNode == null) {
            return null;
        }
        String title = "";
        String message = "";
        String data = null;

        JsonNode codeNode = errorNode.get("code");
        // A numeric string such as "404" converts to 404; text that is not a number, or a missing
        // or null code, gives 0.
        int code = codeNode != null && !codeNode.isNull() ? codeNode.asInt(0) : 0;

        JsonNode titleNode = errorNode.get("title");
        if (titleNode != null && !titleNode.isNull()) {
            title = titleNode.asText();
        }

        JsonNode messageNode = errorNode.get("message");
        if (messageNode != null && !messageNode.isNull()) {
            message = messageNode.asText();
        }

        JsonNode dataNode = errorNode.get("data");
        if (dataNode != null && !dataNode.isNull()) {
            // For an object or array node asText returns an empty string, so such data leaves
            // payload unset.
            data = dataNode.asText();
        }

        KurogoError serverError = new ServerError(code, title, message);
        if (data != null && !data.isEmpty()) {
            serverError.payload = data;
        }
        return serverError;
    }
}
