package ui;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.pbj.carebug.R;

/**
 * Gives the app's tab bars one look: light tab titles, the selected one brighter, the accent
 * colour under it; more than three tabs scroll instead of squeezing.
 */
public final class TabLayoutHelper {
    private static final int MAX_FIXED_TABS = 3;

    private TabLayoutHelper() {
    }

    public static void styleTabs(TabLayout tabLayout, Activity activity) {
        if (tabLayout == null || activity == null) {
            return;
        }
        tabLayout.setTabTextColors(ContextCompat.getColor(activity, R.color.ic_light_inactive),
                ContextCompat.getColor(activity, R.color.ic_light));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(activity, R.color.accentColor));
        if (tabLayout.getTabCount() > MAX_FIXED_TABS) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
    }
}
