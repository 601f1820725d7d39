package app.account;

import android.app.Activity;
import android.view.View;

import api.ApiCallback;
import api.ApiRequest;
import api.ApiEndpoints;

import adapters.PinOverviewAdapter;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

/**
 * PinSearchController<br>
 * Controller for pin search
 */
public class PinSearchController implements ApiCallback
{
  /** The adapter for filtered pins */
  private final PinOverviewAdapter adapter;
  /** The current search query */
  private String query;
  /** The filtered pins list */
  private final ArrayList<Pin> pins;
  /** The unfiltered pins list */
  private final ArrayList<Pin> allPins;
  /** Whether or not no search is active */
  private boolean searchIdle;
  /** The current activity */
  private final BaseActivity activity;

  /**
   * Instantiates a new pin search controller
   * @param activity The current activity
   * @param adapter The list adapter
   * @param pins The list of shown pins
   */
  public PinSearchController(Activity activity, PinOverviewAdapter adapter, ArrayList<Pin> pins)
  {
    this.adapter = adapter;
    // The cast requires a BaseActivity; any other Activity throws ClassCastException here.
    this.activity = (BaseActivity)activity;
    this.query = "";
    this.pins = pins;

    // allPins is filled once from the game data at construction, and later changes to
    // AppManager.gameData are not seen. Null game data or categories leaves it empty, so only
    // server results can appear.
    allPins = new ArrayList<Pin>();
    searchIdle = true;

    NewGameData gd = AppManager.gameData;
    if (gd != null && gd.categories != null)
    {
      for (CategoryData cd : gd.categories)
      {
        allPins.addAll(cd.pins);
      }
    }
  }

  /**
   * Updates pins from adapter
   */
  private void refreshAdapter()
  {
    adapter.setItems(pins);
  }
  
  /**
   * Initializes a new filtered search based on the current query
   * 
   * @param query The query to search on
   */
  private void filterPins(String query)
  {
    //Clear the current results
    if (adapter != null)
    {
      //Update the list
      pins.clear();
      //Update adapter
      activity.runOnUiThread(() -> refreshAdapter());
    }

    // Matching is a case-sensitive substring check on name, then on description, so a pin matching
    // both is added once. An empty query matches every pin.
    ArrayList<Pin> filteredPins = new ArrayList<Pin>();

    //Add any postings that match the search term to the new array
    for (Pin pin : allPins)
    {
      //Match the search term to the pin name and description
      if (pin.name.contains(query))
      {
        filteredPins.add(pin);
      }
      else if (pin.description.contains(query))
      {
        filteredPins.add(pin);

      }
    }

    //Add all of the results of the filter to the list
    addPins(filteredPins);

  }

  /**
   * Adds a list of pins to the existing list
   * @param newPins The pins to add
   */
  public void addPins(ArrayList<Pin> newPins)
  {
    // Add pins returned from search to results
    if (newPins != null)
      this.pins.addAll(newPins);
    // Remove duplicate pins
    removeDuplicates();
  }

  /**
   * Removes duplicate pins
   */
  public void removeDuplicates()
  {
    //Search the entire array
    for (int i = 0; i < pins.size(); i++)
    {
      //Keep track of whether we already found a duplicate
      boolean first = false;
      //Loop to the end again
      for (int j = 0; j < pins.size(); j++)
      {
        //The first pin with this name is kept
        if (pins.get(i).name.equals(pins.get(j).name) && !first)
        {
          //Keep the first instance
          first = true;
        }
        //If we see something appear a second time we remove it since it is a duplicate
        else if (pins.get(i).name.equals(pins.get(j).name) && first)
        {
          // Duplicates are decided by name alone, so pins with equal names but different content
          // count as one.
          pins.remove(j--);
        }
      }
    }
  }

  /**
   * Gets the current search query
   * 
   * @return The current search query
   */
  public String getQuery()
  {
    return query;
  }

  /**
   * Gets whether or not a search is active
   * 
   * @return Whether or not a search is active
   */
  public boolean isIdle()
  {
    return searchIdle;
  }

  /**
   * Initiates a new search
   * 
   * @param query The query to search on
   */
  public void search(String query)
  {
    // The query is stored before filtering, so getQuery reflects the search in progress.
    this.query = query;
    // This flag stays false until the search response or an error arrives.
    searchIdle = false;

    //Filter the local pins, then run the search request
    filterPins(query);

    // Local matches are shown first; server results are merged into the same list when the
    // callback arrives.
    ApiRequest pinSearch = ApiEndpoints.searchPins(query);
    AppManager.getRequestManager().getAsyncWithListener(pinSearch, activity, this);
  }

  /**
   * Sets the query, without actually running a search
   * 
   * @param query The query to set
   */
  public void setQuery(String query)
  {
    this.query = query;
  }

  /**
   * What to do when we complete pin search
   */
  @Override
  public void onComplete(int tag, String body)
  {
    // Only tag 50 is handled; any other tag returns without resetting searchIdle.
    if (tag == 50)
    {
      // If parsing yields null, the views are not updated.
      Pin result = AppUtils.parseJson(Pin.class, body, false);
      if (result != null)
      {
        if (!result.response.pins.isEmpty())
          addPins(result.response.pins);
        // Set loading to finished 
        if (activity != null)
          activity.runOnUiThread(new ResultsUpdater(adapter, activity, pins.size()));
      }
      // The search is over either way, so a new one can start.
      searchIdle = true;
    }
  }

  /**
   * Alert user that search has encountered an error
   */
  @Override
  public void onError(int tag, String body, String message)
  {
    // The busy flag is cleared before the error is forwarded, so a new search can start.
    searchIdle = true;
    activity.onError(tag, body, message);
  }


  /**
   * 
   * ResultsUpdater<br>
   * A convenience class for showing the updating of search results
   */
  private class ResultsUpdater implements Runnable
  {
    /** The pin list adapter */
    private final PinOverviewAdapter adapter;
    /** The number of search results */
    private final int resultCount;
  
    /**
     * Instantiates a new results updater
     * @param adapter The pin list adapter
     * @param a The current activity
     * @param resultCount The number of search result
     */
    public ResultsUpdater(PinOverviewAdapter adapter, Activity a, int resultCount)
    {
      this.adapter = adapter;
      this.resultCount = resultCount;
    }
  
    /**
     * resultCount was captured when this was posted, while the adapter receives the live pins
     * list.
     */
    @Override
    public void run()
    {
      // Update results
      if (adapter != null)
        adapter.setItems(pins);

      // If no results then display no results text
      if (resultCount == 0)
      {
        View text = activity.findViewById(R.id.no_search_results_text);
        if (text != null)
          text.setVisibility(View.VISIBLE);
        // Unlike no_search_results_text, these views are looked up without null checks and must
        // exist in the layout.
        activity.findViewById(R.id.no_search_results_header).setVisibility(View.GONE);
        activity.findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.list_view).setVisibility(View.GONE);
        activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
      }
      // Otherwise hide no results text
      else
      {
        activity.findViewById(R.id.no_search_results).setVisibility(View.GONE);
        activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
      }
    }
  
  }
}
