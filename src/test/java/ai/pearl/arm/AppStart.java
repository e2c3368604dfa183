package ai.pearl.arm;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the app from its launcher intent under Robolectric with the host part, runs it
 * a few seconds and prints the screen. -Dstart.script takes a user's steps separated by ';':
 * type:FIELD=TEXT, select:SELECTOR=POSITION, tap:TEXT, wait:SECONDS, screen, and the system's
 * part: heat:STATUS,BATTERY_C, pick, allow, installer:ok|fail, notification:ACTION.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        host.pump(Double.parseDouble(System.getProperty("start.seconds", "3")));
        String script = System.getProperty("start.script", "");
        for (String step : script.isEmpty() ? new String[0] : script.split(";")) {
            String[] parts = step.trim().split(":", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "type": host.type(argument.split("=", 2)[0], argument.split("=", 2)[1]); break;
                case "select": host.select(argument.split("=", 2)[0], Integer.parseInt(argument.split("=", 2)[1])); break;
                case "tap": host.tap(argument); break;
                case "wait": host.pump(Double.parseDouble(argument)); break;
                case "screen": System.out.println(host.screen()); break;
                case "heat": host.heat(Integer.parseInt(argument.split(",")[0]), Double.parseDouble(argument.split(",")[1])); break;
                case "pick": System.out.println(host.pickDocument().toString("UTF-8")); break;
                case "allow": host.allowInstalls(true); host.returnToApp(); break;
                case "installer": host.installOutcome(argument.equals("ok")); break;
                case "notification": host.notificationAction(argument); break;
                default: throw new IllegalArgumentException("Unknown step: " + step);
            }
            System.out.println("> " + step);
        }
        host.pump(0.2);
        System.out.println(host.screen());
        for (android.content.Intent intent : host.external) System.out.println("--- opened outside the app: " + intent);
        host.close();
    }
}
