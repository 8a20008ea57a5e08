/*
 * Tests quick sign-in with a fingerprint or the screen lock. signInAndOptIn makes the device
 * secure, with or without a fingerprint. It signs in with the password, accepts the opt-in dialog
 * and runs the EncryptServiceV23 intent the app started, ending on /account. Most tests then end
 * the server sessions so the next visit needs signing in again. They drive the fingerprint prompt
 * through ShadowFingerprintManager or the device-credential screen through the activity's
 * started-for-result intents, then check the page shown and the requests the server saw. Others
 * check that sign-out removes the stored keys and how LoginCallback treats a return-API answer.
 * SignInTest supplies the sign-in, tap and page helpers.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.IOException;
import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppSettings;
import welbemex.kurogo.fragment.FingerprintOptInDialog;
import welbemex.kurogo.fragment.LoginFragment;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.network.LoginCallback;
import welbemex.kurogo.start.Host;

/** Job 11: quick sign-in with fingerprint or screen lock. */
@RunWith(RobolectricTestRunner.class)
public class QuickSignInTest {

    /**
     * Base URL of the main site, read when each test instance is made.
     */
    private final String site = Host.server().baseUrl("main");

    @Test
    public void nextSignInTakesTheFingerprintWithoutThePassword() throws IOException {
        ModuleActivity activity = signInAndOptIn(true);
        // With sessions ended the next protected page needs signing in, which brings up the
        // stored-key route.
        Host.server().endSessions();
        SignInTest.tap(activity, site + "/account");
        // Waits for the fingerprint prompt, shown as the dialog fragment tagged KEY_LOGIN.
        dialog(activity, LoginActivity.KEY_LOGIN);
        fingerprints().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the success animation
        // Signed in again as alice without typing the password.
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/account"), 30000));
        assertTrue(SignInTest.page(activity).contains("Signed in as Alice Liddell (alice)."));
        // Only the password sign-in in signInAndOptIn posted to /app/login; the fingerprint
        // sign-in made no such post.
        assertEquals(1, Host.server().requests().stream().filter(r -> r.startsWith("POST /app/login")).count());
    }

    @Test
    public void failedFingerprintLeavesThePasswordRoute() throws IOException {
        ModuleActivity activity = signInAndOptIn(true);
        Host.server().endSessions();
        SignInTest.tap(activity, site + "/account");
        AlertDialog dialog = dialog(activity, LoginActivity.KEY_LOGIN);
        fingerprints().authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure message appears inside the prompt itself.
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.fingerprint_auth_failed)));
        // The negative button leaves the prompt for the password form.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SignInTest.signInOnLoginPage(activity, "alice", "wonderland");
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/account"), 30000));
    }

    @Test
    public void cancelledFingerprintGoesBackToThePageBeforeSignedOut() throws IOException {
        ModuleActivity activity = signInAndOptIn(true);
        // Visiting /home first gives a page to go back to when the prompt is cancelled.
        SignInTest.tap(activity, site + "/home");
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/home"), 30000));
        Host.server().endSessions();
        SignInTest.tap(activity, site + "/account");
        AlertDialog prompt = dialog(activity, LoginActivity.KEY_LOGIN);
        // under the prompt the signed-out user sees the page before, not a stored signed-in page
        assertTrue(SignInTest.shown(activity, "/home"));
        // Presses the prompt's positive button, then allows 5 s for any new prompt or page change.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> false, 5000);
        Fragment again = activity.getSupportFragmentManager().findFragmentByTag(LoginActivity.KEY_LOGIN);
        // Passes if no fragment with the tag exists, or if it is not a dialog fragment showing its
        // dialog.
        assertFalse(again instanceof DialogFragment && ((DialogFragment) again).getDialog().isShowing());
        assertTrue(SignInTest.shown(activity, "/home"));
    }

    @Test
    public void cancelledDeviceCredentialOpensTheAuthFailedPage() throws IOException {
        ModuleActivity activity = signInAndOptIn(false);
        Host.server().endSessions();
        SignInTest.tap(activity, site + "/account");
        ShadowActivity shadow = shadowOf(activity);
        // The device-credential screen is started for a result, up to 30 s after the tap.
        assertTrue(Host.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 30000));
        ShadowActivity.IntentForResult credential = shadow.getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.intent.getAction());
        // The screen lock confirmation uses request code 21.
        assertEquals(21, credential.requestCode);
        // Cancelled, with no data.
        shadow.receiveResult(credential.intent, Activity.RESULT_CANCELED, null);
        Intent next = shadow.getNextStartedActivity();
        // The next started activity gets the site's loginfailed page as its url extra, and this
        // activity finishes.
        assertEquals(site + "/loginfailed", next.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenLockRemovedAfterOptInLeavesThePasswordRoute() throws IOException {
        ModuleActivity activity = signInAndOptIn(false);
        Host.server().endSessions();
        // Screen lock removed after opting in, so the stored keys cannot be used.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(false);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        SignInTest.tap(activity, site + "/account");
        SignInTest.signInOnLoginPage(activity, "alice", "wonderland");
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/account"), 30000));
    }

    @Test
    public void deviceCredentialForATabLoginSignsInOnceThoughTheLoginScreenResumesAgain() throws IOException {
        ModuleActivity activity = signInAndOptIn(false);
        Host.server().endSessions();
        // A tab's login page takes the device-credential route as well.
        SignInTest.tap(activity, site + "/account/tab");
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(Host.runUntil(() -> shadow.peekNextStartedActivityForResult() != null, 30000));
        ShadowActivity.IntentForResult credential = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(credential.intent, Activity.RESULT_OK, null);
        Intent login = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Only requests made from here on are counted below.
        int before = Host.server().requests().size();
        // the login screen is left and shown again (the screen turned off and on) before the answer
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().pause().resume().get();
        assertTrue(Host.runUntil(screen::isFinishing, 30000));
        // One more second lets a second token request show up if the extra resume made one.
        Host.runUntil(() -> false, 1000);
        // Exactly one logintoken request, though the login screen resumed twice.
        assertEquals(1, Host.server().requests().stream().skip(before).filter(r -> r.startsWith("GET /app/kurogo/logintoken.json")).count());
    }

    @Test
    public void signOutClearsTheStoredKeys() throws IOException {
        ModuleActivity activity = signInAndOptIn(true);
        // The preference key is "local" with the host appended.
        String key = FingerprintOptInDialog.appendHostToKey("local");
        assertTrue(AppSettings.getPreferences().contains(EncryptServiceV23.KEY_PREFIX + key));
        // The default "logintoken" would contain the word, so this also proves the key holds a
        // stored value, and one that is not the plain word.
        assertFalse(AppSettings.getPreferences().getString(key, "logintoken").contains("logintoken")); // stored encrypted
        SignInTest.signOut(activity);
        assertFalse(AppSettings.getPreferences().contains(key));
        assertFalse(AppSettings.getPreferences().contains(EncryptServiceV23.KEY_PREFIX + key));
        SignInTest.tap(activity, site + "/account");
        // After sign-out the account page shows the password login fragment, not the quick sign-in
        // prompt.
        assertTrue(Host.runUntil(() -> activity.getCurrentContentFragment() instanceof LoginFragment, 30000));
    }

    @Test
    public void returnApiAnswerWithAHashButNoSuccessValueOpensItsReturnUrl() throws IOException {
        ModuleActivity activity = SignInTest.start().get();
        // A secure screen lock is the only quick sign-in setting made here.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The answer has returnURL, action "login" and a logintoken hash, but no success value.
        String answer = "{\"response\":{\"returnURL\":\"" + site + "/about\",\"action\":\"login\",\"hash\":\""
                + site + "/kurogo/logintoken.json?token=t\"}}";
        // the answer as the return API's call hands it to the app's callback
        new LoginCallback(activity, new Bundle(), AppSettings.getPreferences()).onResponse(null, new Response.Builder()
                .request(new Request.Builder().url(site + "/kurogo/loginreturn.json").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(ResponseBody.create(MediaType.parse("application/json"), answer)).build());
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/about"), 30000));
    }

    /** A device with a screen lock (and a fingerprint): sign in, accept the opt-in, its service run. */
    static ModuleActivity signInAndOptIn(boolean fingerprint) throws IOException {
        ModuleActivity activity = SignInTest.start().get();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // The fingerprint feature, the hardware and one enrolled fingerprint all follow the flag;
        // without it no fingerprint is enrolled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, fingerprint);
        fingerprints().setIsHardwareDetected(fingerprint);
        fingerprints().setDefaultFingerprints(fingerprint ? 1 : 0);
        SignInTest.signIn(activity, "alice", "wonderland");
        // Accepts the opt-in offered after the password sign-in.
        dialog(activity, FingerprintOptInDialog.TAG).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric only records started services, so the service is built from the captured
        // intent and its handleIntent run here.
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 30000));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(EncryptServiceV23.class, service).handleIntent();
        // The flow ends back on /account.
        assertTrue(Host.runUntil(() -> SignInTest.shown(activity, "/account"), 30000));
        return activity;
    }

    /** The dialog of the dialog fragment with this tag, once shown. */
    static AlertDialog dialog(ModuleActivity activity, String tag) {
        // Polls up to 30 s until the fragment with this tag is a dialog fragment whose dialog
        // exists and shows.
        assertTrue(Host.runUntil(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        }, 30000));
        // A cast: the dialog must be an AlertDialog, which callers need for its buttons.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static ShadowFingerprintManager fingerprints() {
        // Shadow of the app's FingerprintManager, used to set hardware and enrolment and to end
        // authentication.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }
}
