/*
 * Turns a people/add bridge request into an Android insert Intent for a new contact, prefilling
 * name, email, phone and job title from the request parameters. execute() launches the contacts
 * editor through startActivityForCallback with this handler as the target. onActivityResult()
 * reports {"added": true} to the page only when the editor returns RESULT_OK.
 */
package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactAddHandler
    extends WebBridgeHandler
{
    public static final String TAG = ContactAddHandler.class.getSimpleName();

    protected ContactAddHandler(KgoUrl request, ModuleActivity parentActivity) {
        super(request, parentActivity);
    }

    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        // A cancelled or failed edit, or a released activity, sends no callback at all.
        if (resultCode == Activity.RESULT_OK && this.activityRef.get() != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("added", true);
                this.activityRef.get().sendApiCallback(this.callbackId, result, null);

            } catch (JSONException e) {}
        }
    }

    @Override
    public final void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Intent addContact = new Intent(Intent.ACTION_INSERT);
        addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // A full "name" wins over the split parts. Otherwise firstname "Ada" and lastname
        // "Lovelace" give "Ada Lovelace", either part alone is used as is, and with neither the
        // NAME extra is put with a null value.
        if (this.getRequest().hasParam("name")) {
            addContact.putExtra(ContactsContract.Intents.Insert.NAME, this.getRequest().getParam("name"));

        } else {
            String firstname = this.getRequest().getParam("firstname");
            String lastname = this.getRequest().getParam("lastname");
            if (firstname != null) {
                if (lastname != null) {
                    addContact.putExtra(ContactsContract.Intents.Insert.NAME, firstname + " " + lastname);
                } else {
                    addContact.putExtra(ContactsContract.Intents.Insert.NAME, firstname);
                }
            } else {
                addContact.putExtra(ContactsContract.Intents.Insert.NAME, lastname);
            }
        }
        if (this.getRequest().hasParam("email")) {
            addContact.putExtra(ContactsContract.Intents.Insert.EMAIL, this.getRequest().getParam("email"));
        }
        if (this.getRequest().hasParam("phone")) {
            addContact.putExtra(ContactsContract.Intents.Insert.PHONE, this.getRequest().getParam("phone"));
        }
        if (this.getRequest().hasParam("title")) {
            addContact.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, this.getRequest().getParam("title"));
        }
        // This extra asks the contacts editor to finish after saving, so control comes back to
        // this activity and onActivityResult() receives the result.
        addContact.putExtra("finishActivityOnSaveCompleted", true);

        activity.startActivityForCallback(addContact, this, 8);
    }
}
