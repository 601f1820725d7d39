/*
 * Shows a challenge's pins in an endless-scrolling list, 25 at a time. onCreate sets up the
 * adapter and scroll listener and asks for the first page, and each time the end of the list is
 * reached, requestPins asks for the next offset. onComplete parses each page on the UI thread and
 * appends it. Three flags shared by these methods, loading, noMorePages and reloadPending, keep
 * one request in flight, stop paging after an empty page and let a reload replace a page that is
 * still on its way.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

import adapters.PinOverviewAdapter;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.account.EndlessScrollListener;

public class ChallengePinDetailActivity extends BaseActivity {

    private ArrayList<Pin> pins = new ArrayList<Pin>();
    /**
     * The next offset is the adapter's current count, so after two full pages the next request
     * starts at 50.
     */
    private static int PAGE_SIZE = 25;
    private String responseBody;

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private EndlessScrollListener infiniteScroll;
    private boolean noMorePages = false;
    private Challenge challenge;

    private boolean loading = false;
    private boolean reloadPending = false;

    private void requestPins(int offset, int pageSize) {
        // Only one request is in flight at a time. Once an empty page has arrived, noMorePages
        // stays true until a reload and no further requests are sent.
        if (!noMorePages && !loading) {
            loading = true;
            ApiEndpoints.initQueryString();
            ApiRequest request = ApiEndpoints.getChallengePins(challenge.id, offset, pageSize);
            AppManager.getRequestManager().getAsync(request, this);
        }
    }

    private void reloadPins(final PinOverviewAdapter adapter) {
        // The offset below is read from the adapter count after the list is cleared. When a
        // request is already loading, requestPins sends nothing, and reloadPending makes
        // onComplete ask for the first page instead.
        adapter.getPins().clear();
        noMorePages = false;
        // While a page is on its way, the first page is asked for once that page has answered.
        reloadPending = loading;
        requestPins(adapter.getCount(), PAGE_SIZE);
        infiniteScroll.setEndlessEnabled(true);
    }

    @Override
    public void onComplete(final int requestId, String response) {
        responseBody = response;

        runOnUiThread(() -> {
            // A page that answers after a pull is dropped, and the first page is asked for instead.
            if (reloadPending) {
                reloadPending = false;
                loading = false;
                requestPins(0, PAGE_SIZE);
                return;
            }
            refreshLayout.setRefreshing(false);
            infiniteScroll.resetFooter();
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            // 505 is the id of the pins request.
            if (requestId == 505) {
                // An unparseable reply ends the load without touching the list.
                Pin pinsPage = AppUtils.parseJson(Pin.class, responseBody, false);
                if (pinsPage == null) {
                    loading = false;
                    return;
                }
                // An empty or missing page turns endless loading off, so scrolling stops asking
                // for more.
                if (pinsPage.response == null || pinsPage.response.pins == null || pinsPage.response.pins.isEmpty()) {
                    infiniteScroll.setEndlessEnabled(false);
                    noMorePages = true;
                } else if (listView != null) {
                    // The adapter is wrapped only while the endless-scroll footer is attached.
                    PinOverviewAdapter adapter = (PinOverviewAdapter) (listView.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : listView.getAdapter());
                    if (adapter != null) {
                        // The first page replaces the pins field with the parsed list; later pages
                        // are appended to it.
                        if (adapter.getCount() == 0) {
                            pins = pinsPage.response.pins;
                        } else {
                            pins.addAll(pinsPage.response.pins);
                        }
                        adapter.setItems(pins);
                    }
                }
            }
            loading = false;
        });
    }

    @Override
    public void onError(int requestId, String response, String errorMessage) {
        // A failed request ends its load, so a later scroll or pull asks again.
        runOnUiThread(() -> {
            refreshLayout.setRefreshing(false);
            infiniteScroll.resetFooter();
            loading = false;
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
        Intent intent = this.getIntent();
        listView = findViewById(R.id.list_view);

        if (listView != null) {
            final PinOverviewAdapter adapter = new PinOverviewAdapter(this, pins);
            listView.setAdapter(adapter);
            // Read here because requestPins uses challenge.id for the first request at the end of
            // onCreate.
            challenge = (Challenge) intent.getSerializableExtra("challenge");

            this.findViewById(R.id.progress_layout).setVisibility(View.GONE);

            refreshLayout = findViewById(R.id.swipe_refresh);
            if (refreshLayout != null) {
                refreshLayout.setEnabled(false);
                refreshLayout.setVisibility(View.VISIBLE);
                refreshLayout.setOnRefreshListener(() -> reloadPins(adapter));
            }

            infiniteScroll = new EndlessScrollListener(this, refreshLayout, 1) {
                @Override
                public void onLoadMore() {
                    // The adapter's count is the offset, so each load continues right after the
                    // last pin shown.
                    requestPins(adapter.getCount(), PAGE_SIZE);
                }
            };

            listView.setOnScrollListener(infiniteScroll);
            requestPins(0, PAGE_SIZE);
        }
    }
}
