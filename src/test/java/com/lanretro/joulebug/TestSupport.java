package com.lanretro.joulebug;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.pbj.carebug.R;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/**
 * What the tests share: the API server stand-in on 127.0.0.1, waiting for its replies on the
 * main looper, following started activities and screenshots under target/screens/.
 */
public final class TestSupport {

    public static ApiServer server;

    /** Classes whose static fields hold the app's process state. */
    private static final String[] STATEFUL = {
            "app.account.AppManager", "app.analytics.DialogHelper", "app.analytics.LocationHelper",
            "api.ApiEndpoints", "com.lanretro.joulebug.activity.OnboardingActivity",
            "com.lanretro.joulebug.activity.PinActivity", "com.lanretro.joulebug.activity.PinDetailActivity",
            "com.lanretro.joulebug.activity.OverlayActivity", "com.lanretro.joulebug.data.OrganizationDataProvider",
            "com.lanretro.joulebug.data.stores.ChallengeDataManager", "com.lanretro.joulebug.pages.StatsPage",
            "com.facebook.AccessToken", "com.facebook.login.LoginManager", "com.twitter.sdk.android.core.TwitterCore",
            "io.branch.referral.Branch"};

    private static Map<Field, Object> initialState;

    private TestSupport() {
    }

    /**
     * Puts the process state back as a new process has it (the files and preferences of this
     * test's app stay), then runs the application's start-up again: a restart of the app.
     */
    public static void restart() {
        // the requests still out end first, so no reply of the old process reaches the new one
        waitFor("the requests still out", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().startsWith("api.WebClient"))));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            if (initialState == null) {
                initialState = new HashMap<>();
                for (String name : STATEFUL) {
                    for (Field f : Class.forName(name).getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                        f.setAccessible(true);
                        Object v = f.get(null);
                        boolean plain = v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                                || v instanceof Collection || v instanceof Map;
                        initialState.put(f, plain ? copy(v) : null);
                    }
                }
            }
            for (Map.Entry<Field, Object> e : initialState.entrySet()) {
                e.getKey().set(null, copy(e.getValue()));
            }
            ((App) RuntimeEnvironment.getApplication()).onCreate();
            // the system creates the manifest's providers at start-up; Robolectric leaves that to the test
            Robolectric.setupContentProvider(PicassoProvider.class, "com.lanretro.joulebug.pbj.carebug.com.squareup.picasso");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) throws ReflectiveOperationException {
        if (v instanceof Collection) {
            Collection<Object> c = (Collection<Object>) v.getClass().getDeclaredConstructor().newInstance();
            c.addAll((Collection<Object>) v);
            return c;
        }
        if (v instanceof Map) {
            Map<Object, Object> c = (Map<Object, Object>) v.getClass().getDeclaredConstructor().newInstance();
            c.putAll((Map<Object, Object>) v);
            return c;
        }
        return v;
    }

    /** Starts a server with a fresh copy of the seed data; the app's base URL points at it. */
    public static ApiServer startServer() {
        stopServer();
        server = ApiServer.start();
        return server;
    }

    /** Starts a server as startServer does, on a copy of the seed data with each text replaced by the next. */
    public static ApiServer startServerWithSeed(String... replacements) {
        try {
            String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                seed = seed.replace(replacements[i], replacements[i + 1]);
            }
            Path copy = Files.write(Files.createTempFile("seed", ".json"), seed.getBytes(StandardCharsets.UTF_8));
            System.setProperty("joulebug.seed", copy.toString());
            try {
                return startServer();
            } finally {
                System.clearProperty("joulebug.seed");
                Files.delete(copy);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        noServer();
    }

    /** Without a server, requests go to a closed port on this machine, never the real host. */
    private static void noServer() {
        System.setProperty("joulebug.baseUrl", "http://127.0.0.1:9/");
        System.setProperty("joulebug.youtubeUrl", "http://127.0.0.1:9/");
    }

    static {
        noServer();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Fills in the e-mail log-in screen and submits it; the server's answer is not waited for. */
    public static EmailLoginActivity submitLogIn(String email, String password) {
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, new Intent().putExtra("sign_up_mode", 0)).setup().get();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.email_password)).setText(password);
        login.findViewById(R.id.onboarding_nav_bar).performClick();
        return login;
    }

    /** Draws the activity's window to target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
