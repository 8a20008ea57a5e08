/*
 * Shows a native dialog for the dialog/alert and dialog/action bridge calls and reports which
 * button was pressed to the page's callback. execute() reads the title, message, cancel,
 * destructive and comma-separated other button titles from the request. It then either hands
 * several buttons plus a message to ChoiceDialogFragment or builds an AlertDialog itself. Each
 * AlertDialog button gets a listener from createButtonListener() that sends a one-key JSON object
 * and dismisses the dialog, while list items report their integer index instead.
 */
package welbemex.kurogo.webbridge;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.ChoiceDialogFragment;
import welbemex.kurogo.url.KgoUrl;
import welbemex.kurogo.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogHandler
    extends WebBridgeHandler
{
    public final static String TAG = DialogHandler.class.getSimpleName();

    protected DialogHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void execute() {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Any other path logs an error and sends no callback to the page.
        if (!(path.equals("/alert") || path.equals("/action"))) {
            Log.e(TAG, "bad parameters for dialog webbridge: " + path);
            return;
        }

        // An empty or missing cancelButtonTitle falls back to the platform's localized "Cancel"
        // string.
        String cancel = !TextUtils.isEmpty(this.getRequest().getParam("cancelButtonTitle"))
            ? this.getRequest().getParam("cancelButtonTitle")
            : activity.getString(android.R.string.cancel);
        String title = this.getRequest().getParam("title");
        String message = getRequest().getParam("message");

        String otherButtons = this.getRequest().getParam("otherButtonTitles");
        // "Yes,No" splits into two titles and nButtons becomes 2. An empty or missing parameter
        // gives -1, so neither the list branch nor the single-button branch below runs.
        String[] buttons = !TextUtils.isEmpty(otherButtons) ? otherButtons.split(",") : null;

        int nButtons = buttons != null && buttons.length > 0 ? buttons.length : -1;

        // With a message and two or more buttons, the choices are the buttons followed by cancel,
        // e.g. "Yes,No" gives ["Yes", "No", cancel]. The fragment receives the callback id, and no
        // listener is set here.
        if (nButtons > 1 && !TextUtils.isEmpty(message)) {
            String [] choices = new String[buttons.length + 1];
            for (int i = 0; i < buttons.length; i++) {
                choices[i] = buttons[i];
            }
            choices[buttons.length] = cancel;

            ChoiceDialogFragment.newInstance(title, message, choices, this.callbackId)
                .show(activity.getSupportFragmentManager(), ChoiceDialogFragment.CHOICES_KEY);
            return;
        }

        AlertDialog.Builder builder = DialogUtils.createDialogBuilder(activity, title, message);

        // The cancel button reports {"button": <cancel title>} and the destructive button reports
        // {"button": "destructive"}, both as strings.
        DialogInterface.OnClickListener cancelListener = this.createButtonListener(activity, "button", cancel);
        builder.setNegativeButton(cancel, cancelListener);

        boolean hasDestructive = false;
        if (!TextUtils.isEmpty(this.getRequest().getParam("destructiveButtonTitle"))) {
            builder.setPositiveButton(this.getRequest().getParam("destructiveButtonTitle"), this.createButtonListener(activity, "button", "destructive"));
            hasDestructive = true;
        }

        // Reached only with an empty message, since several buttons with a message returned above.
        // Each item reports its zero-based position as an integer, e.g. tapping "No" in "Yes,No"
        // sends {"button": 1}.
        if (nButtons > 1) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("button", which);
                        activity.sendApiCallback(DialogHandler.this.callbackId, json, null);
                        dialog.dismiss();
                    } catch (JSONException e) {
                        return;
                    }
                }
            };
            builder.setItems(buttons, listener);
        } else if (nButtons == 1) {
            // A single button reports "0"; when a destructive button is present it is set through
            // setNeutralButton() and otherwise through setPositiveButton(), the same call the
            // destructive button uses.
            if (hasDestructive) {
                builder.setNeutralButton(buttons[0], this.createButtonListener(activity, "button", "0"));
            } else {
                builder.setPositiveButton(buttons[0], this.createButtonListener(activity, "button", "0"));
            }
        }

        builder.create().show();
    }

    /**
     * Builds a listener that sends {key: value} to this handler's callback id and then dismisses
     * the dialog; a JSONException skips both the callback and the dismiss.
     */
    private DialogInterface.OnClickListener createButtonListener(final ModuleActivity activity, final String key, final String value) {
        return new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(key, value);
                    activity.sendApiCallback(DialogHandler.this.callbackId, json, null);
                    dialog.dismiss();
                } catch (JSONException e) {
                    return;
                }
            }
        };
    }
}
