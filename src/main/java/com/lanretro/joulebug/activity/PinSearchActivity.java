/*
 * Lets the user search pins by typing into a search field in the toolbar, listing results through
 * a PinOverviewAdapter over a pins list shared with PinSearchController. Typing two or more
 * characters starts a SearchTask that waits 1.5 seconds and then until the controller is idle
 * before searching, and each later change of two or more characters stops that task and starts a
 * new one, so a search runs only after a pause in typing. Submitting searches at once when the
 * controller is idle. showView switches between the progress, no-results, list and no-network
 * views, and any request error shows the no-network view, whose tap repeats the search.
 */
package com.lanretro.joulebug.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.PinOverviewAdapter;
import app.account.PinSearchController;
import app.account.AppUtils;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

public class PinSearchActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created in onCreate only when the list view exists; it shares the adapter and pins with this
	 * screen.
	 */
	private PinSearchController controller;
	private final ArrayList<Pin> pins = new ArrayList<>();
	/**
	 * The waiting or running delay task; an AsyncTask runs only once, so a used one is replaced
	 * rather than executed again.
	 */
	private SearchTask searchTask;
	private SearchView searchView;
	private View noNetworkView;
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextChange(String query)
		{
			// A query equal to the controller's current one is ignored, so returning to the same
			// text doesn't search again.
			if (query.equals(controller.getQuery()))
				return false;

			if (query.length() >= 2)
			{
				if (searchTask == null)
					searchTask = new SearchTask(controller);

				// A task still PENDING has not been executed and is reused; one that is running or
				// finished is stopped and replaced.
				if (searchTask.getStatus() != AsyncTask.Status.PENDING)
				{
					searchTask.markCancelled();
					searchTask.cancel(true);
					searchTask = new SearchTask(controller);
				}
				showView(R.id.progress_layout);
				searchTask.execute(query);
			}
			else
			{
				// Under two characters: drop any waiting search and show the prompt header without
				// the no-results text.
				cancelSearch();
				showView(R.id.no_search_results);
				View noResultsText = findViewById(R.id.no_search_results_text);
				if (noResultsText != null)
					noResultsText.setVisibility(View.GONE);
				findViewById(R.id.no_search_results_header).setVisibility(View.VISIBLE);
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Submitting searches right away with no delay while the controller is idle. While an
			// earlier search is still on its way, a task searches once that one is back.
			searchView.clearFocus();
			if (query.equals(controller.getQuery()))
				return false;

			// Any waiting delay task is dropped so it can't run the search a second time.
			cancelSearch();
			showView(R.id.progress_layout);
			if (controller != null && controller.isIdle())
				controller.search(query);
			else if (controller != null)
			{
				searchTask = new SearchTask(controller);
				searchTask.execute(query);
			}
			return true;
		}
	};
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState)
		{
			// Hides the keyboard as soon as the list starts scrolling.
			if (scrollState != SCROLL_STATE_IDLE)
				AppUtils.hideKeyboard(PinSearchActivity.this, searchView);
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

		}
	};


	/**
	 * Kills the current searchTask
	 */
	private void cancelSearch()
	{
		if (searchTask != null)
		{
			// The flag is set as well as interrupting, because doInBackground catches the
			// interrupted sleep and only the flag stops the search that follows.
			searchTask.markCancelled();
			searchTask.cancel(true);
		}
	}

	private void showNoNetworkView()
	{
		displayViewAndHideOthers(noNetworkView);
	}

	private void setupSearchView(Menu menu)
	{
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_actionbar_item));
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(queryListener);
		AppUtils.styleSearchView(this, searchView, false);
		searchView.setIconifiedByDefault(false);
		searchView.requestFocusFromTouch();

		ImageView closeButton = searchView.findViewById(androidx.appcompat.R.id.search_close_btn);
		// The close button is handled in onClick so it hides the keyboard as well as clearing the
		// text.
		closeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// The close button's id comes from the appcompat library, whose ids are not constants, so
		// the ids are compared with if/else.
		if (view.getId() == R.id.no_network)
		{
				// Clearing the controller's query lets the submit below search again for the same
				// text, which the equality check would otherwise skip.
				if (controller != null)
					controller.setQuery("");
				if (searchView != null)
					queryListener.onQueryTextSubmit(searchView.getQuery().toString());
		}
		else if (view.getId() == androidx.appcompat.R.id.search_close_btn)
		{
				AppUtils.hideKeyboard(this, searchView);
				// Setting empty text without submitting still reaches onQueryTextChange, which
				// cancels any search and shows the prompt.
				searchView.setQuery("", false);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.setupActivity(savedInstanceState, true, R.layout.activity_list_view,
				R.menu.activity_pin_search);
		final PinOverviewAdapter adapter = new PinOverviewAdapter(this, pins);
		final ListView listView = findViewById(R.id.list_view);
		if (listView != null)
		{
			listView.setAdapter(adapter);
			listView.setOnScrollListener(scrollListener);
			controller = new PinSearchController(this, adapter, pins);
		}

		noNetworkView = findViewById(R.id.no_network);
		noNetworkView.setOnClickListener(this);

		// The views that showView switches between
		switchableViewIds = new int[] { R.id.progress_layout, R.id.no_search_results, R.id.list_view, R.id.no_network };
		SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
		if (swipeLayout != null)
		{
			// The swipe layout is shown but pull-to-refresh is turned off.
			swipeLayout.setEnabled(false);
			swipeLayout.setVisibility(View.VISIBLE);
		}
		// Starts on the prompt asking the user to search for pins.
		final TextView headerText = findViewById(R.id.no_search_results_header);
		headerText.setText(R.string.search_for_pins);
		headerText.setVisibility(View.VISIBLE);
		showView(R.id.no_search_results);
	}

	@Override
	public void onError(int requestCode, String response, String errorMessage)
	{
		// Any request error shows the no-network view on the UI thread; tapping it repeats the
		// search.
		runOnUiThread(()-> showNoNetworkView());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The search view is set up again each time the menu is prepared.
		setupSearchView(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private class SearchTask extends AsyncTask<String, String, String>
	{
		private final PinSearchController controller;
		/**
		 * Set by markCancelled and checked after the wait, because cancel(true) only interrupts
		 * the sleep.
		 */
		private boolean cancelled;

		public SearchTask(final PinSearchController pinController)
		{
			controller = pinController;
		}

		public void markCancelled()
		{
			cancelled = true;
		}

		@Override
		protected String doInBackground(final String... strings)
		{
			try
			{
				// A change of query within this wait stops the task before it searches.
				Thread.sleep(1500);
				// An earlier search still on its way is let finish, since the client drops a
				// second request of the same id while one is pending. Leaving the screen ends the wait.
				while (!cancelled && !controller.isIdle() && !isFinishing())
					Thread.sleep(100);
			}
			catch (InterruptedException e)
			{

			}
			if (!cancelled)
				controller.search(strings[0]);
			return null;
		}
	}
}
