/*
 * Shows a swipeable pager of pin detail pages, one PinDetailPage per entry in pins, opened on a
 * chosen pin. onCreate fills pins from the intent extras and an optional deep link, fetching the
 * linked pin from the server when the game data lacks it, then finds the starting position and
 * installs the adapter. Server answers arrive in onComplete by request code: a fetched pin is
 * appended and the pager refreshed, impact conversions refresh the impact sections, and a posted
 * buzz opens the milestone screen. Pages are tagged with their position, so the page-change
 * listener and the refresh loops reach a built page through findViewWithTag. The static
 * currentIndex and currentPinId, together with PinActivity.currentPage, name the shared elements
 * for the enter and return transitions.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.util.StringUtils;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pages.PinDetailPage;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PinDetailActivity extends BaseActivity
{
	/**
	 * Set to true once a selected page differs from the one selected before it.
	 */
	public boolean pageChanged;
	/**
	 * Position of the selected page; reset to 0 and advanced to the starting pin in onCreate, then
	 * updated on every page selection.
	 */
	public static int currentIndex;
	/**
	 * Id of the pin on the selected page, used in the shared-element names; it is only set when a
	 * page is selected.
	 */
	public static String currentPinId = "";
	/** The position the screen opened on; only that page builds during the enter transition. */
	public static int initialPosition;
	/**
	 * Becomes true once the shared elements reach their end state.
	 */
	public boolean enterTransitionDone;
	private Pin initialPin;
	private final ArrayList<Pin> pins = new ArrayList<>();
	private PinDetailPage currentPinPage;
	/**
	 * True when the selected pin has an eligibility status whose eligible flag is false;
	 * onPrepareOptionsMenu then hides the share item.
	 */
	private boolean ineligible;
	private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			// The old page is looked up by currentIndex before that is overwritten, since each
			// page's tag is its position; a page the pager has not built yields null.
			final ViewPager pager = findViewById(R.id.view_pager);
			if (currentIndex != position)
			{
				pageChanged = true;
				if (pager != null)
				{
					PinDetailPage page = pager.findViewWithTag(currentIndex);
					if (page != null)
						page.deselectToolbar();
				}
			}
			currentIndex = position;
			updateTitleAndMenu();
			if (pager != null)
			{
				// Picks the newly selected page and records its pin id for the shared-element
				// names.
				currentPinPage = pager.findViewWithTag(currentIndex);
				if (currentPinPage != null)
				{
					currentPinPage.selectToolbarAndRefresh();
					if (currentPinPage.getPin() != null)
						currentPinId = currentPinPage.getPin().id;
				}
			}
		}
	};

	private void refreshPager(ViewPager pager)
	{
		// Shows the pager in place of the progress view, then notifies the adapter so getCount
		// picks up pins added since.
		displayViewAndHideOthers(pager);
		final PinPagerAdapter adapter = (PinPagerAdapter) pager.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateTitleAndMenu();
	}

	private void refreshImpactPages()
	{
		final ViewPager pager = findViewById(R.id.view_pager);
		if (pager != null)
		{
			final int pinCount = pins.size();
			for (int i = 0; i < pinCount; i++)
			{
				// Pages the pager has not built return null from findViewWithTag and are skipped.
				final PinDetailPage page = pager.findViewWithTag(i);
				if (page != null && page.hasImpactSection())
					page.populateImpactStats();
			}
		}
	}

	private boolean onShareClicked(Pin pin, MenuItem menuItem)
	{
		if (menuItem != null && menuItem.getItemId() == R.id.share_pin_detail)
		{
			Intent intent = new Intent();
			// Fills the placeholders of the share message template with the pin name, its content
			// URL, the app name and the download link, then hands the plain text to an app that
			// accepts ACTION_SEND.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_pin_message)
					.replace("PIN_NAME", pin.name)
					.replace("PIN_URL", pin.contentURL)
					.replace("APP_NAME", getString(R.string.app_name))
					.replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			startActivity(intent);
		}
		return false;
	}

	/**
	 * Asks every loaded page to request its pin data again.
	 */
	private void requestAllPinData()
	{
		final ViewPager pager = findViewById(R.id.view_pager);
		if (pager != null)
		{
			final int pinCount = pins.size();
			for (int i = 0; i < pinCount; i++)
			{
				final PinDetailPage page = pager.findViewWithTag(i);
				if (page != null)
					page.requestPinData();
			}
		}
	}

	private void updateTitleAndMenu()
	{
		// Ignores an index outside pins, e.g. index 0 while pins is still empty and a deep-linked
		// pin is being fetched.
		if (pins != null && currentIndex >= 0 && currentIndex < pins.size())
		{
			final Pin pin = pins.get(currentIndex);
			setTitle(pin.name);
			final Pin.BuzzStatus buzzStatus = pin.eligibility;
			// A pin with no eligibility status counts as eligible and gets the share handler;
			// invalidateOptionsMenu makes onPrepareOptionsMenu show or hide the share item from
			// the new ineligible value.
			if (buzzStatus == null || buzzStatus.eligible)
			{
				ineligible = false;
				toolbar.setOnMenuItemClickListener(menuItem -> onShareClicked(pin, menuItem));
			}
			else
				ineligible = true;
			invalidateOptionsMenu();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning screen makes the built pages reload their pin data; with result code 193
		// the buzz held in AppManager.buzzResponse is also posted.
		requestAllPinData();
		if (resultCode == 193)
		{
			BuzzResponse response = AppManager.buzzResponse;
			if (response != null)
			{
				// The dialog is dismissed when request 110 completes or fails.
				progressDialog = DialogHelper.showProgressDialog("", this);
				ApiRequest request = ApiEndpoints.postBuzz(response);
				AppManager.getRequestManager().postAsync(request, this);
				final ViewPager pager = findViewById(R.id.view_pager);
				if (pager != null)
				{
					final int pinCount = pins.size();
					for (int i = 0; i < pinCount; i++)
					{
						final PinDetailPage page = pager.findViewWithTag(i);
						// Only the page showing the buzzed pin updates its ring, and it does so
						// before the server answers.
						if (page != null && page.getPin().id.equals(response.mPinID))
							page.updateRingProgress(response);
					}
				}
				setResult(Activity.RESULT_OK, new Intent());
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onComplete(int requestCode, String response)
	{
		// Pin fetches use codes from 4832 upward, so any such code is folded into the single 4832
		// case.
		if (requestCode >= 4832)
			requestCode = 4832;
		switch (requestCode)
		{
			case 4832:
				final Pin pin = AppUtils.parseJson(Pin.class, response, false);
				// Only the first pin in the answer is used, and it is added only when the list
				// doesn't hold it, so a repeated answer makes no second page.
				if (pin != null && !pin.response.pins.isEmpty())
				{
					final Pin newPin = pin.response.pins.get(0);
					if (!pins.contains(newPin))
						pins.add(newPin);
				}
				final ViewPager pager = findViewById(R.id.view_pager);
				if (pager != null)
					runOnUiThread(()-> refreshPager(pager));
				// With no pin from the answer nor from the intent there is nothing to show.
				if (pins.isEmpty())
					finish();
				break;

			case 3592:
				AppUtils.onImpactConversionsLoaded(this, response);
				runOnUiThread(()-> refreshImpactPages());
				break;

			case 110:
				// The posted buzz and its bonus are shown by the milestone screen, which takes
				// AppManager.buzzResponse.
				DialogHelper.dismissProgressDialog(this, progressDialog);
				runOnUiThread(()-> startActivity(new Intent(this, MilestoneActivity.class)));
				break;

			default:
				break;
		}
		super.onComplete(requestCode, response);
	}

	@Override
	public void onError(int requestCode, String response, String errorMessage)
	{
		// A failed post closes the progress dialog it opened; a failed pin request leaves no pin
		// to show, so the screen closes as it does when the answer holds none.
		if (requestCode == 110)
			DialogHelper.dismissProgressDialog(this, progressDialog);
		else if (requestCode >= 4832 && pins.isEmpty())
			finish();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		final Bundle extras = getIntent().getExtras();
		// The enter transition is held back outside the test environment.
		if (!AppManager.isTestEnvironment())
			supportPostponeEnterTransition();
		super.setupActivity(savedInstanceState, true, R.layout.activity_view_pager_lite, R.menu.activity_pin_detail);
		final ViewPager viewPager = findViewById(R.id.view_pager);
		SharedElementCallback sharedElementCallback = new SharedElementCallback()
		{
			@Override
			public void onMapSharedElements(List<String> names, Map<String, View> sharedElements)
			{
				// Names are rebuilt on each call from the pin now shown and
				// PinActivity.currentPage, and this one callback serves both entering and exiting,
				// so the return transition maps to the pin the user swiped to; each view is found
				// by a tag equal to its name.
				names.clear();
				names.add("pin_title" + currentPinId + PinActivity.currentPage);
				names.add("pin_view" + currentPinId + PinActivity.currentPage);
				names.add("pin_cover_photo" + currentPinId + PinActivity.currentPage);
				names.add("pin_shared" + currentPinId + PinActivity.currentPage);

				sharedElements.clear();
				for (String name : names)
					sharedElements.put(name, viewPager.findViewWithTag(name));

				super.onMapSharedElements(names, sharedElements);
			}

			@Override
			public void onSharedElementEnd(List<String> names, List<View> elements, List<View> snapshots)
			{
				// The shared views have reached the enter state, so other pages may now build at once.
				enterTransitionDone = true;
				super.onSharedElementEnd(names, elements, snapshots);
			}
		};
		setEnterSharedElementCallback(sharedElementCallback);
		setExitSharedElementCallback(sharedElementCallback);
		setResult(Activity.RESULT_OK);
		// currentIndex is static and may still hold a previous screen's value, so it is reset
		// before counting.
		currentIndex = 0;
		setHomeEnabled(true);
		// The views that showView switches between
		switchableViewIds = new int[] { R.id.view_pager, R.id.progress_layout };
		if (extras != null)
		{
			if (extras.containsKey("pins") )
			{
				// clone the array list
				ArrayList pinArray = (ArrayList)extras.getSerializable("pins");
				if (pinArray != null)
					pins.addAll(pinArray);
			}
			if (extras.containsKey("pinData"))
				initialPin = (Pin) extras.getSerializable("pinData");
		}
		// A deep link with an id replaces the pinData extra; a pin the game data lacks is fetched
		// with code 4832 (currentIndex is still 0 here) and the progress view shows until
		// onComplete.
		DeepLink deepLink = DeepLink.extractID(this, "pin");
		if (deepLink != null && StringUtils.isNotEmpty(deepLink.getId()) && AppManager.gameData != null)
		{
			initialPin = AppManager.gameData.getPinFromId(deepLink.getId());
			if (initialPin == null)
			{
				// request this pin
				ApiRequest request = ApiEndpoints.getPin(deepLink.getId(), 4832+currentIndex);
				AppManager.getRequestManager().getAsync(request, this);
				showView(R.id.progress_layout);
			}
		}
		else if (deepLink != null && TextUtils.isEmpty(deepLink.getId()))
		{
			finish();
			return;
		}
		// The initial pin is appended when the list doesn't hold it, so it gets a page.
		if (initialPin != null && !pins.contains(initialPin))
			pins.add(initialPin);
		// currentIndex counts pins up to the one whose id matches initialPin; e.g. pins A, B, C
		// opened on B stops at 1.
		for (Pin pin : pins)
		{
			if (pin != null && pin.id != null && initialPin != null && pin.id.equals(initialPin.id))
				break;
			currentIndex++;
		}
		initialPosition = currentIndex;
		viewPager.setAdapter(new PinPagerAdapter());
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(currentIndex, false);
		updateTitleAndMenu();
		// Impact conversions are fetched only when none are cached; onComplete handles the answer
		// under code 3592.
		if (AppManager.impactConversions == null || AppManager.impactConversions.isEmpty())
		{
			// request the impact conversions
			ApiRequest impactRequest = ApiEndpoints.getImpactConversions();
			AppManager.getRequestManager().getAsync(impactRequest, this);
		}
		findViewById(R.id.tab_layout).setVisibility(View.GONE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu.findItem(R.id.share_pin_detail) != null)
			menu.findItem(R.id.share_pin_detail).setVisible(!ineligible);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds each page as a PinDetailPage tagged with its position, which is how the activity
	 * finds built pages again.
	 */
	public class PinPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}

		@Override
		public int getCount()
		{
			return pins.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			if (position >= 0 && position < pins.size())
				return (pins.get(position).name.toUpperCase(Locale.getDefault()));
			return "";
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			PinDetailPage layout = new PinDetailPage(PinDetailActivity.this, pins.get(position), position);
			layout.setTag(position);
			container.addView(layout);
			// Fills currentPinPage when the selected page is built before onPageSelected has set
			// it.
			if (currentPinPage == null && position == currentIndex)
				currentPinPage = layout;
			return layout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}
