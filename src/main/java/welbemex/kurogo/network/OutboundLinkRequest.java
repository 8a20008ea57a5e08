/*
 * Sends a request to the kurogo outbound_link endpoint and accepts every parsed reply without
 * reading it, so its only effect is whatever ApiRequest does after a successful parse.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import okhttp3.Response;

public class OutboundLinkRequest extends ApiRequest {
    public static final String TAG = OutboundLinkRequest.class.getSimpleName();

    public OutboundLinkRequest() {
        super("kurogo", "outbound_link");
    }

    @Override
    public final void fetch() {
        super.fetch();
    }

    @Override
    public final void onResponse(okhttp3.Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }
    
    @Override
    public final boolean handleResponse(JsonNode json) {
        return true;
    }
}
