/*
 * Scroll listener that asks a subclass for more rows through onLoadMore when the list nears its
 * end, shows a progress footer while loading, and enables a SwipeRefreshLayout only when the list
 * sits at the top. onScroll tracks the loading state: a load starts when the last visible row is
 * within threshold rows of the end, and it ends when the item count changes.
 */
package app.account;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.pbj.carebug.R;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
	
	private final SwipeRefreshLayout refreshLayout;
	
	private boolean endlessEnabled;
	
	private boolean refreshEnabled = true;
    private final int threshold;
	private boolean loading;
	private int previousTotal;
	private final View footerView;
	private boolean footerShown;
	/**
	 * Taken from the first onScroll call, so resetFooter does nothing until the list has scrolled.
	 */
	private ListView listView;

    /**
     * A threshold of 0 or less falls back to 15; the threshold serves both as the minimum item
     * count before loading can start and as the lookahead distance.
     */
    protected EndlessScrollListener(Activity activity, SwipeRefreshLayout refreshLayout, int threshold) {
    	super();
    	this.refreshLayout = refreshLayout;
    	endlessEnabled = true;
        if (threshold > 0) {
            this.threshold = threshold;
        } else {
            this.threshold = 15;
        }
        
        footerView = View.inflate(activity, R.layout.progress_layout, null);
    }
	
    private void refreshScrollState() {
        onScrollStateChanged(listView, SCROLL_STATE_IDLE);
    }

    /**
     * Removes the footer, then re-runs the idle-state check once the list has laid out, so the
     * refresh layout's enabled state matches the new position.
     */
    public void resetFooter() {
        if(listView != null) {
            try {
                listView.removeFooterView(footerView);
                footerShown = false;
                listView.post(this::refreshScrollState);
            } catch (ClassCastException cce) {
                AppManager.recordException(cce);
            }
        }
    }

	public void setRefreshEnabled(boolean enabled) {
		this.refreshEnabled = enabled;
	}
	
	/**
	 * Clearing loading lets the next onScroll start a load right away.
	 */
	public void setEndlessEnabled(boolean enabled) {
		endlessEnabled = enabled;
		loading = false;
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!endlessEnabled) return;
		
		if (listView == null && view instanceof ListView) {
			listView = (ListView) view;
		}

		// Once a load has ended, the footer row is taken off on the next scroll.
		if (!loading && footerShown && view instanceof ListView) {
			try {
				listView.removeFooterView(footerView);
				footerShown = false;
			} catch (ClassCastException cce) {
				AppManager.recordException(cce);
			}
		}
		
        if (totalItemCount < threshold) {
            // minimum amount to trigger
            return;
        }

        if (previousTotal != totalItemCount) {
            // New data has been loaded
            loading = false;
            previousTotal = totalItemCount;
        }
        
        // Example with threshold 15: 40 items, first visible row 20 and 6 rows visible give 20 + 6
        // + 15 = 41 >= 40, so a load starts.
        if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + threshold >= totalItemCount) && (!loading)) {
        	// We should load more
        	onLoadMore();
        	loading = true;
        	if (!footerShown && view instanceof ListView) {
				listView.addFooterView(footerView, null, false);
				footerShown = true;
				// The footer row is no new data, so it does not end the load.
				previousTotal++;
			}
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE){
			refreshLayout.setEnabled(!view.canScrollVertically(-1));
        } 
        if (!refreshEnabled) {
        	refreshLayout.setEnabled(false);
        }
    }

    public abstract void onLoadMore();
}
