package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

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
        Path data = Files.createTempDirectory("site-data");
        Path from = Paths.get("stubs/site-server/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path sites = data.resolve("sites.json");
        Files.write(sites, new String(Files.readAllBytes(sites), StandardCharsets.UTF_8)
                .replace("\"parentId\": \"kurogo_messaging\"}", "\"parentId\": \"kurogo_messaging\"},\n    {\"id\": \"about\"}")
                .getBytes(StandardCharsets.UTF_8));
        Host.stopServer();
        System.setProperty("siteserver.data", data.toString());
        try {
            ModuleActivity activity = Host.launch().get();
            assertTrue(Host.runUntil(() -> Host.homeShown(activity), 30000));
            assertEquals("messages", KurogoSite.getMessagingModuleId());
        } finally {
            Host.stopServer();
            System.clearProperty("siteserver.data");
        }
    }
}
