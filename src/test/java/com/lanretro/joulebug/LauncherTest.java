/*
 * Boots the launcher activity under Robolectric with native graphics, against the API server
 * TestSupport starts for each test, and checks where it forwards. On a clean state it goes to
 * onboarding, and once a log-in has stored a session it goes to the pin screen. Each test polls
 * main-looper conditions through TestSupport.waitFor. It then follows the launcher's started
 * intent into the next activity and leaves a screenshot of it.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.pbj.carebug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import app.account.AppManager;

/**
 * The launcher's two routes, against the API server stand-in. Also the README's way to start the
 * app: it leaves a screenshot of each screen reached in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Before
    public void setUp() {
        // Restart runs before the server starts, so each test begins with the app's static state
        // reset; the second test relies on it clearing AppManager.currentProfile.
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stopping here lets the next test's setUp start the server again.
        TestSupport.stopServer();
    }

    @Test
    public void freshInstallOpensOnboarding() {
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        // With no stored session the launcher only forwards, so it is already finishing right
        // after setup.
        assertTrue(launcher.isFinishing());
        OnboardingActivity onboarding = TestSupport.follow(launcher, OnboardingActivity.class);
        // The onboarding config arrives from the server after launch, so the screen is only
        // checked once AppManager.onboardingScreen is filled.
        TestSupport.waitFor("the onboarding config", () -> AppManager.onboardingScreen != null);
        TestSupport.waitFor("the first onboarding screen", () -> onboarding.findViewById(R.id.onboarding_explainer_screen).isShown());
        // Picasso hands decoded pictures over in batches every 200 ms, so the clock moves on meanwhile
        TestSupport.waitFor("the explainer's card pictures", () -> {
            // Each poll moves the paused main-looper clock on by 50 ms, so about four polls pass
            // per 200 ms batch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return picturesArrived(onboarding.findViewById(R.id.onboarding_explainer_screen));
        });
        TestSupport.screenshot(onboarding, "onboarding");
    }

    @Test
    public void storedSessionOpensPinScreen() {
        EmailLoginActivity login = TestSupport.submitLogIn("ana@example.com", "greenleaf1");
        // The log-in screen starts the next activity only after the server answers, so the test
        // polls with peek before popping the intent.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PinActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Restart drops the in-memory profile, as the null check confirms, so a profile present
        // after the second launch can only come from the stored session.
        TestSupport.restart();
        assertEquals(null, AppManager.currentProfile);
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        PinActivity pins = TestSupport.follow(launcher, PinActivity.class);
        assertNotNull(AppManager.currentProfile);
        assertEquals("Ana Rivera", AppManager.currentProfile.name);
        // Both game data and the visible tab layout are required, so the screenshot does not catch
        // a half-loaded pin screen.
        TestSupport.waitFor("the pin tabs", () -> AppManager.gameData != null
                && pins.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        TestSupport.screenshot(pins, "pins");
    }

    /** Whether every picture shown under the view has arrived from the server. */
    private static boolean picturesArrived(View view) {
        // An ImageView holds up the wait only while shown; a hidden one with no drawable passes.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() == null) {
            return false;
        }
        // Depth-first walk in child order; the first shown picture still missing ends the search
        // with false.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!picturesArrived(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        // Reached by non-image leaves, hidden images, images with a drawable, and groups whose
        // children all passed, empty groups included.
        return true;
    }
}
