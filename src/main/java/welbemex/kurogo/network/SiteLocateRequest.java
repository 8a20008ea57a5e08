/*
 * Requests the kurogo locatesite endpoint and shows any prompt the server returns.
 * handleLocateResponse parses the body with a fresh ResponseParser, using this request as the
 * handler. It shows the collected prompts through DialogUtils.showServerAlert only when the parse
 * was valid, an activity is current, and suppressPrompt is not set.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.util.DialogUtils;

import okhttp3.Response;

public class SiteLocateRequest extends ApiRequest {

    public static final String TAG = "j";

    /**
     * Skips showing the prompt for one response. It is reset to false at the end of
     * handleLocateResponse, but not on its early returns.
     */
    public static volatile boolean suppressPrompt;
    /**
     * Prompt key and text pairs. Entries accumulate across responses handled by the same instance.
     */
    private volatile HashMap<String, String> prompts = new HashMap<>();

    public SiteLocateRequest() {
        super("kurogo", "locatesite");
    }

    @Override
    public final boolean handleResponse(JsonNode data) {

        JsonNode promptDataNode = data.get("prompt");
        // A reply without a prompt object fails the handle, so no dialog follows.
        if (promptDataNode == null || promptDataNode.isNull()) {
            return false;
        }

        Iterator<Map.Entry<String, JsonNode>> elements = promptDataNode.fields();
        while (elements.hasNext()) {
            final Map.Entry<String, JsonNode> promptDataField = elements.next();
            if (promptDataField != null && promptDataField.getKey() != null &&
                    promptDataField.getValue() != null && !promptDataField.getValue().isNull()) {
                // Values are converted with asText, so a numeric prompt is stored as its string
                // form. Null values are skipped.
                prompts.put(promptDataField.getKey(), promptDataField.getValue().asText());
            }
        }

        JsonNode summaryNode = data.get("summary");
        if (summaryNode != null && !summaryNode.isNull()) {
            ;
        }

        return true;
    }

    public final void handleLocateResponse(Response response) throws IOException {

        parser = new ResponseParser();

        if (BackgroundRefreshInterceptor.isEmptyOrTimeout(response)) {
            return;
        }

        if (response.isSuccessful() && response.body() != null) {
            String result = response.body().string();
            parser.parseResponse(result, this);
            boolean successfulParse = parser.responseValid;

            if (KurogoApplication.getInstance().currentActivity == null || !successfulParse) {
                return;
            }
            if (!suppressPrompt && !prompts.isEmpty()) {
                DialogUtils.showServerAlert(prompts);
            }
        }

        suppressPrompt = false;
        response.close();
    }
}
