/*
 * Checks a server response for a few request codes and, when it carries error code 4, shows the
 * server's message in a dialog with a single OK button that dismisses it.
 */
package app.analytics;

import android.app.Activity;
import android.content.DialogInterface;

import app.account.AppUtils;
import app.util.StringUtils;

import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;

public class PasswordErrorHandler {

    public static void handleResponse(int requestCode, String response, Activity activity) {
        // Returns early unless the request code is one of the three listed values and the body is
        // non-empty and contains "meta"; the substring test keeps obvious non-matches from being
        // parsed.
        if ((requestCode != 383 &&
                requestCode != 5000 &&
                requestCode != 5839) || !StringUtils.isNotEmpty(response) || !response.contains("meta"))
            return;

        Response resp = AppUtils.parseJson(Response.class, response, true);
        // error code 4 signals an invalid password
        if (resp.meta.errorCode == 4) {
            String description = resp.meta.message;
            DialogInterface.OnClickListener positiveListener = (dialog, which) -> dialog.dismiss();
            // The dialog is posted to the UI thread, so this method can be called from any thread.
            activity.runOnUiThread(() ->
                    showInvalidPasswordDialog(activity, description, positiveListener));
        }
    }

    private static void showInvalidPasswordDialog(Activity activity,
                                                  String description,
                                                  DialogInterface.OnClickListener positiveListener) {
        // No negative listener is given, so the dialog only offers the OK action.
        DialogHelper.showConfirmDialog(activity, activity.getString(R.string.invalid_password),
                description, activity.getString(R.string.ok), positiveListener, null);
    }
}
