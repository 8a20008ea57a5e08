/*
 * Builds the location-timeout error with a fixed code, and with a message and detail taken from
 * the application's string resources.
 */
package welbemex.kurogo.error;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public final class LocationTimeoutError extends KurogoError {
	private static final int LOCATION_TIMEOUT = 253;
	
    public static final Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    private LocationTimeoutError(String message, String detail) {
        super(LOCATION_TIMEOUT, message, detail);
    }
    
    /**
     * Unparceling also calls this, so the message and detail come back from the current resources,
     * not from the parcel.
     */
    public static LocationTimeoutError locationTimeout() {
    	String detail = KurogoApplication.getInstance().getResources().getString(
    	        R.string.error_location_timeout_detail);
    	return new LocationTimeoutError(
                KurogoApplication.getInstance().getResources().getString(
                        R.string.error_location_timeout),
                detail
    	);
    }
}
