/*
 * Fallback for any bridge call that create() does not recognize: it answers the page's callback
 * with a MessageError and no result.
 */
package welbemex.kurogo.webbridge;

import android.content.res.Resources;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.error.MessageError;
import welbemex.kurogo.url.KgoUrl;

public class UnsupportedHandler extends WebBridgeHandler
{
    public final static String TAG = UnsupportedHandler.class.getSimpleName();

    protected UnsupportedHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void execute()
    {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Resources res = activity.getResources();
        // The detail text is the error_unsupported_bridge_detail format with the full request
        // string filled in, so the page sees which call was rejected.
        String detail = String.format(
            res.getString(R.string.error_unsupported_bridge_detail) 
            , this.getRequest().toString());
        MessageError error = new MessageError(
            res.getString(R.string.error_unsupported_bridge), detail);

        activity.sendApiCallback(this.callbackId, null, error);
    }
}
