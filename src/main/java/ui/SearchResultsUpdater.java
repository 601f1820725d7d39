/*
 * A Runnable that hands a list of challenge search items to an adapter, then switches the activity
 * between its not-found views and its result list. When the filter is "Challenge" or
 * "Communities", only the items carrying that kind of entry are kept. The shown or hidden views
 * are chosen from a count taken when the updater is built, not from the filtered list.
 */
package ui;

import android.app.Activity;
import android.view.View;

import adapters.ChallengeSearchAdapter;

import com.lanretro.joulebug.data.ChallengeSearchItem;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

public class SearchResultsUpdater implements Runnable {

    private final ChallengeSearchAdapter adapter;
    private final int resultCount;
    private final ArrayList<ChallengeSearchItem> items;
    private final Activity activity;
    private String filterType;

    public SearchResultsUpdater(ChallengeSearchAdapter adapter, Activity activity, ArrayList<ChallengeSearchItem> items, String... filterType) {
        this.adapter = adapter;
        // The count comes from the unfiltered list when the updater is built, and a null list
        // counts as zero.
        resultCount =   items != null ? items.size() : 0;
        this.activity = activity;
        this.items = items;
        // Only the first vararg is read. With none given, the empty string matches neither filter,
        // so the whole list goes through.
        this.filterType = filterType.length > 0 ? filterType[0] : "";
    }

    @Override
    public void run() {
        if (adapter != null) {
            // A null list is passed on unfiltered, and setItems then keeps the current items.
            if(items != null && filterType != null && (filterType.equals("Challenge") || filterType.equals("Communities"))) {
                ArrayList<ChallengeSearchItem> filtered = new ArrayList<>();
                // "Challenge" keeps items with a non-null challenge and "Communities" keeps those
                // with a non-null community. For example, three items of which one has a challenge
                // leave a list of one.
                if(filterType.equals("Challenge")) {
                    for (ChallengeSearchItem item : items) {
                        if(item.challenge == null) continue;
                        filtered.add(item);
                    }
                } else if(filterType.equals("Communities")) {
                    for (ChallengeSearchItem item : items) {
                        if(item.community == null) continue;
                        filtered.add(item);
                    }
                }
                adapter.setItems(filtered);

            } else adapter.setItems(items);
        }
        // Without an activity only the adapter is updated, and no view is changed.
        if (activity == null)
            return;
        if (resultCount == 0) {
            //show the not-found screen.
            View noSearchResults = activity.findViewById(R.id.no_search_results_text);
            // This text view is null-checked, while the three lookups after it assume their views
            // exist in the layout.
            if(noSearchResults != null) {
                noSearchResults.setVisibility(View.VISIBLE);
            }
            activity.findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.list_view).setVisibility(View.GONE);

            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.no_search_results).setVisibility(View.GONE);
            activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            // The progress layout is hidden in both branches, so the spinner ends whether or not
            // anything was found.
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

    }
}
