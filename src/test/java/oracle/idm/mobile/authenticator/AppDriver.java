package oracle.idm.mobile.authenticator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import idserver.IdentityServer;
import keystore.AndroidKeyStoreProvider;

/**
 * The host's part of a run: opens the launcher activity as a tap on the launcher icon would, and
 * starts each screen the app asks for, as the system would.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public AppDriver() {
        AndroidKeyStoreProvider.install(app); // as the platform does on a device
        // Robolectric keeps static state between tests: forget the singletons of the app before, and
        // the local broadcasts with the receivers of its screens ("class#field" where not "instance")
        for (String singleton : new String[] {"oracle.idm.mobile.authenticator.policy.PolicyManager",
                "notification.push.PushRegistrationManager", "oracle.idm.mobile.authenticator.notification.PullNotificationManager",
                "oracle.idm.mobile.authenticator.configuration.KeyStoreManager", "oracle.idm.mobile.auth.AuthFlowController",
                "oracle.idm.mobile.auth.local.OMAuthenticationManager", "com.google.firebase.iid.FirebaseInstanceId",
                "android.support.v4.content.LocalBroadcastManager#mInstance"}) {
            try {
                String[] name = (singleton + "#instance").split("#");
                Field instance = Class.forName(name[0]).getDeclaredField(name[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the intent's activity, then every activity it starts in turn, and returns the last. */
    public Activity start(Intent intent) {
        Activity top = null;
        while (intent != null) {
            top = open(intent);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null && top != null) {
                intent = shadowOf(top).getNextStartedActivity();
            }
        }
        return top != null ? top : current();
    }

    /** Lets the main looper run, ends the finished screens, then starts whatever the app asked for meanwhile (services first). */
    public Activity settle() {
        shadowOf(Looper.getMainLooper()).idle();
        closeFinished();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            startService(service);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null && current() != null) {
            intent = shadowOf(current()).getNextStartedActivity();
        }
        return intent != null ? start(intent) : current();
    }

    /**
     * Takes each finished screen through pause, stop and destroy, as the system does; the top screen
     * that a finished one covered resumes again.
     */
    private void closeFinished() {
        ActivityController<? extends Activity> top = null;
        boolean uncovered = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                uncovered |= top == null && screen.get().isResumed();
                screen.close();
                screens.remove(i);
            } else if (top == null) {
                top = screen;
            }
        }
        if (uncovered && top != null && top.get().isResumed()) {
            top.pause().resume();
        }
    }

    /** Hands a push message (its data) to the app as the push service does, to the service the manifest names for it. */
    public Activity push(Bundle data) {
        app.startService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(data));
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run (its background work on real threads, the main looper, the services and screens
     * it starts) until the check holds, for the given time at most; then settles once more.
     */
    public Activity await(long millis, Callable<Boolean> check) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !check.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            settle();
        }
        assertTrue("timed out", check.call());
        return settle();
    }

    /** Calls the identity server stand-in's admin API and returns the answer's body (the error body from 400 on). */
    public static String admin(IdentityServer server, String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The top screen that is not finishing. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) {
        try {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : target != null ? target.activityInfo.name : ""; // "": not an app of this device
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            screens.add(controller);
            controller.create();
            if (!controller.get().isFinishing()) { // as on a device: a screen that finishes in onCreate goes no further
                controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            return null; // outside the app, such as the device's home screen
        }
    }

    /** The texts of the visible text views of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
