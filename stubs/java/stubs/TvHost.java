/*
 * Services asked for with startService or stopService are only recorded until
 * handleServiceRequests runs, which turnUntil calls on each pass, whereas Android starts and stops
 * them by itself; until that call, service() gives null for them.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import mitv.ganfan.mitvhotkeyserver.R;
import mitv.ganfan.mitvhotkeyserver.SettingActivity;
import mitv.ganfan.volchangelistener.ToastView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the TV system around the app, under Robolectric: it registers the UART device
 * stand-in, creates the services the app asks to start (resolving implicit intents through the
 * manifest) and destroys those it asks to stop, presses the remote's keys, and keeps the main
 * looper turning in step with real time. main() is the README's start command.
 */
public class TvHost {
    private static UartService uart;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Set<View> seenWindows = new HashSet<>();
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private int seenAndroidToasts;
    private int startId;

    public TvHost() {
        ShadowServiceManager.clear();
        ServiceManager.addService(UartService.NAME, uart());
    }

    /** One UART device for the whole run, as MstarManager keeps the first one it finds. */
    public static UartService uart() {
        if (uart == null) uart = new UartService();
        return uart;
    }

    /** Creates (once) and starts each service asked for, and destroys each one asked to stop. */
    public void handleServiceRequests() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = resolve(intent);
            ServiceController<? extends Service> sc = running.get(cls);
            if (sc == null) {
                sc = Robolectric.buildService(serviceClass(cls), intent).create();
                running.put(cls, sc);
            }
            // startId here counts across all services of the host, while Android numbers the
            // starts of each service separately; flags are always 0.
            sc.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = running.remove(resolve(intent));
            if (sc != null) sc.destroy();
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = running.get(cls.getName());
        return sc == null ? null : cls.cast(sc.get());
    }

    /** Destroys every service still running. */
    public void stopAll() {
        for (ServiceController<? extends Service> sc : running.values()) sc.destroy();
        running.clear();
    }

    private String resolve(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn != null) return cn.getClassName();
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri == null) throw new IllegalStateException("no service for " + intent);
        return ri.serviceInfo.name;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A volume key on the remote: the music volume moves one step and observers are told. */
    public void pressVolume(boolean up) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, up ? v + 1 : v - 1, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
    }

    /** Clicks the view with that id name on the front-most window holding it. */
    public boolean click(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; id != 0 && i >= 0; i--) {
            View v = windows.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the main looper turning in step with real time until done, or for at most millis. */
    public boolean turnUntil(BooleanSupplier done, long millis) {
        long last = System.currentTimeMillis(), end = last + millis;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
            last = now;
            handleServiceRequests();
        }
        return true;
    }

    /** Texts of the project's toasts now on screen. */
    public static List<String> toastTexts() {
        List<String> texts = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w instanceof ToastView) texts.add(textIn(w));
        }
        return texts;
    }

    private static String textIn(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = textIn(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** What appeared on screen since the last call: toasts and dialogs, a line each. */
    public List<String> newOnScreen() {
        List<String> lines = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (seenWindows.add(w) && w instanceof ToastView) lines.add("toast: " + textIn(w));
        }
        seenWindows.retainAll(WindowManagerGlobal.getInstance().getWindowViews());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (seenDialogs.add(d)) lines.add("dialog: " + d.getClass().getSimpleName());
        }
        for (; seenAndroidToasts < ShadowToast.shownToastCount(); seenAndroidToasts++) {
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return lines;
    }

    /** The start command: bash stubs/start [seconds]. */
    public static void main(String[] args) {
        System.setProperty("tvhost.seconds", args.length > 0 ? args[0] : "60");
        Result r = JUnitCore.runClasses(Session.class);
        r.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** One run of the app, as the TV would start it. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            TvHost host = new TvHost();
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            host.handleServiceRequests();
            printScreen(activity);

            LinkedBlockingQueue<String> keys = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) keys.add(line.trim());
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();

            long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("tvhost.seconds"));
            System.out.println("running; type a view id (btn_start, radio3000ms, btn_3dauto, ...), up or down");
            while (System.currentTimeMillis() < end) {
                String key = keys.poll();
                if ("up".equals(key) || "down".equals(key)) {
                    host.pressVolume(key.equals("up"));
                } else if (key != null && !key.isEmpty() && !host.click(key)) {
                    System.out.println("no view " + key + " on screen");
                }
                host.turnUntil(() -> false, 50);
                host.newOnScreen().forEach(System.out::println);
            }
            host.stopAll();
        }

        private static void printScreen(SettingActivity a) {
            RadioGroup rg = a.findViewById(R.id.radioTime);
            System.out.println("settings screen:");
            System.out.println("  " + label(a.btnAutoStart));
            System.out.println("  " + label(a.btnSaveExt));
            System.out.println("  interval: " + a.getResources().getResourceEntryName(rg.getCheckedRadioButtonId())
                    + ", label \"" + ((TextView) a.findViewById(R.id.textOperateTimeout)).getText() + "\"");
        }

        private static String label(CheckBox box) {
            return "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText();
        }
    }
}
