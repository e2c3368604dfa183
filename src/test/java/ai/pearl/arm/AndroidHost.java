package ai.pearl.arm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Host part: what Android does around the app and Robolectric leaves out. Engines come from
 * stubs/engines; started services get one live instance per class, destroyed after stopSelf, and
 * are listed to ActivityManager; activity intents within the app are opened and others kept for
 * the caller; the main looper and SystemClock move with real time while pump runs.
 */
public final class AndroidHost {
    public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> external = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private long clock = System.nanoTime();
    private int startId;

    public AndroidHost() {
        app.getApplicationInfo().nativeLibraryDir = new File(STUBS, "engines").getPath();
        // The app's singletons would otherwise keep an earlier test's application.
        for (Class<?> type : new Class<?>[]{AppUpdater.class, AppLogs.class, EarningsRepository.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException missing) {
                throw new IllegalStateException(missing);
            }
        }
        // The installed package and the served update carry the same signer; Robolectric reads
        // no signer from an archive, so the served APK's parsed info is given for the files that
        // AppUpdater verifies.
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).setCanRequestPackageInstalls(false);
        SigningInfo signer = new SigningInfo();
        shadowOf(signer).setSignatures(new Signature[]{new Signature("5ab1e51a")});
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        PackageInfo update = packages.getPackageArchiveInfo(new File(STUBS, "web/generated/update.apk").getPath(), 0);
        if (update != null) {
            update.signingInfo = signer;
            File updates = new File(app.getFilesDir(), "updates");
            for (String name : new String[]{"download.part", "ready.apk"})
                shadowOf(packages).setPackageArchiveInfo(new File(updates, name).getPath(), update);
        }
        // A phone on battery, discharging at 450 mA.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -450_000);
        heat(PowerManager.THERMAL_STATUS_NONE, 31);
    }

    /** The phone's heat: the thermal status PowerManager reports and the battery's temperature. */
    public void heat(int status, double batteryCelsius) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(status);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) Math.round(batteryCelsius * 10))
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3_900).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** The unknown-sources permission, as the user sets it in Settings. */
    public void allowInstalls(boolean allowed) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** The user leaves the app and comes back to it. */
    public void returnToApp() {
        activities.get(activities.size() - 1).pause().resume();
        step();
    }

    /**
     * PackageInstaller's outcome for the committed session, sent as Android does through the
     * PendingIntent the app passed: first pending user action with the confirmation intent, then,
     * once the user confirms, success or failure.
     */
    public void installOutcome(boolean success) {
        int session = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getInt("session_id", -1);
        if (session < 0) throw new AssertionError("No committed install session");
        Intent target = new Intent(app, UpdateInstallReceiver.class).setAction("ai.pearl.arm.UPDATE_RESULT." + session);
        PendingIntent result = PendingIntent.getBroadcast(app, session, target, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (result == null) throw new AssertionError("No install result receiver");
        for (int status : new int[]{PackageInstaller.STATUS_PENDING_USER_ACTION,
                success ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED}) {
            Intent outcome = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
                outcome.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            try {
                result.send(app, 0, outcome);
            } catch (PendingIntent.CanceledException cancelled) {
                throw new AssertionError(cancelled);
            }
            step();
        }
    }

    /** Opens the activity that the manifest's MAIN/LAUNCHER intent resolves to. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("No launcher activity in the manifest");
        open(main.setClassName(app, found.get(0).activityInfo.name));
        return activity();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().stop();
            for (ActivityController<? extends Activity> existing : activities)
                if (existing.get().getClass() == type) {
                    activities.remove(existing);
                    activities.add(existing);
                    existing.restart().resume();
                    return;
                }
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** The activity on top. */
    public Activity activity() {
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the app for the given real time. */
    public void pump(double seconds) {
        until(() -> false, seconds);
    }

    /** Runs the app until the condition holds; false when the time ran out first. */
    public boolean until(BooleanSupplier condition, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return false; }
        }
    }

    private void step() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) deliver(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                if (!activity().getClass().getName().equals(component.getClassName())) open(intent);
            } else external.add(intent);
        }
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> controller : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, controller.get().getClass());
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException missing) {
            throw new IllegalStateException(missing);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The document picker: answers the last ACTION_CREATE_DOCUMENT request with a new document and
     * returns once the app's toast tells that its background write ended.
     */
    public ByteArrayOutputStream pickDocument() {
        int toasts = ShadowToast.shownToastCount();
        Intent request = external.remove(external.size() - 1);
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) throw new AssertionError("No document request: " + request);
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, content);
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        until(() -> ShadowToast.shownToastCount() > toasts, 10);
        return content;
    }

    /** The user taps the action with this title on a notification the app shows. */
    public void notificationAction(String title) throws PendingIntent.CanceledException {
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions)
                if (title.contentEquals(action.title)) {
                    action.actionIntent.send();
                    step();
                    return;
                }
        throw new AssertionError("No notification action: " + title);
    }

    /** The live instance of a service class, or null. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The window a user sees: the dialog on top when one shows, else the activity. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity().getWindow().getDecorView();
    }

    /** Clicks the visible view with exactly this text, waiting a few seconds for it to show. */
    public void tap(String text) {
        Match label = v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
        until(() -> find(window(), label) != null, 3);
        View view = find(window(), label);
        if (view == null) throw new AssertionError("Nothing to tap: " + text + "\n" + screen());
        view.performClick();
        step();
    }

    /** Types into the field with this description. */
    public void type(String description, String text) {
        EditText field = (EditText) find(window(), v -> v instanceof EditText && description.contentEquals(v.getContentDescription()));
        if (field == null) throw new AssertionError("No field: " + description);
        field.setText(text);
    }

    /** Picks a position in the selector with this description. */
    public void select(String description, int position) {
        Spinner spinner = (Spinner) find(window(), v -> v instanceof Spinner && description.contentEquals(v.getContentDescription()));
        if (spinner == null) throw new AssertionError("No selector: " + description);
        spinner.setSelection(position);
        step();
    }

    private interface Match { boolean test(View view); }

    private static View find(View view, Match match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /** What the screen shows, top to bottom: texts, [buttons], fields and selectors. */
    public String screen() {
        StringBuilder out = new StringBuilder().append(activity().getTitle()).append(" (action bar)\n");
        dump(activity().findViewById(android.R.id.content), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("--- dialog ---\n");
            dump(dialog.getWindow().getDecorView(), out);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.append("--- last toast: ").append(toast).append('\n');
        return out.toString();
    }

    private static void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            out.append(view.getContentDescription()).append(": ").append(((EditText) view).getText()).append("_\n");
        } else if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            out.append(view.getContentDescription()).append(": ").append(item).append(" ▾\n");
        } else if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof android.widget.Button) out.append('[').append(text).append("]\n");
            else if (!text.isEmpty()) out.append(text).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Stops what still runs, so the next test starts clean. */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
        until(() -> !QuantusService.running && !SessionState.read(app).optBoolean("active", false), 10);
        if (activities.isEmpty()) return;
        activities.get(activities.size() - 1).pause().stop();
        for (ActivityController<? extends Activity> controller : activities) controller.destroy();
        activities.clear();
    }
}
