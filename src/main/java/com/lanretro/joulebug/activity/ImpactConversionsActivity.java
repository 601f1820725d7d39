/*
 * Shows one impact category of a profile as a tabbed ViewPager of ImpactConversionContainerPage
 * views. For the signed-in user's own root screen it also shows a list of suggested pins. onCreate
 * reads the profile, category and root flag from the intent, and finishes when the shown or
 * signed-in profile has no id. It then calls initViews, setupPages and loadSuggestedPins in that
 * order. Network results return through onComplete, where conversion data leads to refresh and pin
 * results are drawn on the UI thread. Creating or selecting a page recomputes noConversions and
 * invalidates the menu, so onPrepareOptionsMenu can hide the share item or attach the handler that
 * builds a plain-text share intent.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pages.ImpactConversionContainerPage;
import com.lanretro.joulebug.pbj.carebug.R;

import adapters.AdapterUpdater;
import adapters.PinOverviewAdapter;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import ui.TabLayoutHelper;
import app.util.StringUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.measure.Quantity;

public class ImpactConversionsActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	/**
	 * Indexed by page position and passed to each page's setup, so page 1 asks for "friends". When
	 * a community, challenge or team has only one title, only index 0 ("user") is used.
	 */
	private static final String[] PROFILE_TYPES = { "user", "friends", "everyone" };
	
	/*
	 * Profile for current content view
	 */
	private Profile profile;
	
	/*
	 * Impact category for the content
	 */
	private String impactCategory;
	
	/*
	 * Content type of the profile, user, community, challenge or team
	 */
	private String contentType;
	
	/**
	 * Drives getCount and getPageTitle; while it is null the adapter reports zero pages.
	 */
	private String[] pageTitles;
	
	/**
	 * Kept so onResume can draw the same pins again without a new request.
	 */
	private ArrayList<Pin> suggestedPins;
	
	private View suggestedPinsProgress;
	
	private TextView suggestedPinsText;
	
	/**
	 * Written by updateShareVisibility and read by onPrepareOptionsMenu to hide the share item.
	 */
	private boolean noConversions;
	
	/**
	 * True when the shown profile's id equals the signed-in profile's id; it selects the "you" tab
	 * label and allows suggested pins.
	 */
	private boolean isCurrentProfile;
	
	/*
	 * ViewPager Pages Adapter
	 */
	private final PagerAdapter pagerAdapter = new PagerAdapter() {
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page view is also its own key object, so it is removed directly.
			container.removeView((View)object);
		}

		@Override
		public int getCount() {
			return pageTitles != null ? pageTitles.length : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles != null && position >= 0 && position < pageTitles.length ? pageTitles[position].toUpperCase(Locale.getDefault()) : "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is tagged with its position as an Integer so getCurrentPage can find it
			// with findViewWithTag(getCurrentItem()). Share visibility is updated once the page
			// exists, because before this getCurrentPage returns null.
			final ImpactConversionContainerPage page = new ImpactConversionContainerPage(ImpactConversionsActivity.this, null);
			page.setIsCurrentProfile(isCurrentProfile);
			page.setup(profile, PROFILE_TYPES[position], impactCategory);
			page.setTitle(getPageTitle(position).toString());
			page.refresh(false);
			page.setTag(Integer.valueOf(position));
			container.addView(page);
			updateShareVisibility();
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the view itself, so identity decides the
			// match.
			return view.equals(object);
		}
	};
	
	/**
	 * Returns null before an adapter is set, or while the current position has no tagged page yet.
	 * Callers treat null as nothing to share.
	 */
	private ImpactConversionContainerPage getCurrentPage() {
		ViewPager viewPager = findViewById(R.id.view_pager);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return null;
		}
		final View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
		return view != null && view instanceof ImpactConversionContainerPage ? (ImpactConversionContainerPage)view : null; 
	}
	
	/*
	 * Load suggested pins
	 * 
	 * @ActivityThread
	 */
	private void loadSuggestedPins() {
		// Suggestions are only requested for the user's own profile opened as the root screen.
		if (!isCurrentProfile || !isRootActivity) {
			return;
		}
		// "CO2" is sent in its given case; any other category is lowercased, so "Water" becomes
		// "water".
		final String impactCategory = this.impactCategory.equalsIgnoreCase("CO2") ? this.impactCategory : this.impactCategory.toLowerCase(Locale.getDefault());
        final ApiRequest request = ApiEndpoints.getSuggestedPins("0", "5", impactCategory);
        AppManager.getRequestManager().getAsync(request, this);
	}
	
	/*
	 * Initialize ViewPager and TabLayout
	 * 
	 * @ActivityThread
	 */
	private void setupPages() {
		// Community, challenge and team profiles get a single page named after the profile. Any
		// other profile gets three pages, with the first labelled "you" only for the signed-in
		// user.
		if (isCategory("Community") || isCategory("Challenge") || isCategory("Team")) {
			pageTitles = new String[] { profile.name };
		} else if (!isCurrentProfile) {
			pageTitles = new String[] {
					getString(R.string.user),
					getString(R.string.friends),
					getString(R.string.everyone)
			};
		} else {
			pageTitles = new String[] {
					getString(R.string.you),
					getString(R.string.friends),
					getString(R.string.everyone)
			};
		}
		final ViewPager viewPager = findViewById(R.id.view_pager);
		if (viewPager != null) {
			// The same adapter is set again on every refresh, which rebuilds the pages from the
			// new pageTitles.
			viewPager.setAdapter(pagerAdapter);
	        tabLayout.setupWithViewPager(viewPager);
	        // With one title the count is 1, which is below 2, so the tab strip is hidden.
	        if (2 > pagerAdapter.getCount()) {
	        	tabLayout.setVisibility(View.GONE);
	        }
		}
		TabLayoutHelper.styleTabs(tabLayout, this);
		// Conversions are fetched only while the shared list has not been loaded. The progress
		// view stays until the response triggers refresh, which rebuilds the pages.
		if (AppManager.impactConversions == null) {
			AppManager.getRequestManager().getAsync(ApiEndpoints.getImpactConversions(), this);
			showView(R.id.progress_layout);
		}
	}
	
	/**
	 * Case-insensitive, and false when contentType is null.
	 */
	private boolean isCategory(String category) {
		return category.equalsIgnoreCase(contentType);
	}
	
	/*
	 * Rebuild the pages and show the content
	 */
	private void refresh() {
		setupPages();
		showView(R.id.impact_conversions_scroll_view);
	}
	
	/*
	 * Share the showing impact stat
	 */
	private boolean onShareSelected(MenuItem item) {
		// Every path returns true, so the menu click counts as handled even when nothing is shared
		// because there is no page or no stat.
		if (item != null && item.getItemId() == R.id.share_impact_conversion) {
    		final Intent sendIntent = new Intent();
    		String shareText = getString(R.string.share_impact_your);
    		final ImpactConversionContainerPage container = getCurrentPage();
    		if (container == null) {
    			return true;
    		}
    		// The category picks the text first. Otherwise the current page's title is compared
    		// with the localized tab strings, and "your" stays the default.
    		if (isCategory("Community")) {
    			shareText = getString(R.string.share_impact_community).replace("OBJECT_NAME", profile.name);
    		} else if (isCategory("Challenge") || isCategory("Team")) {
    			shareText = getString(R.string.share_impact_challenge).replace("OBJECT_NAME", profile.name);
    		} else if (container.getTitle().equalsIgnoreCase(getString(R.string.everyone))) {
    			shareText = getString(R.string.share_impact_nation);
    		} else if (container.getTitle().equalsIgnoreCase(getString(R.string.friends))) {
    			shareText = getString(R.string.share_impact_friends);
    		} else if (container.getTitle().equalsIgnoreCase(getString(R.string.you))) {
    			shareText = getString(R.string.share_impact_your);
    		}
    		shareText = shareText.replace("APP_NAME", getString(R.string.app_name));
    		final ImpactStatType impactStat = container.getImpactStatValue();
    		if (impactStat == null) {
    			return true;
    		}
    		
    		// The stat is converted to display units. When its unit has a symbol, the unit is
    		// rebuilt from the converted quantity so the label matches the converted number.
    		Quantity aggregatedConversion = AppUtils.toDisplayUnits(impactStat.getQuantity());
    		ImpactUnit unit = impactStat.unit;
    		if (unit.symbol != null) {
    			unit = new ImpactUnit(aggregatedConversion.getUnit());
    		}    		
    		// Reformat number
    		shareText = shareText.replace("IMPACT_VALUE", NumberFormat.getIntegerInstance().format(Math.round(aggregatedConversion.getValue().doubleValue())));
    		// Reformat unit
    		shareText = shareText.replace("IMPACT_UNITS", unit.getLongDisplayName(aggregatedConversion.getValue()));
    		// Reformat name
    		shareText = shareText.replace("IMPACT_TYPE", impactStat.name);
    		// The appended link carries the raw stat value and its original unit symbol, not the
    		// converted display value.
    		shareText = shareText + " http://impact.example/calculator/?value=" + Math.round(impactStat.value) + "&impactType=" + impactStat.impactType + "&unit=" + impactStat.unit.symbol;
    		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    		sendIntent.setAction(Intent.ACTION_SEND);
    		sendIntent.setType("text/plain");
    		startActivity(sendIntent);
    	}
		return true;
	}
	
	/*
	 * Show suggested pins loaded 
	 * 
	 * @ActivityThread
	 */
	private void showSuggestedPins(ArrayList<Pin> pins) {
		// Must run on the UI thread. The container is emptied first so that repeat calls from
		// onResume don't add duplicate rows; each row comes from PinOverviewAdapter.getView with
		// no recycled view.
		this.suggestedPinsProgress.setVisibility(View.GONE);
		this.suggestedPinsText.setVisibility(View.VISIBLE);
		final ViewGroup layout = findViewById(R.id.impact_conversions_suggest_pins);
		layout.setVisibility(View.VISIBLE);
		layout.removeAllViews();
		this.suggestedPins = pins;
		final AdapterUpdater adapter = new PinOverviewAdapter(this, pins);
		for (int i = 0; i < adapter.getCount(); i++) {
			final View view = adapter.getView(i, null, null);
			layout.addView(view);
		}
	}
	
	/**
	 * Must run before setupPages, which calls showView. An offscreen limit of 2 keeps all three
	 * pages alive, so findViewWithTag can find whichever page is current.
	 */
	private void initViews() {
		final Scrollable scrollView = findViewById(R.id.impact_conversions_scroll_view);
		this.setScrollView(scrollView);
		suggestedPinsProgress = findViewById(R.id.impact_conversions_suggest_pins_progress);
		suggestedPinsText = findTextView(R.id.impact_conversions_suggested_pins_text);
		final ViewPager viewPager = findViewById(R.id.view_pager);
		if (viewPager != null) {
			viewPager.setOffscreenPageLimit(2);
			viewPager.addOnPageChangeListener(this);
		}
		// The no-network view works as a retry button through onClick.
		findViewById(R.id.no_network).setOnClickListener(this);
		switchableViewIds = new int[] { R.id.impact_conversions_scroll_view, R.id.no_network, R.id.progress_layout };
		this.showView(R.id.impact_conversions_scroll_view);
		// Same condition as loadSuggestedPins: without suggestions, the progress and heading
		// stay hidden.
		if (!isRootActivity || !isCurrentProfile) {
			suggestedPinsProgress.setVisibility(View.GONE);
			suggestedPinsText.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Show list of suggestions
	 * 
	 * @MainThread
	 */
	private void showSuggestedPinsOnUiThread(final ArrayList<Pin> pins) {
    	// Wraps showSuggestedPins so that it can be called from the request callback as well as
    	// from onResume.
    	this.runOnUiThread(() -> showSuggestedPins(pins));
	}
	
	/*
	 * Share needs to be hidden if there are no conversions
	 * 
	 * @ActivityThread
	 */
	public void updateShareVisibility() {
		// Does nothing until a current page exists. A negative conversion count leaves the flag as
		// it was.
		final ImpactConversionContainerPage container = getCurrentPage();
		if (container == null) {
			return;
		}
		// The flag follows the showing page. invalidateOptionsMenu makes onPrepareOptionsMenu run
		// again.
		if (container.getImpactConversionsCount() > 0) {
			noConversions = false;
		} else if (container.getImpactConversionsCount() == 0) {
			noConversions = true;
		}
		invalidateOptionsMenu();
		refreshToolbar();
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) {
		// Each newly selected page may have a different conversion count, so share visibility is
		// recomputed.
		updateShareVisibility();
	}

	@Override
	public void onClick(View v) {
		// Retries both requests from the no-network view.
		if (v.getId() == R.id.no_network) {
			setupPages();
			loadSuggestedPins();
		}
	}
	
	@Override
	public void onComplete(int requestResponseCode, String result) {
		// One code stores the loaded conversions and refreshes on the UI thread. Another parses
		// the suggested pins and shows them only when the list is non-empty, otherwise the pins
		// progress stays visible. Two codes fall through to show the content view.
		// super.onComplete runs for every code.
		switch (requestResponseCode) {
			case 3592:
				AppUtils.onImpactConversionsLoaded(this, result);
				this.runOnUiThread(() -> refresh());
				break;
			case 2951:
				final Pin response = AppUtils.parseJson(Pin.class, result, false);
				if (response == null || response.response.pins.isEmpty()) {
					break;
				}
				showSuggestedPinsOnUiThread(response.response.pins);
				break;
			case 1924:
				// Falls through
			case 1925:
				showView(R.id.impact_conversions_scroll_view);
			default:
				break;
		}
		super.onComplete(requestResponseCode, result);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Because && binds tighter than ||, share is hidden for a team on a non-root screen, for
		// another user's profile, when there are no conversions, or when there is no page or stat.
		// Only an item that is still visible gets the click listener.
		MenuItem shareItem= menu.findItem(R.id.share_impact_conversion);
		final ImpactConversionContainerPage container = getCurrentPage();
		if (shareItem != null && (!isRootActivity && isCategory("Team") || isCategory("User") && !isCurrentProfile || noConversions || container == null || container.getImpactStatValue() == null)) {
			shareItem.setVisible(false);
		} else if (shareItem != null && shareItem.isVisible()) {
			shareItem.setOnMenuItemClickListener(shareMenuItem -> onShareSelected(shareMenuItem));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    protected void onCreate(Bundle bundle) {
        // Sets up the layout and menu before the intent is read, because initViews needs these
        // views.
        super.setupActivity(bundle, true, R.layout.activity_impact_conversions, R.menu.activity_impact_conversions);
        final Intent intent = getIntent();
        if (intent != null) {
        	if (intent.hasExtra("profile_key")) {
        		profile = (Profile)intent.getSerializableExtra("profile_key");
        	}
        	if (intent.hasExtra("root_activity")) {
				isRootActivity = intent.getBooleanExtra("root_activity", false);
			}
        	if (intent.hasExtra("impact_category")) {
        		impactCategory = intent.getStringExtra("impact_category");
        		if (profile != null && profile.impactStats != null) {
        			// The title comes from the profile's stat for this category, when the profile
        			// has such a stat.
        			final ImpactStatType impactStat = profile.impactStats.impactStatOfType(impactCategory);
        			if (impactStat != null)
        				this.setTitle(impactStat.name);
        		}
        	}
        	// A profile without an id cannot be compared with the signed-in profile, so the screen
        	// closes.
        	if (profile == null || TextUtils.isEmpty(profile.id)) {
        		finish();
        		return;
        	}
        	if (AppManager.currentProfile == null || TextUtils.isEmpty(AppManager.currentProfile.id)) {
        		finish();
        		return;
        	}
        	contentType = profile.contentType;
        	isCurrentProfile = profile.id.equals(AppManager.currentProfile.id);
        } 
        // initViews sets switchableViewIds before setupPages calls showView.
        initViews();
        setupPages();
        loadSuggestedPins();
    }

	@Override
	public void onError(int requestErrorCode, String response, String errorMessage) {
		// Errors with no message text are ignored.
		if (StringUtils.hasText(errorMessage)) {
			// Only messages containing "404" switch to the retry view. Other errors leave the
			// current view.
			if (errorMessage.contains("404")) {
				showView(R.id.no_network);
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Redraws pins from an earlier load before super.onResume.
		if (suggestedPins != null && !suggestedPins.isEmpty()) {
			showSuggestedPinsOnUiThread(suggestedPins);
		}
		super.onResume();
	}
}
