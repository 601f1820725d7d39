package com.lanretro.joulebug.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.utils.cropimage.ImagePicker;

import api.ApiCallback;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

/**
 * Base of the app's screens. setupActivity takes the place of onCreate: it sets the layout, the
 * toolbar and its back button, the options menu and the title. It also switches between the
 * state views of a screen (content, progress, no network...), picks photos through ImagePicker,
 * keeps the screen's deep link and receives the results of API requests. A root screen with a
 * navigation drawer opens it from the toolbar's home button.
 */
public class BaseActivity extends AppCompatActivity implements ApiCallback {

    public Toolbar toolbar;
    public TabLayout tabLayout;
    public DrawerLayout drawerLayout;
    public ActionBar actionBar;
    public MenuItem shareMenuItem;
    public ProgressDialog progressDialog;
    /**
     * Shown by back in place of leaving, unless the screen reports no unsaved changes.
     */
    public Dialog pendingDialog;
    public String screenName;
    public boolean isRootActivity;
    /**
     * Ids of the views showView switches between; one is visible at a time.
     */
    public int[] switchableViewIds;
    public ImagePicker imagePicker;

    private ActionBarDrawerToggle drawerToggle;
    private int menuRes;
    private DeepLink deepLink;
    private boolean hasUnsavedChanges = true;
    private boolean hasContent;
    private boolean menuItemsEnabled = true;
    private boolean saveEnabled = true;

    protected void setupActivity(Bundle savedInstanceState, boolean showBack, int layoutRes, int menuRes) {
        setupActivity(savedInstanceState, showBack, layoutRes, menuRes, null, null);
    }

    protected void setupActivity(Bundle savedInstanceState, boolean showBack, int layoutRes, int menuRes, String title) {
        setupActivity(savedInstanceState, showBack, layoutRes, menuRes, title, null);
    }

    /**
     * Runs onCreate and builds the screen. A null title keeps the manifest label; isRoot "true"
     * (or the extra "root_activity") marks the screen as the root of the app.
     */
    protected void setupActivity(Bundle savedInstanceState, boolean showBack, int layoutRes, int menuRes, String title, String isRoot) {
        super.onCreate(savedInstanceState);
        this.menuRes = menuRes;
        isRootActivity = isRootActivity || "true".equals(isRoot)
                || (getIntent() != null && getIntent().getBooleanExtra("root_activity", false));
        imagePicker = new ImagePicker(this);
        setContentView(layoutRes);

        // A theme that already gives the window an action bar keeps it, and a layout toolbar is
        // hidden so the screen shows one bar. Otherwise the layout's toolbar is the action bar,
        // and a layout without one is placed below a new toolbar.
        boolean windowActionBar = hasWindowActionBar();
        View toolbarView = findViewById(R.id.toolbar);
        if (toolbarView == null && !windowActionBar) {
            toolbarView = addToolbar();
        }
        if (toolbarView instanceof Toolbar) {
            toolbar = (Toolbar) toolbarView;
            if (windowActionBar) {
                toolbar.setVisibility(View.GONE);
            } else {
                setSupportActionBar(toolbar);
            }
        }
        View tabs = findViewById(R.id.tab_layout);
        if (tabs instanceof TabLayout) {
            tabLayout = (TabLayout) tabs;
        }
        View drawer = findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) drawer;
        }

        actionBar = getSupportActionBar();
        setHomeEnabled(showBack);
        if (drawerLayout != null) {
            setupDrawer();
        }
        if (title != null) {
            setTitle(title);
        }
    }

    /**
     * Puts the content view below a new toolbar in the primary colour and returns the toolbar.
     */
    private Toolbar addToolbar() {
        ViewGroup contentParent = findViewById(android.R.id.content);
        if (contentParent == null || contentParent.getChildCount() == 0) {
            return null;
        }
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);

        Toolbar newToolbar = new Toolbar(new ContextThemeWrapper(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        newToolbar.setId(R.id.toolbar);
        newToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
        newToolbar.setPopupTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        TypedArray attrs = obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        int barHeight = attrs.getDimensionPixelSize(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        attrs.recycle();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(newToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        return newToolbar;
    }

    private boolean hasWindowActionBar() {
        TypedArray attrs = obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        boolean windowActionBar = attrs.getBoolean(0, false);
        attrs.recycle();
        return windowActionBar;
    }

    /**
     * On a root screen the home button opens the drawer, whose rows open the app's sections; other
     * screens keep their back arrow and the drawer stays closed.
     */
    private void setupDrawer() {
        if (!isRootActivity) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                refreshNotificationCount();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        setHomeEnabled(true);
        setupDrawerRow(R.id.nav_buzz, "buzz", PinActivity.class);
        setupDrawerRow(R.id.nav_feed, "feed", FeedActivity.class);
        setupDrawerRow(R.id.nav_challenges, "challenges", ChallengeActivity.class);
        setupDrawerRow(R.id.nav_profile, "profile", ProfileActivity.class);
        setupDrawerRow(R.id.nav_notifications, "notifications", NotificationActivity.class);
    }

    /**
     * The row opens its section's screen as a root screen; the row of this screen's section is
     * marked.
     */
    private void setupDrawerRow(int rowId, String section, Class<?> screen) {
        View row = findViewById(rowId);
        if (screen == getClass()) {
            row.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_light));
        }
        row.setOnClickListener(v -> openSection(section, screen));
    }

    private void openSection(String section, Class<?> screen) {
        AppUtils.setSelectedSection(this, section);
        startActivity(new Intent(this, screen).putExtra("root_activity", true));
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    public void setHomeEnabled(boolean enabled) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuRes != 0) {
            getMenuInflater().inflate(menuRes, menu);
            shareMenuItem = menu.findItem(R.id.share_pin_detail);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(menuItemsEnabled && saveEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With something to lose, back shows the pending dialog (or asks before discarding the
     * content) instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (pendingDialog != null && (hasUnsavedChanges || hasContent)) {
            if (!pendingDialog.isShowing()) {
                pendingDialog.show();
            }
            return;
        }
        if (hasContent) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.discard_changes_title)
                    .setMessage(R.string.discard_changes_message)
                    .setPositiveButton(R.string.discard, (dialog, which) -> onDiscardConfirmed(dialog))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    private void onDiscardConfirmed(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    public void refreshToolbar() {
        invalidateOptionsMenu();
    }

    /**
     * Refreshes the toolbar and the drawer's counts of new leaderboard and notification centre
     * items.
     */
    public void refreshNotificationCount() {
        refreshToolbar();
        if (drawerToggle != null) {
            showDrawerCount(R.id.nav_challenges_count, AppManager.notificationCounts != null ? AppManager.notificationCounts.leaderboard : 0);
            showDrawerCount(R.id.nav_notifications_count, AppManager.notificationCounts != null ? AppManager.notificationCounts.notificationCenter : 0);
        }
    }

    private void showDrawerCount(int countId, int count) {
        TextView countView = findViewById(countId);
        countView.setText(String.valueOf(count));
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void setMenuItemsEnabled(boolean enabled) {
        menuItemsEnabled = enabled;
        refreshToolbar();
    }

    public void updateSaveButton(boolean enabled) {
        saveEnabled = enabled;
        refreshToolbar();
    }

    public void setHasUnsavedChanges(boolean hasUnsavedChanges) {
        this.hasUnsavedChanges = hasUnsavedChanges;
    }

    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }

    /**
     * Shows or hides the loading_animation view of a login screen; hiding it enables the login
     * buttons again.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            View view = findViewById(R.id.loading_animation);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            DialogHelper.resetLoadingState(this);
        }
    }

    /**
     * A request was refused: the progress dialog closes and the screen leaves its loading state.
     */
    public void onRequestDenied() {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        setLoading(false);
    }

    public void onMembershipChanged() {
        refreshToolbar();
    }

    public String getCurrentUserId() {
        return AppManager.getUserId();
    }

    // -- view switching

    /**
     * Shows the view with this id and hides the other views of switchableViewIds.
     */
    public void showView(int viewId) {
        if (switchableViewIds == null) {
            View view = findViewById(viewId);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return;
        }
        for (int id : switchableViewIds) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(id == viewId ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows this view and hides the other views of switchableViewIds.
     */
    public void displayViewAndHideOthers(View view) {
        if (view == null) {
            return;
        }
        if (switchableViewIds != null) {
            for (int id : switchableViewIds) {
                View other = findViewById(id);
                if (other != null && other != view) {
                    other.setVisibility(View.GONE);
                }
            }
        }
        view.setVisibility(View.VISIBLE);
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public TextView findTextView(int id) {
        return findViewById(id);
    }

    public Button findButton(int id) {
        return findViewById(id);
    }

    public ImageView findImageView(int id) {
        return findViewById(id);
    }

    /**
     * Hides the toolbar while the view scrolls up and brings it back when it scrolls down.
     */
    public void setScrollView(Scrollable scrollable) {
        if (scrollable == null) {
            return;
        }
        scrollable.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                if (actionBar == null) {
                    return;
                }
                if (scrollState == ScrollState.UP && actionBar.isShowing()) {
                    actionBar.hide();
                } else if (scrollState == ScrollState.DOWN && !actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        });
    }

    // -- photos

    /**
     * Asks for storage access, then opens the image picker; the result comes back through
     * onActivityResult to imagePicker.
     */
    public void pickPhoto() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(this);
        }
        AppManager.requestStoragePermission(this, imagePicker);
    }

    public void changeProfilePicture() {
        pickPhoto();
    }

    // -- deep links

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    /**
     * Keeps the link this screen was opened from, so the requests it sends carry it.
     */
    public void handleDeepLink(DeepLink deepLink) {
        if (deepLink != null) {
            setDeepLink(deepLink);
            AppManager.setCrashKey("deep_link", deepLink.toString());
        }
    }

    /**
     * Logs in to the API with the id token of a successful Google sign-in, as the other providers
     * do (request 18777), and the reply goes to the activity; a failed sign-in shows a toast.
     */
    public void handleGoogleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result, android.app.Activity activity) {
        if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
            AppManager.idToken = result.getSignInAccount().getIdToken();
            AppManager.getRequestManager().postAsync(api.ApiEndpoints.loginWithSocialProvider(auth.AuthProvider.google, AppManager.idToken, null, null), activity);
        } else {
            android.widget.Toast.makeText(activity, activity.getString(R.string.google_sign_in_error), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // -- API results

    /**
     * Deleting the account (666) or declining the privacy policy (668) ends the session. The
     * restart is posted to the UI thread because it dismisses a dialog and relaunches the app.
     */
    @Override
    public void onComplete(int id, String body) {
        if (id == 666 || id == 668) {
            runOnUiThread(this::restartAfterAccountDeletion);
        }
    }

    /**
     * Order matters here. The progress dialog is dismissed while the activity is still present.
     * Then queued requests are reset and stored data cleared before the relaunch, so the
     * relaunched app starts from the cleared state.
     */
    private void restartAfterAccountDeletion() {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        AppManager.getRequestManager().cancelAll();
        AppManager.clearCacheForApp();
        app.account.AppUtils.restartApp(this, null);
    }

    @Override
    public void onError(int id, String body, String message) {
    }
}
