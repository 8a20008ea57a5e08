/*
 * The start's run under Robolectric, the app's host here: the launcher activity started as Android
 * would, left to run until the home page is shown; then what the screen shows is printed and a
 * picture of the window saved (target/start.png).
 */
package welbemex.kurogo.start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import welbemex.kurogo.activity.ModuleActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        ModuleActivity activity = Host.launch().get();
        boolean shown = Host.runUntil(() -> Host.homeShown(activity), 60000);
        System.out.println(shown ? "The home page is shown." : "The home page was not shown in time.");
        System.out.print(Host.describe(activity));
        File png = new File("target/start.png");
        Host.savePng(activity, png);
        System.out.println("picture of the window: " + png.getPath());
        if (!shown) {
            throw new AssertionError("the home page was not shown");
        }
    }
}
