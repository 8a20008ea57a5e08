/*
 * Requests the kurogo navigation endpoint with location parameters and passes the reply to
 * NavigationParser.loadNavigation. A static volatile flag allows one such request at a time across
 * all instances. fetch sends nothing while the flag is set, and onFailure and onResponse clear it
 * after the base handling.
 */
package welbemex.kurogo.network;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import welbemex.kurogo.config.LocationProvider;
import welbemex.kurogo.page.model.NavigationParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NavigationRequest extends ApiRequest implements ResponseParser.ResponseHandler, Callback {

    public static final String TAG = "h";

    // prevents parallel requests
    private static volatile boolean requestInFlight;

    public NavigationRequest() {
        super("kurogo", "navigation");
        // Location params are captured at construction, so later location changes do not affect
        // this request.
        queryParams = LocationProvider.getInstance().getLocationParams();
    }

    @Override
    public final void fetch() {
        if (!requestInFlight) {
            // Set before the call starts, so a callback that comes at once clears it.
            requestInFlight = true;
            super.fetch();
        }
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        requestInFlight = false;
    }

    @Override
    public final void onResponse(Call call, Response response)
            throws IOException {

        // The flag is cleared after the base handling, so a fetch started from within that
        // handling is skipped.
        super.onResponse(call, response);

        requestInFlight = false;
    }

    @Override
    public final boolean handleResponse(JsonNode data) {
        return NavigationParser.loadNavigation(data);
    }
}
