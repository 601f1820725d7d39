package adapters;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

/**
 * Hands a new list of profiles to a ProfileListAdapter on the UI thread. It can re-open the rows
 * for clicks and bring the list view to the front.
 */
public class ListUpdateRunnable implements Runnable {

    private final ProfileListAdapter adapter;
    private final BaseActivity activity;
    private final ArrayList<Profile> profiles;
    private final boolean showList;
    private final boolean clickEnabled;

    public ListUpdateRunnable(ProfileListAdapter adapter, BaseActivity activity, ArrayList<Profile> profiles, boolean showList, boolean clickEnabled) {
        this.adapter = adapter;
        this.activity = activity;
        this.profiles = profiles;
        this.showList = showList;
        this.clickEnabled = clickEnabled;
    }

    @Override
    public void run() {
        if (adapter == null)
            return;
        adapter.setProfiles(profiles);
        adapter.setClickEnabled(clickEnabled);
        if (showList)
            activity.showView(R.id.list_view);
    }
}
