/*
 * Launches the app against the local site server and checks the first start: the home page's URL
 * and title, the home URL saved from hello, and a hello.json request on the server. The second
 * test serves edited site data and afterwards stops the server and clears its system property.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.config.KurogoSite;
import welbemex.kurogo.start.Host;

/** Job 1: the splash, hello and the home page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheHomePageWithItsTitle() {
        ModuleActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
        String home = Host.server().baseUrl("main") + "/home";
        assertEquals(home, Host.pageUrl(activity));
        assertEquals("Main Campus", Host.title(activity).toString());
        // hello's answer is saved for the next start
        assertEquals(home, KurogoSite.getHomeUrl());
        assertTrue(Host.server().requests().stream().anyMatch(r -> r.contains("/app/kurogo/hello.json")));
    }

    @Test
    public void aModuleWithoutParentAfterTheMessagingModuleLeavesItsId() throws Exception {
        // the stand-in serves a copy of its data whose module list ends with a module without parent
        Path data = Host.serveACopyOfTheSiteData();
        Path sites = data.resolve("sites.json");
        // The edit adds {"id": "about"} after the entry whose parentId is kurogo_messaging. If
        // that exact text is absent, nothing changes and the test runs on the plain data.
        Files.write(sites, new String(Files.readAllBytes(sites), StandardCharsets.UTF_8)
                .replace("\"parentId\": \"kurogo_messaging\"}", "\"parentId\": \"kurogo_messaging\"},\n    {\"id\": \"about\"}")
                .getBytes(StandardCharsets.UTF_8));
        try {
            ModuleActivity activity = Host.launch().get();
            assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
            assertEquals("messages", KurogoSite.getMessagingModuleId());
        } finally {
            // This runs even when an assertion fails, so no later test in this JVM gets the edited
            // data through this property.
            Host.stopServer();
            System.clearProperty("siteserver.data");
        }
    }
}
