/*
 * Shows a list of string choices inside an alert dialog and reports the tapped row back to the
 * hosting ModuleActivity. newInstance packs the title, message, choices and a callback id into the
 * fragment arguments. onCreateDialog reads them back to fill the list and build the dialog.
 * onItemClick sends the tapped position as JSON through the stored callback id and then dismisses
 * the dialog.
 */
package welbemex.kurogo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceDialogFragment extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * One row per choice string, drawn with the platform's selectable list item layout.
     */
    final class ChoiceAdapter extends ArrayAdapter<String> {

        public ChoiceAdapter(Context context, String[] choices) {
            super(context, android.R.layout.simple_selectable_list_item, choices);
        }
    }

    /**
     * Argument key for the choices array; the title, message and callback id use literal keys in
     * the same bundle.
     */
    public static final String CHOICES_KEY = "i";

    /**
     * Creates an alert dialog fragment
     *
     * @param title          Dialog's title. This can be null
     * @param message        Dialog's body text.
     * @param choices        Array of strings for the list of choices.
     * @param statusCallback The status callback to send back up if the user selects one of the choices.
     */
    public static ChoiceDialogFragment newInstance(String title, String message, String[] choices, int statusCallback) {
        ChoiceDialogFragment f = new ChoiceDialogFragment();

        Bundle args = new Bundle();
        // The title is stored only when it is non-null and non-empty, so onCreateDialog gets null
        // for it and builds the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        args.putString("message", message);
        args.putStringArray(CHOICES_KEY, choices);
        args.putInt("statusCallback", statusCallback);
        f.setArguments(args);

        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fragment and its arguments across configuration
        // changes.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog made by super is discarded; the AlertDialog built below is the one returned.
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_simple_dialog, null ,false);

        ListView choicesView = (ListView) v.findViewById(R.id.dlg_choices);
        Context context = getActivity();
        if (context == null) {
            // fall back to the application's current activity when detached
            context = KurogoApplication.getInstance().currentActivity;
        }

        String[] choices = null;
        if (args != null) {
            // If the bundle has no choices key this is null, and the adapter is built from it as
            // it is.
            choices = args.getStringArray(CHOICES_KEY);
            choicesView.setAdapter(new ChoiceAdapter(getContext(), choices));
        }

        AlertDialog.Builder builder;

        String title = null;
        String message = null;

        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
        }

        // Set whether or not arguments exist, so any row tap reaches onItemClick.
        choicesView.setOnItemClickListener(this);
        // The two branches differ only in setTitle; both are cancelable and pass the message even
        // when it is null.
        if (title != null) {
            builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(true).setView(v);
        } else {
            builder = new AlertDialog.Builder(context).setMessage(message).setCancelable(true).setView(v);
        }

        return builder.create();
    }

    /**
     * Called when a selection is made from the list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The response holds only the position, e.g. tapping the third row sends {"button":2}.
        JSONObject responseJSON = new JSONObject();
        try {
            responseJSON.put("button", position);
            // When detached or without arguments no callback is sent, but the dialog is still
            // dismissed; the cast requires the host to be a ModuleActivity.
            if (getActivity() != null && getArguments() != null) {
                ModuleActivity activity = (ModuleActivity) getActivity();
                // newInstance always stores this key; getInt would give 0 if it were absent.
                int statusCallback = getArguments().getInt("statusCallback");
                activity.sendApiCallback(statusCallback, responseJSON, null);
            }
            dismiss();
        } catch (JSONException e) {

        }
    }
}
