/*
 * Launches the activity that the manifest's MAIN/LAUNCHER intent resolves to. It checks that this
 * is MainActivity, that the screen shows the ready state, the Start button and the address field,
 * and that notification permission was requested.
 */
package ai.pearl.arm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensThePearlScreen() {
        AndroidHost host = new AndroidHost();
        android.app.Activity launched = host.launch();
        assertEquals(MainActivity.class, launched.getClass());
        // Lets the main looper run posted work for 0.3 s before the screen is read.
        host.pump(0.3);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Ready to start") && screen.contains("[Start]")
                && screen.contains("PEARL or PEARL+NOCK address"));
        // Android 13 and later: the sessions' notification needs the user's permission.
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launched).getLastRequestedPermission().requestedPermissions[0]);
        host.close();
    }
}
