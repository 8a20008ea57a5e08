/*
 * Forwards a notification tap to ModuleActivity and finishes itself.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class NotificationActivity extends AppCompatActivity {
    public static final String TAG = NotificationActivity.class.getSimpleName();
    
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        String url = null;
        if (bundle != null) {
            url = bundle.getString("url", "");
        }
        // A missing or empty url falls back to ModuleActivity with no extras. Otherwise the url
        // goes both into createIntent and under TAG, along with a STATE marker.
        if (bundle != null && url != null && !url.isEmpty()) {
            Intent intent = ModuleActivity.createIntent(this, url);
            intent.putExtra(TAG, url);
            intent.putExtra("STATE", "STATE_NOTIFICATION_RECEIVED");
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this,ModuleActivity.class);
            Log.w(TAG,"notification activity did not send url to open");
            startActivity(intent);
            finish();
        }
    }
}
