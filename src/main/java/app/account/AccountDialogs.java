package app.account;

import model.ErrorType;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import api.ApiCallback;
import api.ApiEndpoints;

import app.analytics.DialogHelper;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Authentication.Org;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;

import io.branch.referral.Branch;

import app.util.StringUtils;

import java.util.ArrayList;

/**
 * AccountDialogs<br>
 * A class to hold methods which creates dialogs for different states in the account scope
 */
public class AccountDialogs
{
  /**
   * Asks which organization to delete, or confirms the account deletion directly
   * when there are fewer than two organizations
   */
  public static void confirmDeleteOrganizations(BaseActivity a, ApiCallback endpoint, ArrayList<BasicContent> orgs, FacebookConnector facebookConnector)
  {
    // With no list or only one organization there is nothing to choose, so the flow goes straight
    // to confirming deletion of the whole account. A null list is treated like an empty one.
    if (orgs == null || orgs.size() < 2) {
      DialogHelper.confirmAccountDeletion(a, endpoint, facebookConnector);
      return;
    }

    // The wrapped list keeps the order of orgs, so the tapped index w in onOrgDeleteSelected
    // points back to the same organization.
    ArrayList<Org> pick = new ArrayList<Authentication.Org>();
    for (BasicContent o : orgs)
    {
      pick.add(new Authentication.Org(o.id, o.name));
    }

    //Create the dialog
    final AlertDialog ad = createOrganizationDialog(a, AppManager.getLocalizedString(R.string.accountManagement_deleteOrganizationModal_title, a),
                                                   AppManager.getLocalizedString(R.string.accountManagement_deleteOrganizationModal_description, a), pick,
                                                   (d, w) -> onOrgDeleteSelected(a, endpoint, facebookConnector, pick, d, w));

    //Add Delete All option
    ad.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString(R.string.deleteAll, a), (d, w) -> onDeleteAllConfirmed(a,
                                                                                                                                   endpoint,
                                                                                                                                   facebookConnector,
                                                                                                                                   d,
                                                                                                                                   w));
    // AlertDialog buttons only exist once the dialog is shown, so the color is applied from the
    // show listener rather than here.
    ad.setOnShowListener(d -> colorPositiveButtonRed(ad, a, d));

    // Cancel only closes this dialog; no deletion request is made.
    ad.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString(R.string.cancel, a), (d, w) -> dismissDialog(d, w));
    ad.show();
  }

  /**
   * Helper method to create an organization selection dialog
   */
  private static AlertDialog createOrganizationDialog(BaseActivity a, String title, String text, ArrayList<Org> orgs, DialogInterface.OnClickListener listener)
  {
    //Create a dialog builder from the Alert Dialog
    ContextThemeWrapper contextWrapper = new ContextThemeWrapper(a, R.style.Joulebug_OrganizationMembershipDialog);
    // The builder uses the themed wrapper so the list and buttons take the membership dialog
    // style, while the inflater comes from the plain activity.
    AlertDialog.Builder builder = new AlertDialog.Builder(contextWrapper);

    LayoutInflater inflater = a.getLayoutInflater();
    // Inflated without a parent because the view becomes the dialog's custom title, not a child of
    // an existing layout.
    View dialogLayout = inflater.inflate(R.layout.dialog_select_organization, null);

    TextView titleView = dialogLayout.findViewById(R.id.select_organization_title);
    TextView messageView = dialogLayout.findViewById(R.id.select_organization_message);

    titleView.setText(title);
    messageView.setText(text);

    // A builder message would take the place of the item list, so the description goes in the
    // custom title instead.
    builder.setCustomTitle(dialogLayout);

    // Labels follow the order of orgs, so the click index is also an index into orgs; for example,
    // with [A, B], w = 1 picks B.
    String[] pickText = new String[orgs.size()];
    for (int i = 0; i < orgs.size(); i++)
    {
      pickText[i] = orgs.get(i).name;
    }

    //Attach the item click listener
    builder.setItems(pickText, listener);

    //Create the actual dialog from the Builder
    return builder.create();
  }

  /**
   * Clears the game data and logs into the given organization
   */
  private static void logIn(BaseActivity a, String oId, String confirmationId, String cId, boolean maintain)
  {
    // The stored game data is deleted before the switch request is sent.
    AppUtils.deleteFile("gamedata.json");

    AppManager.getRequestManager().postAsync(ApiEndpoints.switchOrganization(oId, confirmationId, cId, maintain), a);
  }

  /**
   * Helper method to create maintain and delete buttons
   */
  private static void setupMaintainDeleteButtons(BaseActivity a, AlertDialog ad, String oId, String cId, String confirmation)
  {
    // Both buttons target the same organization, community and confirmation. Maintain sends
    // maintain true and delete sends it false.
    ad.setButton(AlertDialog.BUTTON_POSITIVE, AppManager.getLocalizedString(R.string.maintain, a), createLoginClickListener(a, oId, cId, confirmation, true));
    ad.setButton(AlertDialog.BUTTON_NEGATIVE, AppManager.getLocalizedString(R.string.delete, a), createLoginClickListener(a, oId, cId, confirmation, false));
    // Delete sits on the negative button, so that is the one colored red.
    ad.setOnShowListener(d -> colorCancelButtonRed(ad, a, d));
  }

  /**
   * Creates a click listener that logs in with the given values
   */
  private static DialogInterface.OnClickListener createLoginClickListener(BaseActivity a, String oId, String cId, String confirmation, boolean maintain)
  {
    // The arguments are reordered here: this method takes (oId, cId, confirmation), while
    // loginAndDismiss takes (oId, confirmationId, cId).
    return (d, w) -> loginAndDismiss(a, oId, confirmation, cId, maintain, d, w);
  }

  /**
   * Check the authentication object and decide what to do next, whether that be launching a sub-dialog
   * or simply to login the user
   * 
   * @param confirmationId passed on when switching organization
   */
  public static void processAuthentication(BaseActivity a, Authentication obj, String confirmationId)
  {
    //If the user got a new organization while already being in others
    if (obj.current_orgs != null && !obj.current_orgs.isEmpty() && obj.new_org != null && obj.new_org.name != null)
    {
      // This method may run from a request callback, and dialogs must be built on the UI thread,
      // so both dialog branches post to it.
      a.runOnUiThread(() -> showOrganizationSelection(a, obj, confirmationId));
    }
    else if (obj.current_orgs != null && obj.current_orgs.size() > 1)
    {
      // There are several current organizations and no new one, so the user may need to pick.
      a.runOnUiThread(() -> showOrganizationPicker(obj, a));
    }
    else
    {
      // This covers zero or one current organization, or a new organization without existing ones.
      // No choice is needed, so the user is fetched directly.
      AppManager.getRequestManager().getAsync(ApiEndpoints.getUser(null), a);
    }
  }

  /**
   * Helper method to color a button red
   */
  private static void colorCancelButtonRed(final AlertDialog ad, BaseActivity a, DialogInterface d)
  {
    // This returns null before the dialog is shown, so it is only called from the show listener.
    Button nButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
    nButton.setTextColor(a.getResources().getColor(android.R.color.holo_red_light));
  }

  /**
   * Logs in, closes the dialog and shows the loading message
   */
  private static void loginAndDismiss(BaseActivity a, String oId, String confirmationId, String cId, boolean maintain, DialogInterface d, int w)
  {
    logIn(a, oId, confirmationId, cId, maintain);
    // The dialog closes after the login request is queued, and the loading message takes its
    // place.
    d.cancel();

    DialogHelper.showLoadingMessage(R.string.logging_in, a);
  }

  /**
   * Handles the organization picked from the selection dialog
   */
  private static void showCurrentOrgDialog(Org org, ContextThemeWrapper cw, BaseActivity a)
  {
    // If the user picked the current org, ask whether to keep it
    if (org.id.equals(OrganizationDataProvider.getCurrentOrganizationData().getId()))
    {
      // Picking the current organization asks whether to keep it. The community id is sent, and
      // the confirmation id is not.
      final AlertDialog currentOrgDialog = new AlertDialog.Builder(cw).create();
      currentOrgDialog.setTitle(AppManager.getLocalizedString(R.string.accountManagement_wilYouBeBackModal_title, a));
      currentOrgDialog.setMessage(AppManager.getLocalizedString(R.string.accountManagement_wilYouBeBackModal_description, a));

      setupMaintainDeleteButtons(a, currentOrgDialog, org.id, OrganizationDataProvider.getCurrentCommunityData().getId(), null);
      currentOrgDialog.show();
    }
    // Otherwise, log them into the other org
    else
    {
      // The picked organization is switched to, keeping the current one; the user is fetched
      // once the switch returns.
      DialogHelper.showLoadingMessage(R.string.logging_in, a);
      logIn(a, org.id, null, null, true);
    }
  }

  /**
   * Closes the selection dialog and handles the picked organization
   */
  private static void onOrgSelected(ArrayList<Org> current_orgs, BaseActivity a, ContextThemeWrapper cw, DialogInterface d, int w)
  {
    // w indexes current_orgs as built in showOrganizationSelection, where index 0 is the new
    // organization.
    d.cancel();
    Authentication.Org org = current_orgs.get(w);
    // The follow-up dialog is posted to the UI thread and reuses the same theme wrapper.
    a.runOnUiThread(() -> showCurrentOrgDialog(org, cw, a));
  }

  /**
   * Lets the user decide what to do with the new organization
   */
  private static void showOrganizationSelection(final BaseActivity a, Authentication obj, String confirmationId)
  {
    // Reset the loading state
    DialogHelper.resetLoadingState(a);

    ContextThemeWrapper cw = new ContextThemeWrapper(a, R.style.Joulebug_Dialog);

    // Let the user pick the org from a list
    if (AppUtils.isFeatureEnabled())
    {
      // This is a copy, so inserting the new organization at the front leaves obj.current_orgs
      // unchanged; for example, [A, B] becomes [N, A, B].
      final ArrayList<Authentication.Org> current_orgs = new ArrayList<Authentication.Org>(obj.current_orgs);
      if (obj.new_org != null)
        current_orgs.add(0, obj.new_org);

      final AlertDialog dialog = createOrganizationDialog(a, AppManager.getLocalizedString(R.string.accountManagement_selectOrganizationModal_title, a),
                                                         AppManager.getLocalizedString(R.string.accountManagement_selectOrganizationModal_description, a),
                                                         current_orgs, (d, w) -> onOrgSelected(current_orgs, a, cw, d, w));

      // Not cancelable, so back or an outside tap cannot skip the choice; only picking an item
      // closes it.
      dialog.setCancelable(false);
      dialog.show();
    }

    // Otherwise, default to alert dialogs
    else
    {
      // Create new merge dialog
      final AlertDialog ad = new AlertDialog.Builder(cw).create();
      // Not cancelable, so only maintain or delete closes it.
      ad.setCancelable(false);
      ad.setTitle(AppManager.getLocalizedString(R.string.accountManagement_newOrganizationModal_title, a));

      //Description along with the text of the group name box
      StringBuilder listOfGroups = new StringBuilder();
      // The {{new_org}} placeholder is replaced with the new organization's name. The caller's
      // check in processAuthentication ensures new_org and its name are set.
      listOfGroups.append(AppManager.getLocalizedStringReplaced(R.string.accountManagement_newOrganizationModal_description, "{{new_org}}", obj.new_org.name, a));

      // Adds a blank line between the description and the list of groups.
      listOfGroups.append("<br/>");

      //Add all the group names
      for (Authentication.Org org : obj.current_orgs)
      {
        listOfGroups.append("<br/><b>").append(org.name).append("</b>");
      }
      // Html.fromHtml turns the br and b tags into line breaks and bold text.
      ad.setMessage(Html.fromHtml(listOfGroups.toString()));

      // Set up the maintain and delete buttons
      setupMaintainDeleteButtons(a, ad, obj.new_org.id, null, confirmationId);

      ad.show();
    }
  }

  /**
   * w indexes obj.current_orgs, which is the same list and order the picker showed. The loading
   * message appears before the login request so it covers the wait.
   */
  private static void onOrgChosen(Authentication obj, BaseActivity a, DialogInterface d, int w)
  {
    //Create variables to hold the selected organization
    Org org = obj.current_orgs.get(w);

    //Show loading dialog while we log in
    DialogHelper.showLoadingMessage(R.string.logging_in, a);

    //Log into the selected organization
    logIn(a, org.id, null, null, true);

    // The picker is closed only after the login request is queued.
    d.cancel();
  }

  /**
   * When the feature is on and the error is not MAX_ORGS, this logs into the current organization
   * and community without showing anything. Otherwise it shows a non-cancelable picker.
   */
  private static void showOrganizationPicker(Authentication obj, BaseActivity a)
  {
    //If not hitting max orgs then we skip the picker and log into the current org
    if (AppUtils.isFeatureEnabled() && obj.error_type != ErrorType.MAX_ORGS)
    {
      String orgId = OrganizationDataProvider.getCurrentOrganizationData().getId();
      String communityId = OrganizationDataProvider.getCurrentCommunityData().getId();

      logIn(a, orgId, null, communityId, true);
    }

    //Otherwise show the org picker
    else
    {
      // Clears the loading state left from the login request before the picker appears.
      DialogHelper.resetLoadingState(a);

      String title = AppManager.getLocalizedString(R.string.accountManagement_selectOrganizationModal_title, a);
      String description = AppManager.getLocalizedString(R.string.accountManagement_selectOrganizationModal_description, a);

      // MAX_ORGS swaps only the texts; the list and click handling stay the same.
      if (obj.error_type == ErrorType.MAX_ORGS)
      {
        title = AppManager.getLocalizedString(R.string.accountManagement_maxAccountsModal_title, a);
        description = AppManager.getLocalizedString(R.string.accountManagement_maxAccountsModal_description, a);
      }

      //Create the org picker dialog, setting title and message depending on max orgs
      final AlertDialog dialog = createOrganizationDialog(a, title, description, obj.current_orgs, (d, w) -> onOrgChosen(obj, a, d, w));

      dialog.setCancelable(false);
      dialog.show();
    }
  }

  /**
   * Helper method to close a dialog
   */
  private static void dismissDialog(DialogInterface d, int w)
  {
    // cancel also fires any cancel listener, unlike dismiss.
    d.cancel();
  }

  /**
   * Confirms the deletion of the picked organization
   */
  private static void onOrgDeleteSelected(BaseActivity a, ApiCallback ep, FacebookConnector fb, ArrayList<Org> pick, DialogInterface d, int w)
  {
    // Only the tapped organization's id is passed on, so deletion is limited to that entry.
    DialogHelper.showAccountDeletionConfirm(a, ep, fb, null, pick.get(w).id);
  }

  /**
   * Confirms the deletion of all organizations
   */
  private static void onDeleteAllConfirmed(BaseActivity a, ApiCallback ep, FacebookConnector fb, DialogInterface d, int w)
  {
    // Passing null for the organization id means all organizations are deleted.
    DialogHelper.showAccountDeletionConfirm(a, ep, fb, null, null);
  }

  /**
   * Helper method to color positive button red
   */
  private static void colorPositiveButtonRed(final AlertDialog ad, BaseActivity a, DialogInterface d)
  {
    // This returns null before the dialog is shown, so it is only called from the show listener.
    Button positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
    positiveButton.setTextColor(a.getResources().getColor(android.R.color.holo_red_light));

  }

  /**
   * Helps save the current user data received from authentication when logging into the game
   */
  public static void saveAuthentication(BaseActivity a, Authentication obj, String confirmationId)
  {
    // A null object saves nothing and starts no organization flow.
    if (obj != null)
    {
      // Save the user data
      AppUtils.writeToFile(obj.toString(), "user.json");
      // Add preference to let us know how to immediately access request data
      AppManager.getPreferences().edit().putString("access_token", obj.access_token).apply();
      // Keep the access token in memory as well
      AppManager.accessToken = obj.access_token;
      // Only when there is a user id
      if (StringUtils.isNotEmpty(obj.user_id))
      {
        // Set the Branch identity upon user assignment
        Branch.getInstance(a.getApplicationContext()).setIdentity(obj.user_id);
      }
      // Handle authentication from user if organization flow subsequently kicks in
      processAuthentication(a, obj, confirmationId);
    }
    
  }

}
