/*
 * Tests native plugins through a DemoPlugin activity that declarePlugin registers with the package
 * manager before each test, with a name and version in its metadata. Each test opens a page with
 * BridgeTest helpers and taps or opens a link that starts the plugin. runPlugin then builds the
 * started DemoPlugin with Robolectric and hands its result code and intent back to ModuleActivity.
 * The tests check the request codes, the URL shown from a plugin route's result, the JavaScript
 * callback text a calling page receives, the error answer for unusable results, and plugin-exists
 * lookups by name and version.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.start.Host;

/** Job 16: plugins, with the demo plugin declared as a manifest would declare it. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Before
    public void declarePlugin() {
        // Registration stands in for a manifest entry: activity class, package and the two
        // metadata values the app reads.
        ActivityInfo info = new ActivityInfo();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = DemoPlugin.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", "demo");
        // android:value="1" in a manifest comes as an integer
        info.metaData.putInt("com.welbemex.PluginVersion", 1);
        // From here package manager queries find DemoPlugin as an activity of the app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        // Points DemoPlugin at the main site, so the URL it returns lies on that site.
        DemoPlugin.site = Host.server().baseUrl("main");
    }

    /** Runs the plugin the app started and hands its result back to the app. */
    static ShadowActivity.IntentForResult runPlugin(ModuleActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // setup runs create, start and resume; the result code and intent DemoPlugin has set by
        // then are read next.
        DemoPlugin plugin = Robolectric.buildActivity(DemoPlugin.class, started.intent).setup().get();
        // The result goes back under the started intent, as the system would match it to the
        // request.
        shadowOf(activity).receiveResult(started.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        return started;
    }

    @Test
    public void aPluginRouteStartsThePluginAndShowsItsResultUrl() {
        ModuleActivity activity = BridgeTest.page("links");
        BridgeTest.tap(activity, "plugin");
        ShadowActivity.IntentForResult started = runPlugin(activity);
        // A plugin route starts the plugin with request code 45, while a page's plugin call below
        // uses 999.
        assertEquals(45, started.requestCode);
        assertEquals(DemoPlugin.class.getName(), started.intent.getComponent().getClassName());
        // The result URL expected from the plugin: site + "/news/story?item=42".
        String story = DemoPlugin.site + "/news/story?item=42";
        assertTrue(Host.runUntil(() -> story.equals(Host.pageUrl(activity)), 30000));
    }

    @Test
    public void aPluginCalledFromAPageReturnsItsResultToThePage() {
        ModuleActivity activity = BridgeTest.page("bridge");
        BridgeTest.tap(activity, "plugin-call");
        assertEquals(999, runPlugin(activity).requestCode);
        // Callback form: call id 9, null for the error, then the plugin's result object.
        assertEquals("kurogo.nativeAPICallback(9, null, {\"scanned\":\"42\"})", BridgeTest.answer(activity));
    }

    @Test
    public void aPluginResultThatIsNoJsonOrMissingAnswersThePageWithAnError() {
        ModuleActivity activity = BridgeTest.page("bridge");
        // Two unusable results: a result_data extra that is not JSON, and an intent with no
        // result_data extra at all.
        for (Intent result : new Intent[] {
                new Intent().putExtra("webbridge.plugin.result_data", "scanned 42"),
                new Intent().putExtra("scanned", "42")}) {
            BridgeTest.tap(activity, "plugin-call");
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            // The result is delivered directly, with RESULT_OK, instead of running DemoPlugin.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
            // Both answers put an error object with code -1 in the error position of call 9.
            assertTrue(BridgeTest.answer(activity).startsWith("kurogo.nativeAPICallback(9, {\"code\":-1,"));
        }
    }

    @Test
    public void pluginExistsAnswersFromTheRegistry() {
        ModuleActivity activity = BridgeTest.page("bridge");
        // Reads the plugin-exists link's address from the page, so it can be varied below.
        String exists = BridgeTest.link(activity, "plugin-exists");
        BridgeTest.open(activity, exists);
        // The registered name "demo" at version 1 answers call 8 with {"scan":true}.
        assertEquals("kurogo.nativeAPICallback(8, null, {\"scan\":true})", BridgeTest.answer(activity));
        String notFound = "kurogo.nativeAPICallback(8, {\"code\":404,\"title\":\"Plugin not found\",\"message\":\"\"}, null)";
        // Another plugin name, or a version other than the registered 1, gets the same 404 answer.
        BridgeTest.open(activity, exists.replace("/demo", "/maps"));
        assertEquals(notFound, BridgeTest.answer(activity));
        BridgeTest.open(activity, exists.replace("_kgourl_version=1", "_kgourl_version=2"));
        assertEquals(notFound, BridgeTest.answer(activity));
    }
}
