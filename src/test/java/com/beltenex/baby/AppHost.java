package com.beltenex.baby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltenex.baby.utils.Settings;
import com.beltenex.stubserver.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Test host: launches the app as Android does and drives its main looper and background work. */
public final class AppHost {

    private AppHost() {
    }

    /** The screens started here that are not destroyed yet (Android destroys a screen once it finishes). */
    private static final java.util.List<ActivityController<? extends Activity>> LIVE = new java.util.ArrayList<>();

    /** The screens that finished and were paused, to stop and destroy. */
    private static final java.util.List<ActivityController<? extends Activity>> FINISHED = new java.util.ArrayList<>();

    /** Starts the stand-in servers and points the app's server URLs at them (setting "local_server"). */
    public static StubServers startServers() {
        newProcess();
        StubServers servers = StubServers.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("local_server", servers.baseUrl()).commit();
        return servers;
    }

    /**
     * Robolectric keeps one class loader for many tests: the app's singletons would keep the last
     * test's application (its settings, so its server port) and the PIN/lifecycle counters.
     */
    public static void newProcess() {
        LIVE.clear();
        FINISHED.clear();
        String[] singletons = {"com.beltenex.baby.utils.Settings", "com.beltenex.baby.regapi.WBRegistrationService",
                "com.beltenex.baby.regapi.WBProfileService", "com.beltenex.baby.newsletter.SubscribeService",
                "com.beltenex.baby.invite.api.WBInvitationService", "com.beltenex.baby.invite.WBInvitationManager",
                "com.beltenex.baby.invite.WBCollaboratorManager", "com.beltenex.baby.invite.CollaborationMessenger",
                "com.beltenex.baby.papix.WBPapiXManager", "com.beltenex.baby.photo.PhotoDataManager",
                "com.beltenex.baby.photo.BulkUpload", "com.beltenex.baby.appboy.BabyAppboyManager",
                "com.beltenex.baby.network.VolleyNetworking"};
        try {
            for (String name : singletons) {
                Class<?> type = Class.forName(name);
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            setStatic("com.beltenex.baby.utils.Settings", "isUserUnderAge", false);
            setStatic("com.beltenex.baby.utils.Settings", "didShowUserUnderAgeMessage", false);
            setStatic("com.beltenex.baby.ActivityLifecycleHandler", "sStartedCount", 0);
            setStatic("com.beltenex.baby.ActivityLifecycleHandler", "sWentToBackground", true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The manifest's launcher intent, started as the launcher starts it. */
    public static Activity launch() {
        // the device's free storage: the start-up unpacks content only with room to spare
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the activity the intent names, like the system does for startActivity. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            pauseFinished();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            destroyFinished();
            LIVE.add(controller);
            run(1500);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, letting background threads post back, for about the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pauseFinished();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
                destroyFinished();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Pauses the screens that finished. As on Android, a finished screen is paused before the
     * screen it started resumes, and stopped and destroyed only after that one started (start), so
     * the app's started-screen count does not drop to 0 in between.
     */
    private static void pauseFinished() {
        for (ActivityController<? extends Activity> controller : new java.util.ArrayList<>(LIVE)) {
            if (controller.get().isFinishing()) {
                LIVE.remove(controller);
                FINISHED.add(controller.pause());
            }
        }
    }

    private static void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new java.util.ArrayList<>(FINISHED)) {
            FINISHED.remove(controller);
            controller.stop().destroy();
        }
    }

    /** The next activity the app asked to start, started; null if none. */
    public static Activity followNextStart() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** What the screen shows: the activity's class and its visible texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(" [").append(text).append(']');
            } else if (hint != null && hint.length() > 0) {
                out.append(" [").append(hint).append("…]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
