package welbemex.kurogo.login;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The login return API's answer, wrapped like the other API answers:
 * {"response": {"returnURL": ..., "authority": ..., "action": ..., "hash": ..., "success": ...}}.
 * A body that does not parse leaves every field at its default; missing keys do the same.
 */
public class LoginResult {

    public static final String TAG = LoginResult.class.getSimpleName();

    public String returnUrl;
    public String authority;
    /** "login" or "logout"; empty when the answer has none. */
    public String action = "";
    /** The login token API, stored encrypted after the fingerprint opt-in. */
    public String hash;
    /** Null when the answer has no success value. */
    public Boolean success;

    public LoginResult(String json) {
        try {
            JsonNode root = new ObjectMapper().readTree(json);
            // Also covers a null root, which readTree can return for an empty body.
            JsonNode response = root != null ? root.get("response") : null;
            if (response == null || !response.isObject()) {
                Log.w(TAG, "login return API answer has no response object");
                return;
            }
            returnUrl = getText(response, "returnURL");
            authority = getText(response, "authority");
            String actionText = getText(response, "action");
            if (actionText != null) {
                action = actionText;
            }
            hash = getText(response, "hash");
            JsonNode successNode = response.get("success");
            if (successNode != null && !successNode.isNull()) {
                // asBoolean gives true for a JSON true, the text "true" or a nonzero number. Any
                // other value becomes false, not null.
                success = successNode.asBoolean();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing login result: " + e.toString());
        }
    }

    private static String getText(JsonNode node, String key) {
        JsonNode value = node.get(key);
        // A JSON null counts as absent. Numbers and booleans come back as their text, and an
        // object or array as "".
        return value != null && !value.isNull() ? value.asText() : null;
    }
}
