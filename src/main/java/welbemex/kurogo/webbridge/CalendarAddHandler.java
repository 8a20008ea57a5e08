/*
 * Turns a calendar/add bridge request into an Android insert Intent for calendar events, filling
 * the editor from the request's start, end, location, title, allday, description and url
 * parameters. execute() builds the Intent and launches it through the activity's
 * startActivityForCallback, with this handler as the target. onActivityResult() later marks the
 * toolbar for refresh and reports {"added": true} to the page's callback. Both methods read the
 * activity through the weak reference held by the base class and return early when it has been
 * released.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAddHandler
    extends WebBridgeHandler
{
    public final static String TAG = CalendarAddHandler.class.getSimpleName();

    protected CalendarAddHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The toolbar refresh tag is set before the data check, so it is set after every return
        // from the editor, whatever the result code.
        activity.getToolbar().setTag(R.string.refresh, Boolean.TRUE);

        // Only a null data Intent stops the callback; resultCode is not consulted, so any non-null
        // data reports the event as added.
        if (data == null) {
            return;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("added", true);
            activity.sendApiCallback(this.callbackId, result, null);

        } catch (JSONException e) {}
    }

    @Override
    public final void execute()
    {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Intent addEvent = new Intent(Intent.ACTION_INSERT);
        addEvent.setData(Events.CONTENT_URI);

        if (this.getRequest().hasParam("start")) {
            // start and end come in seconds and the intent expects milliseconds, e.g. 1500000000
            // becomes 1500000000000; zero, negative or non-numeric values are left out.
            long startSecs = 0;
            try {
                startSecs = Long.valueOf(this.getRequest().getParam("start"));
            } catch (NumberFormatException e) {}
            if (startSecs > 0) {
                addEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startSecs * 1000);
            }
        }
        if (this.getRequest().hasParam("end")) {
            long endSecs = 0;
            try {
                endSecs = Long.valueOf(this.getRequest().getParam("end"));
            } catch (NumberFormatException e) {}
            if (endSecs > 0) {
                addEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endSecs * 1000);
            }
        }
        if (this.getRequest().hasParam("location")) {
            addEvent.putExtra(Events.EVENT_LOCATION, this.getRequest().getParam("location"));
        }
        if (this.getRequest().hasParam("title")) {
            addEvent.putExtra(Events.TITLE, this.getRequest().getParam("title"));
        }
        // Only the exact strings "true" or "1" mark the event all-day; "TRUE", "yes" or a missing
        // parameter leave the extra unset.
        String allDay = this.getRequest().getParam("allday");
        if (allDay != null && (allDay.equals("true") || allDay.equals("1"))) {
            addEvent.putExtra(Events.ALL_DAY, true);
        }

        // Description and url are joined by a blank line, e.g. description "Talk" and url U give
        // "Talk\n\nU". If only one is present it is used alone, and if neither is, no description
        // extra is added.
        StringBuilder sb = new StringBuilder(0);
        if (this.getRequest().hasParam("description")) {
            sb.append(this.getRequest().getParam("description"));
        }
        if (this.getRequest().hasParam("url")) {
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(this.getRequest().getParam("url"));
        }
        if (sb.length() > 0) {
            addEvent.putExtra(Events.DESCRIPTION, sb.toString());
            sb.setLength(0);
        }

        activity.startActivityForCallback(addEvent, this, 88);
    }
}
