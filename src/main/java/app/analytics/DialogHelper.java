/*
 * Builds and shows the app's alert, input and progress dialogs, each themed through a
 * ContextThemeWrapper with the same dialog style, and wires their buttons to API requests sent
 * through AppManager's request manager. The privacy policy, account deletion and logout flows
 * change shared static session fields in AppManager. They also store the progress dialog they open
 * in the calling BaseActivity's progressDialog field, where dismissProgressDialog or
 * showAccountDeleteWarning can later close it. showAlert, showConfirmDialog and
 * showNotificationDialog all go through showAlertDialog, which records the title in the static
 * alertTitle. Login screen helpers switch a fixed set of buttons and the loading view on or off,
 * always on the UI thread.
 */
package app.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.DensityImageView;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

import java.util.ArrayList;

public class DialogHelper {
    /**
     * Set by showAlertDialog to the title of the alert being shown, and reset to empty by
     * dismissAlert only when the default OK action runs; a caller-supplied OK listener leaves it
     * set.
     */
    public static String alertTitle = "";
    /**
     * Set to the submitted address in showEmailEditDialog right after the update request is
     * queued, before its callback has run, so it holds the address whether or not the server
     * accepts it; nothing in this class clears it.
     */
    public static String pendingEmail = "";

    /**
     * Read once, when the class is first initialised, so AppManager.appContext must already be set
     * before any member of this class is used; the text stays fixed for the life of the process.
     */
    private static final String loadingText = AppManager.appContext.getString(R.string.loading);

    /**
     * Returns the dialog without showing it, so the caller must call show(). When nevermindAction
     * is null, the negative button cancels the dialog, which also fires any cancel listener the
     * caller adds. The OK listener is passed through unchanged.
     */
    public static AlertDialog buildDialog(String title, String message, String positiveBtnText, String negativeBtnText,
                                          Context context, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
        final AlertDialog confirm = new AlertDialog.Builder(theme).create();
        confirm.setTitle(title);
        confirm.setMessage(message);
        if (nevermindAction != null) {
            confirm.setButton(AlertDialog.BUTTON_NEGATIVE, negativeBtnText, nevermindAction);
        } else {
            confirm.setButton(AlertDialog.BUTTON_NEGATIVE, negativeBtnText, (dialog, which) -> {
                dialog.cancel();
            });
        }
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, positiveBtnText, okOnClickListener);
        return confirm;
    }

    /**
     * The header string is fetched once and reused as the popup title, so both screens show the
     * same heading. The dialog is returned unshown.
     */
    public static AlertDialog buildImpactDialog(Context context) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
        final AlertDialog dialog = new AlertDialog.Builder(theme).create();
        String title = AppManager.getLocalizedString(R.string.impact_modal_header, context);
        dialog.setTitle(title);
        dialog.setMessage(AppManager.getLocalizedString(R.string.impact_modal_body, context));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), (dialog1, which) -> {
            dialog1.dismiss();
        });
        // Learn more hands FullScreenPopupActivity a FullScreenPopupData under the extra key
        // "popup_data", built from the title, the popup body, the link label and the URL string,
        // with two fields left null, then closes this dialog.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.learnMore), (dialog1, which) -> {
            Intent intent = new Intent(context, FullScreenPopupActivity.class);
            intent.putExtra("popup_data", new FullScreenPopupData(
                    title, null, AppManager.getLocalizedString(R.string.impact_popup_body, context), null,
                    AppManager.getLocalizedString(R.string.learnMore, context), AppManager.getLocalizedString(R.string.impact_url, context)
            ));
            context.startActivity(intent);
            dialog1.dismiss();
        });
        return dialog;
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside, so the user must either accept
     * or go through account deletion. A null or empty msg is replaced by the default description,
     * with APP_NAME swapped for the app name.
     */
    public static AlertDialog buildPrivacyPolicyDialog(BaseActivity context, String msg, String policyUrl) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);

        AlertDialog confirm = new AlertDialog.Builder(theme).create();

        View view = context.getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
        TextView message = view.findViewById(R.id.dialog_message);
        if (TextUtils.isEmpty(msg)) {
            msg = context.getString(R.string.updated_privacy_policy_description).replace("APP_NAME", context.getString(R.string.app_name));
        }
        message.setText(msg);

        TextView policyLink = view.findViewById(R.id.dialog_policy_link);
        // PRIVACY_LINK in the HTML resource is replaced with policyUrl before parsing.
        // LinkMovementMethod is what makes the resulting link respond to taps.
        policyLink.setText(Html.fromHtml(context.getString(R.string.updated_privacy_policy_link).replace("PRIVACY_LINK", policyUrl)));
        policyLink.setMovementMethod(LinkMovementMethod.getInstance());

        confirm.setView(view);
        confirm.setCancelable(false);
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.accept), (dialog, which) -> {
            // Assumes AppManager.currentProfile and its organization are set when Accept is
            // tapped; this path does not check them.
            ApiRequest request = ApiEndpoints.acceptCommunityTos(AppManager.currentProfile.organization.id);

            AppManager.getRequestManager().postAsyncWithListener(request, context, new ApiCallback() {
                @Override
                public void onComplete(int id, String body) {
                    // Both fields are cleared only on success. onError does nothing, so
                    // privacyPolicy and pendingDialog keep their values after a failed request.
                    AppManager.privacyPolicy = null;
                    context.pendingDialog = null;
                    dialog.dismiss();
                }

                @Override
                public void onError(int id, String body, String message) {

                }
            });
        });
        // Cancels this dialog and opens the deletion confirmation with this dialog as its parent.
        // Its Cancel then re-shows this dialog, and its confirm sends declineCommunityTos instead
        // of deleteUser. The activity is passed both as the activity and as the ApiCallback.
        confirm.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.account_delete), (dialog, idButton) -> {
            dialog.cancel();
            // No connector is created when AppManager.getUserId() equals "CB". With a null
            // connector, no Facebook logout listener is registered when deletion is confirmed.
            FacebookConnector facebookConnector = "CB".equals(AppManager.getUserId()) ? null : new FacebookConnector(context);

            showAccountDeletionConfirm(context, context, facebookConnector, confirm, null);
        });
        // The colours are set in the show listener because AlertDialog.getButton returns the
        // buttons only after the dialog has been shown.
        confirm.setOnShowListener(dialog -> {
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_accept));
        });
        return confirm;
    }

    /**
     * Log in and Sign up both call AppUtils.openAuthScreen with the same activity, so they differ
     * only in their labels. The title is empty, and the dialog is returned unshown.
     */
    public static AlertDialog buildLoginPromptDialog(BaseActivity context, String message) {
        ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
        AlertDialog confirm = new AlertDialog.Builder(theme).create();
        confirm.setTitle("");
        confirm.setMessage(message);
        confirm.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, idButton) -> {
            dialog.cancel();
        });
        confirm.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.log_in), (dialog, idButton) -> {
            AppUtils.openAuthScreen(context);
        });
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.sign_up), (dialog, idButton) -> {
            AppUtils.openAuthScreen(context);
        });
        return confirm;
    }

    /**
     * Inflates the sponsor layout, fills in the title and message, and passes the size list to
     * DensityImageView.loadImage, which decides what to load. The OK label is upper-cased using
     * the default locale.
     */
    public static AlertDialog buildSponsorDialog(BaseActivity activity, ArrayList<ImageSize> sizes, String title, String message) {
        ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
        AlertDialog confirm = new AlertDialog.Builder(theme).create();

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_sponsor, null);
        DensityImageView photo = view.findViewById(R.id.dialog_sponsor_image);
        TextView titleText = view.findViewById(R.id.dialog_sponsor_title);
        TextView messageText = view.findViewById(R.id.dialog_sponsor_message);
        titleText.setText(title);
        messageText.setText(message);
        photo.loadImage(sizes);
        confirm.setView(view);
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok).toUpperCase(), (dialog, id) -> {
            dialog.cancel();
        });
        return confirm;
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older versions check isFinishing alone. A
     * null activity or dialog, or an activity that is finishing or destroyed, makes this a no-op.
     */
    public static void dismissProgressDialog(Activity activity, ProgressDialog progressDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            if (activity != null && !activity.isFinishing() && progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * With no parent and no organization id, confirming takes the deleteUser path whenever the
     * current profile has an id.
     */
    public static void confirmAccountDeletion(BaseActivity activity, ApiCallback callback, FacebookConnector facebookConnector) {
        showAccountDeletionConfirm(activity, callback, facebookConnector, null, null);
    }

    /**
     * Shows the confirmation at once. The confirm button does one of three things: with a
     * non-empty idToDelete it leaves that organization; with a parent dialog it declines the
     * community terms; otherwise it deletes the user. The callback receives the result of
     * whichever request is sent.
     */
    public static void showAccountDeletionConfirm(BaseActivity activity, ApiCallback callback, FacebookConnector facebookConnector, AlertDialog parent, String idToDelete) {
        // Ends the session through AppUtils.finishSession only when Facebook reports a successful
        // result; cancel and error do nothing. It is registered only once the user confirms.
        FacebookCallback<LoginResult> facebookListener = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppUtils.finishSession(activity, null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        };
        ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
        AlertDialog confirm = new AlertDialog.Builder(theme).create();
        confirm.setTitle("");
        // The APP_NAME placeholder in the confirmation text is replaced with the short app name.
        confirm.setMessage(activity.getString(R.string.account_delete_confirmation).replace("APP_NAME", activity.getString(R.string.app_name_short)));

        // disable cancel if dialog was previously shown and canceled.
        if (parent != null) {
            confirm.setCancelable(false);
        }

        // The parent was cancelled before this dialog opened, so showing it again returns the user
        // to the non-cancellable privacy policy choice.
        confirm.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, idButton) -> {
            dialog.cancel();
            if (parent != null) {
                parent.show();
            }
        });
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.delete_account_confirm_yes), (dialog, idButton) -> {

            // Leaving an organization returns early. No Facebook listener is added, no session
            // field is reset, and the access token is kept.
            if (!TextUtils.isEmpty(idToDelete)) {
                ApiRequest leaveOrg = ApiEndpoints.leaveOrganization(idToDelete);
                AppManager.getRequestManager().postAsyncWithListener(leaveOrg, activity, callback);
                activity.progressDialog = DialogHelper.showProgressDialog(activity.getString(R.string.delete_account), activity);
                return;
            }

            // make sure we listen for the facebook log out
            if (facebookConnector != null) {
                facebookConnector.addCallback(facebookListener);
            }
            // Session state is cleared before any request is chosen, except the access token,
            // which the request carries. If the profile or its id is null, it is still cleared,
            // but no request is sent and no progress dialog is shown.
            AppManager.selectedTab = -1;
            AppManager.pendingRequest = -1;
            AppManager.selectedIndex = -1;
            AppManager.selectedPage = -1;
            AppManager.idToken = null;
            AppManager.accountId = null;

            // The organization-scoped request needs the profile id, the organization and its id,
            // and a user id other than "JB". For example, a profile with an id but a null
            // organization skips this branch and reaches deleteUser(null, id) below.
            if (AppManager.currentProfile != null && AppManager.currentProfile.id != null && AppManager.currentProfile.organization != null && AppManager.currentProfile.organization.id != null && !AppManager.getUserId().equals("JB")) {
                if (parent != null) {
                    // A parent dialog means this flow started from the privacy policy prompt, so
                    // the terms are declined instead of the user being deleted.
                    ApiRequest declineTos = ApiEndpoints.declineCommunityTos(AppManager.currentProfile.organization.id);
                    AppManager.getRequestManager().postAsyncWithListener(declineTos, activity, callback);
                } else {
                    ApiRequest deleteCall = ApiEndpoints.deleteUser(AppManager.currentProfile.organization.id, AppManager.currentProfile.id);
                    AppManager.getRequestManager().deleteAsync(deleteCall, activity, callback);
                }
                activity.progressDialog = DialogHelper.showProgressDialog(activity.getString(R.string.delete_account), activity);
            } else if (AppManager.currentProfile != null && AppManager.currentProfile.id != null) {
                ApiRequest deleteCall = ApiEndpoints.deleteUser(null, AppManager.currentProfile.id);
                AppManager.getRequestManager().deleteAsync(deleteCall, activity, callback);
                activity.progressDialog = DialogHelper.showProgressDialog(activity.getString(R.string.delete_account), activity);
            }
            // Cleared last, after any request has been built and queued.
            AppManager.accessToken = null;
        });
        // The positive button is turned red in the show listener, because getButton returns null
        // before the dialog is shown.
        confirm.setOnShowListener(dialog -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.holo_red_light)));
        confirm.show();
    }

    /**
     * A null activity does nothing. Null listeners fall back to simply closing the dialog. For
     * OAuth profiles the field is disabled and only an OK button appears, which runs
     * nevermindAction. Other profiles get a Save button that checks the address before sending it.
     */
    public static void showEmailEditDialog(BaseActivity activity, String email, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction, ApiCallback apiCallback) {
        if (activity == null) {
            return;
        }

        DialogInterface.OnClickListener defaultEmailListener = (dialog, which) -> dialog.dismiss();

        if (okOnClickListener == null) {
            okOnClickListener = defaultEmailListener;
        }
        if (nevermindAction == null) {
            nevermindAction = defaultEmailListener;
        }
        try {
            EditText emailText = new EditText(activity);
            emailText.setId(R.id.dialog_edit_text);
            emailText.setMaxLines(1);
            emailText.setSingleLine();
            emailText.setTextColor(activity.getResources().getColor(R.color.black));
            emailText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            // The field is prefilled only when email has text; a null or blank value leaves it
            // empty.
            if (StringUtils.hasText(email)) {
                emailText.clearComposingText();
                emailText.append(email);
            }

            ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(theme);
            builder.setView(emailText);
            builder.setTitle(activity.getString(R.string.edit_email_text));

            // Requires AppManager.currentProfile to be set. A NullPointerException here is caught
            // below and recorded, and no dialog is shown.
            if (AppManager.currentProfile.hasOAuth()) {
                builder.setNegativeButton(activity.getString(R.string.ok), nevermindAction);
                emailText.setEnabled(false);
            } else {
                builder.setPositiveButton(activity.getString(R.string.edit_email_ok), okOnClickListener);
                builder.setNegativeButton(activity.getString(R.string.cancel), nevermindAction);
            }

            // builder.show() creates the dialog's buttons, so getButton must come after it.
            final AlertDialog editDialog = builder.show();
            Button emailButton = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Setting the button's own click listener replaces the dialog's handler. The dialog
            // therefore stays open on invalid input, and the listener passed to setPositiveButton
            // no longer runs for this button. The OAuth dialog has no such button.
            if (emailButton != null) emailButton.setOnClickListener(v -> {
                String emailString = emailText.getText().toString();

                if (StringUtils.hasText(emailString) && Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                    AppManager.getRequestManager().postAsyncWithListener(ApiEndpoints.updateEmail(emailString), activity, apiCallback);
                    pendingEmail = emailString;
                    editDialog.dismiss();
                } else {
                    showToast(activity, activity.getString(R.string.valid_email_address));
                }
            });
            // The keyboard is requested for the field so the user can type without tapping it
            // first.
            AppUtils.showKeyboard(activity, emailText, true);
        } catch (Exception e) {
            AppManager.recordException(e);
        }
    }

    /**
     * Follows the same steps as showEmailEditDialog, but the positive button always exists, and
     * the request is posted with postAsync without a listener, so nothing here sees its result.
     */
    public static void showForgotPasswordDialog(BaseActivity activity, String email, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction) {
        if (activity == null) {
            return;
        }

        DialogInterface.OnClickListener defaultForgotListener = (dialog, which) -> dialog.dismiss();
        if (okOnClickListener == null) {
            okOnClickListener = defaultForgotListener;
        }
        if (nevermindAction == null) {
            nevermindAction = defaultForgotListener;
        }
        try {
            EditText emailText = new EditText(activity);
            emailText.setId(R.id.dialog_edit_text);
            emailText.setMaxLines(1);
            emailText.setSingleLine();
            emailText.setTextColor(activity.getResources().getColor(R.color.black));
            emailText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            if (StringUtils.hasText(email)) {
                emailText.clearComposingText();
                emailText.append(email);
            }

            ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(theme);
            builder.setView(emailText);
            builder.setTitle(activity.getString(R.string.forgot_password));
            builder.setMessage(activity.getString(R.string.forgot_password_instructions));
            builder.setPositiveButton(activity.getString(R.string.reset_password), okOnClickListener);
            builder.setNegativeButton(activity.getString(R.string.cancel), nevermindAction);

            final AlertDialog editDialog = builder.show();
            Button emailButton = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // This replaces the dialog's own click handling, so okOnClickListener never runs for
            // this button, and invalid input keeps the dialog open.
            emailButton.setOnClickListener(v -> {
                String emailString = emailText.getText().toString();

                if (StringUtils.hasText(emailString) && Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                    AppManager.getRequestManager().postAsync(ApiEndpoints.forgotPassword(emailString), activity);
                    editDialog.dismiss();
                } else {
                    showToast(activity, activity.getString(R.string.valid_email_address));
                }
            });
            AppUtils.showKeyboard(activity, emailText, true);
        } catch (Exception e) {
            AppManager.recordException(e);
        }
    }

    /**
     * The order matters: local state and preferences are cleared, pending requests are cancelled,
     * logout is posted, caches are cleared, then onboarding replaces all activities.
     */
    public static void showLogoutDialog(BaseActivity activity, FacebookConnector facebookConnector) {
        // Ends the session through AppUtils.finishSession only when Facebook reports success; it
        // is registered only once logout is confirmed.
        FacebookCallback<LoginResult> facebookListener = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppUtils.finishSession(activity, null);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        };
        ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
        AlertDialog confirm = new AlertDialog.Builder(theme).create();
        confirm.setTitle(activity.getString(R.string.log_out));
        confirm.setMessage(activity.getString(R.string.are_you_sure));
        confirm.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.log_out), (dialog, which) -> {
            // make sure we listen for the facebook log out
            if (facebookConnector != null) {
                facebookConnector.addCallback(facebookListener);
            }
            // Built while the token is still known, so the server ends that session.
            ApiRequest logoutRequest = ApiEndpoints.logout();
            AppManager.selectedTab = -1;
            AppManager.pendingRequest = -1;
            AppManager.selectedIndex = -1;
            AppManager.selectedPage = -1;
            AppManager.accountId = null;
            AppManager.idToken = null;
            AppManager.accessToken = null;

            // commit() writes synchronously, so the preferences are already empty before requests
            // are cancelled and logout is posted.
            SharedPreferences.Editor editor = AppManager.getPreferences().edit();
            editor.clear();
            editor.commit();

            AppManager.isSyncing = false;

            // Earlier requests are cancelled before logout is posted, so the logout callback still
            // runs.
            AppManager.getRequestManager().cancelAll();
            // The callback from AppUtils.createLogoutCallback receives the connector and the
            // activity, so the logout response is handled with the Facebook state.
            AppManager.getRequestManager().postAsyncWithListener(logoutRequest, activity, AppUtils.createLogoutCallback(facebookConnector, activity));
            activity.progressDialog = DialogHelper.showProgressDialog(activity.getString(R.string.logging_out), activity);

            // App caches are cleared right after logout is queued, without waiting for its
            // response.
            AppManager.clearCacheForApp();

            Intent intent = new Intent(activity, OnboardingActivity.class);
            // finishAffinity closes this activity and those below it in the task with the same
            // affinity, then onboarding is started fresh.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.finishAffinity();
            activity.startActivity(intent);
        });

        confirm.show();
    }

    /**
     * The preferences are wiped as soon as this method runs, before the user taps anything.
     * apply() writes them asynchronously. Back still closes the dialog, since cancelable is left
     * at its default, and then finishSession is not called.
     */
    public static void showAccountDeleteWarning(BaseActivity activity) {
        // Show the warning
        ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
        AlertDialog confirm = new AlertDialog.Builder(theme).create();
        confirm.setTitle("");
        confirm.setMessage(activity.getString(R.string.account_delete_message));

        // remove the entire app prefs
        SharedPreferences.Editor editor = AppManager.getPreferences().edit();
        editor.clear();
        editor.apply();

        // Closes the progress dialog left on the activity by the deletion request, then ends the
        // session.
        confirm.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.delete_account_ok), (dialog, which) -> {
            dismissProgressDialog(activity, activity.progressDialog);
            AppUtils.finishSession(activity, null);
        });
        confirm.show();
    }

    /**
     * Accepts any Activity. An empty or null button label falls back to OK, and null listeners
     * fall back to closing the dialog. Any failure while building the dialog is recorded, and no
     * dialog is shown.
     */
    public static void showPasswordDialog(Activity activity, String title, String message, String okButtonText, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction) {
        if (activity == null) {
            return;
        }

        DialogInterface.OnClickListener defaultPasswordListener = (dialog, which) -> dialog.dismiss();
        String buttonText = TextUtils.isEmpty(okButtonText) ? activity.getString(R.string.ok) : okButtonText;
        try {
            okOnClickListener = okOnClickListener == null ? defaultPasswordListener : okOnClickListener;
            nevermindAction = nevermindAction == null ? defaultPasswordListener : nevermindAction;

            // The root of the password_edit_text layout must be an EditText; otherwise the cast
            // fails and is caught below.
            EditText passwordText = (EditText) View.inflate(activity, R.layout.password_edit_text, null);

            ContextThemeWrapper theme = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(theme);
            builder.setView(passwordText);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(buttonText, okOnClickListener);
            builder.setNegativeButton(activity.getString(R.string.cancel), nevermindAction);
            // Back or a tap outside cancels as the cancel button does.
            DialogInterface.OnClickListener cancelAction = nevermindAction;
            // The copy above is needed because nevermindAction is reassigned in this method, and a
            // lambda can capture only effectively final locals. The listener receives
            // BUTTON_NEGATIVE as if Cancel had been pressed.
            builder.setOnCancelListener(dialog -> cancelAction.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));

            builder.show();

            AppUtils.showKeyboard(activity, passwordText, true);
        } catch (Exception e) {
            AppManager.recordException(e);
        }
    }

    /**
     * Undoes showLoadingMessage. It does nothing on screens without the loading view, and it posts
     * to the UI thread so it can be called from request callbacks.
     */
    public static void resetLoadingState(final Activity activity) {
        View loading = activity.findViewById(R.id.loading_animation);

        if (loading != null) {
            activity.runOnUiThread(() -> enableLoginButtons(activity, loading));
        }
    }

    /* Helpers */

    private static void enableLoginButtons(Activity activity, View loading) {
        // Each control is looked up by id and skipped when the current layout lacks it, so one
        // helper serves several login and onboarding screens. The loading view is hidden last.
        Button anonButton = activity.findViewById(R.id.anon_auth_login);
        if (anonButton != null) {
            anonButton.setEnabled(true);
        }
        Button facebookButton = activity.findViewById(R.id.facebook_auth_login);
        if (facebookButton != null) {
            facebookButton.setEnabled(true);
        }
        Button twitterButton = activity.findViewById(R.id.twitter_auth_login);
        if (twitterButton != null) {
            twitterButton.setEnabled(true);
        }
        Button microsoftButton = activity.findViewById(R.id.microsoft_auth_login);
        if (microsoftButton != null) {
            microsoftButton.setEnabled(true);
        }
        Button googleButton = activity.findViewById(R.id.google_auth_login);
        if (googleButton != null) {
            googleButton.setEnabled(true);
        }
        LinearLayout profileButton = activity.findViewById(R.id.profile_photo_button);
        if (profileButton != null) {
            profileButton.setEnabled(true);
        }
        // The view with this id must be a DensityImageView or absent; any other view type would
        // fail the cast.
        ImageView imageButton = (DensityImageView) activity.findViewById(R.id.post_photo_image);
        if (imageButton != null) {
            imageButton.setEnabled(true);
        }
        Button onboardingButton = activity.findViewById(R.id.profile_onboarding_continue);
        if (onboardingButton != null) {
            onboardingButton.setEnabled(true);
        }
        loading.setVisibility(View.GONE);
    }

    /**
     * Runs from the show listener, when the platform progress view exists. It tints the
     * indeterminate drawable with the accent colour using SRC_ATOP, and it skips the tint if the
     * view or drawable is missing.
     */
    private static void tintProgressBar(ProgressDialog progressDialog, Activity activity, DialogInterface dialog) {
        View progressBar = progressDialog.findViewById(android.R.id.progress);
        if (progressBar != null && progressBar instanceof ProgressBar) {
            Drawable drawable = ((ProgressBar) progressBar).getIndeterminateDrawable();
            if (drawable != null) {
                drawable.setColorFilter(activity.getResources().getColor(R.color.accentColor), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * An empty message keeps the default loading text set in createProgressDialog. Any exception
     * thrown by show(), such as one raised when the window is gone, is recorded instead of
     * propagated.
     */
    private static void showProgressMessage(String message, ProgressDialog progressDialog) {
        try {
            if (StringUtils.isNotEmpty(message)) {
                progressDialog.setMessage(message);
            }
            progressDialog.show();
        } catch (Exception e) {
            AppManager.recordException(e);
        }
    }

    /**
     * This is the default OK action; it resets alertTitle.
     */
    private static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Only the default OK path clears the title recorded by showAlertDialog.
        alertTitle = "";
    }

    /**
     * Shows the loading view and its message first, then disables each control present in the
     * layout, using the same ids as enableLoginButtons.
     */
    private static void disableLoginButtons(View loading, Activity activity, String message) {
        loading.setVisibility(View.VISIBLE);

        TextView messageText = activity.findViewById(R.id.loading_text);
        if (messageText != null) {
            messageText.setText(message);
        }
        Button anonButton = activity.findViewById(R.id.anon_auth_login);
        if (anonButton != null) {
            anonButton.setEnabled(false);
        }
        Button facebookButton = activity.findViewById(R.id.facebook_auth_login);
        if (facebookButton != null) {
            facebookButton.setEnabled(false);
        }
        Button twitterButton = activity.findViewById(R.id.twitter_auth_login);
        if (twitterButton != null) {
            twitterButton.setEnabled(false);
        }
        Button microsoftButton = activity.findViewById(R.id.microsoft_auth_login);
        if (microsoftButton != null) {
            microsoftButton.setEnabled(false);
        }
        Button googleButton = activity.findViewById(R.id.google_auth_login);
        if (googleButton != null) {
            googleButton.setEnabled(false);
        }
        LinearLayout profileButton = activity.findViewById(R.id.profile_photo_button);
        if (profileButton != null) {
            profileButton.setEnabled(false);
        }
        ImageView imageButton = (DensityImageView) activity.findViewById(R.id.post_photo_image);
        if (imageButton != null) {
            imageButton.setEnabled(false);
        }
        Button onboardingButton = activity.findViewById(R.id.profile_onboarding_continue);
        if (onboardingButton != null) {
            onboardingButton.setEnabled(false);
        }
    }

    /**
     * Marks the notification read before navigating. If AppUtils finds no intent for
     * content.targetView, the dialog just closes without opening anything.
     */
    private static void openNotificationTarget(NotificationResponse response, Activity activity, DialogInterface dialog, int which) {
        AppUtils.markNotificationRead(response, activity);
        Intent targetIntent = AppUtils.getTargetIntent(activity, response.content.targetView, null);
        if (targetIntent != null) {
            activity.startActivity(targetIntent);
        }
    }

    /**
     * The dismiss action only marks the notification read and opens no screen.
     */
    private static void acknowledgeNotification(NotificationResponse response, Activity activity, DialogInterface dialog, int which) {
        AppUtils.markNotificationRead(response, activity);
    }

    /**
     * Returns an unshown dialog that ignores back and taps outside, so it stays up until code
     * dismisses it. Its bar is tinted each time it is shown.
     */
    public static ProgressDialog createProgressDialog(final Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOnShowListener(dialog -> {
            tintProgressBar(progressDialog, activity, dialog);
        });
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(loadingText);

        return progressDialog;
    }

    /**
     * The dialog is returned at once while show() is posted to the UI thread, so it may not be
     * visible yet when this returns. A finishing activity gets null, and nothing is shown. Callers
     * store the result in activity.progressDialog for later dismissal.
     */
    public static ProgressDialog showProgressDialog(String message, final Activity activity) {
        final ProgressDialog progressDialog = createProgressDialog(activity);

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showProgressMessage(message, progressDialog));
            return progressDialog;
        }
        return null;
    }

    /**
     * With both listeners null, OK resets alertTitle and no negative button is added, so the
     * cancel text is never used.
     */
    public static AlertDialog showAlert(Context context, String title, String message) {
        return DialogHelper.showAlertDialog(context, title, message, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), null, null);
    }

    /**
     * The Cancel button appears only when nevermindAction is non-null.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String okButtonText, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction) {
        return DialogHelper.showAlertDialog(context, title, message, okButtonText, context.getResources().getString(R.string.cancel), okOnClickListener, nevermindAction);
    }

    /**
     * context must be an Activity; the cast at the first check sits outside the try, so a
     * ClassCastException reaches the caller. The dialog cannot be cancelled, so a button must be
     * tapped. For example, a notification with null button1Text and button2Text gets OK and
     * Cancel. alertTitle is set even if showing fails and null is returned.
     */
    public static AlertDialog showAlertDialog(Context context, String title, String message, String okButtonText, String cancelButtonText, DialogInterface.OnClickListener okOnClickListener, DialogInterface.OnClickListener nevermindAction) {
        if (((Activity) context).isFinishing()) return null;
        alertTitle = title;
        if (okButtonText == null || okButtonText.isEmpty()) {
            okButtonText = context.getString(R.string.ok);
        }
        DialogInterface.OnClickListener defaultAlertListener = (okOnClickListener == null) ? ((dialog, which) -> dismissAlert(dialog, which)) : okOnClickListener;
        try {
            ContextThemeWrapper theme = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(theme);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(okButtonText, defaultAlertListener);
            builder.setCancelable(false);
            if (nevermindAction != null) {
                if (cancelButtonText == null) {
                    cancelButtonText = context.getResources().getString(R.string.cancel);
                }
                builder.setNegativeButton(cancelButtonText, nevermindAction);
            }
            // Checked again just before showing, because the activity may have started finishing
            // while the dialog was being built.
            if (!((Activity) context).isFinishing()) {
                return builder.show();
            }
        } catch (Exception e) {
            AppManager.recordException(e);
        }

        return null;
    }

    /**
     * Negative resource ids are ignored. An empty string or a finishing activity shows nothing,
     * and screens without the loading view are left alone.
     */
    public static void showLoadingMessage(int loadingResId, final Activity activity) {
        if (activity == null || loadingResId < 0) {
            return;
        }
        final String message = activity.getResources().getString(loadingResId);
        if (StringUtils.isNotEmpty(message) && !activity.isFinishing()) {
            View loading = activity.findViewById(R.id.loading_animation);

            if (loading != null) {
                activity.runOnUiThread(() -> disableLoginButtons(loading, activity, message));
            }
        }
    }

    /**
     * response.content must be non-null. Both buttons are always present, because the dismiss
     * listener is never null, and the dialog cannot be cancelled, so either choice marks the
     * notification read.
     */
    public static AlertDialog showNotificationDialog(final NotificationResponse response, final Activity activity) {
        if (response == null || activity == null) return null;
        DialogInterface.OnClickListener okAction = (dialog, which) -> openNotificationTarget(response, activity, dialog, which);
        DialogInterface.OnClickListener nevermindAction = (dialog, which) -> acknowledgeNotification(response, activity, dialog, which);
        return DialogHelper.showAlertDialog(activity, response.content.title, response.content.message, response.content.button1Text, response.content.button2Text, okAction, nevermindAction);
    }

    /**
     * A null context or an empty message shows nothing; otherwise the toast uses the long
     * duration.
     */
    public static void showToast(Context context, String message) {
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
