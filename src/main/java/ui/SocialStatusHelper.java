package ui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanretro.joulebug.pbj.carebug.R;

/**
 * Tells the user what happened to a connected social account, e.g. "Twitter: updated".
 */
public class SocialStatusHelper {
    private final Activity activity;

    public SocialStatusHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the network's status; may be called from any thread. A blank status shows nothing.
     */
    public void updateStatus(String network, String status) {
        if (TextUtils.isEmpty(status) || activity.isFinishing()) {
            return;
        }
        final String message = activity.getString(R.string.social_account_status, network, status);
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
