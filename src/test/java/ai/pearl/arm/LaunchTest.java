package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensThePearlScreen() {
        AndroidHost host = new AndroidHost();
        assertEquals(MainActivity.class, host.launch().getClass());
        host.pump(0.3);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Ready to start") && screen.contains("[Start]")
                && screen.contains("PEARL or PEARL+NOCK address"));
        host.close();
    }
}
