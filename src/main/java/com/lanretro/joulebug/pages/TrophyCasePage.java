/*
 * Shows a profile's trophies in a grid whose columns adapt to the list's width. The constructor
 * runs setUpViews, which inflates the page once and watches for width changes; setContent stores
 * the profile, and setUpAdapter builds the adapter and a GridLayoutManager that takes its span
 * sizes from getSpanSize. On a width change, updateSpanSizes fits whole pins and whole badges into
 * a row and stores spans both can share. A null profile or any error shows the no-network view,
 * and a click on it asks the hosting ProfileActivity to reload.
 */
package com.lanretro.joulebug.pages;

import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.adapters.ProfileTrophyAdapter;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

public class TrophyCasePage extends Page {

    private RecyclerView recyclerView;
    private ProfileTrophyAdapter adapter;
    private GridLayoutManager layoutManager;
    private int pinSpanSize = 1;
    private int badgeSpanSize = 1;
    /**
     * Stays -1 until updateSpanSizes runs, and while it is not positive getSpanSize ignores the
     * two span sizes above and returns 4.
     */
    private int totalSpanCount = -1;
    private Profile profile;
    private View noNetworkView;
    /**
     * These two views are inflated from the item layouts but never attached; only their
     * layout-param widths are read, to size the grid columns.
     */
    private View pinImageView;
    private View badgeImageView;

    public TrophyCasePage(BaseActivity baseActivity, AttributeSet attributeSet) {
        super(baseActivity, attributeSet);
        setUpViews();

    }

    /**
     * Example: a 1080 px list, padding_small of 8 px (16 per cell), badges 200 px wide and pins
     * 100 px wide give 1080/216 = 5 badges and 1080/116 ≈ 9.3, so 9 pins. The span count is 45, a
     * pin takes 5 spans and a badge takes 9, so both kinds of row fill exactly. The item layouts
     * need fixed widths for this to hold.
     */
    private void updateSpanSizes() {
        float gridTotalWidth = recyclerView.getWidth();
        float cellWidthPadding = 2 * getResources().getDimension(R.dimen.padding_small);
        float horizontalBadgesPerPage = gridTotalWidth / (badgeImageView.getLayoutParams().width + cellWidthPadding);
        float horizontalPinsPerPage = gridTotalWidth / (pinImageView.getLayoutParams().width + cellWidthPadding);
        // whole items per row; the span count is their product so both divide it evenly
        horizontalBadgesPerPage = (int) Math.max(1, horizontalBadgesPerPage);
        horizontalPinsPerPage = (int) Math.max(1, horizontalPinsPerPage);

        // The product is a common multiple but not always the least one: 4 and 6 give 24, not 12.
        int commonMultiple = (int) (horizontalBadgesPerPage * horizontalPinsPerPage);
        totalSpanCount = commonMultiple;
        pinSpanSize = (int) (commonMultiple / horizontalPinsPerPage);
        badgeSpanSize = (int) (commonMultiple / horizontalBadgesPerPage);
        layoutManager.setSpanCount(commonMultiple);
        layoutManager.requestLayout();
    }

    private void onRetryClicked(View v) {
        // The cast requires the page to sit inside a ProfileActivity; any other host throws
        // ClassCastException.
        ProfileActivity profileActivity = (ProfileActivity) getContext();
        profileActivity.loadProfile();
    }

    @Override
    public void setUpViews() {
        // The constructor already calls this, and the flag set at the end makes later calls return
        // without inflating twice.
        if (isLayoutSetup()) {
            return;
        }
        addView(View.inflate(getContext(), R.layout.profile_trophy_case_page, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        recyclerView = findViewById(R.id.tc_recyclerview);
        // Runs after each layout that changes the list width, once that width is known. It uses the
        // layout manager created in setUpAdapter.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a width change recomputes spans, and posting waits until the current layout
            // pass has finished.
            if (right - left != oldRight - oldLeft) v.post(() -> updateSpanSizes());
        });

        pinImageView = View.inflate(getContext(), R.layout.trophy_case_pin_item, null).findViewById(R.id.tc_pin_image);
        badgeImageView = View.inflate(getContext(), R.layout.trophy_case_badge_item, null).findViewById(R.id.tc_badge_image);
        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(v -> onRetryClicked(v));

        setLayouts(new int[]{R.id.tc_recyclerview, R.id.no_network});
        setIsLayoutSetup(true);
    }

    /**
     * View types 0 and 4 take a whole row, type 1 is a badge, and every other type is a pin.
     * Before measuring, the value 4 equals the initial span count of 4, so each item fills its own
     * row.
     */
    public int getSpanSize(int position) {
        int itemViewType = adapter.getItemViewType(position);
        if (totalSpanCount > 0) {
            switch (itemViewType) {
                case 0:
                case 4:
                    return totalSpanCount;
                case 1:
                    return badgeSpanSize;
                default:
                    return pinSpanSize;
            }
        }
        return 4;
    }

    /**
     * Each call creates a new adapter and a new layout manager for the stored profile.
     */
    public void setUpAdapter() {
        adapter = new ProfileTrophyAdapter(profile, getContext());
        recyclerView.setAdapter(adapter);
        // Starts with 4 spans, or with the span count already measured, which the span sizes
        // match; updateSpanSizes replaces it once the width is measured.
        layoutManager = new GridLayoutManager(getContext(), totalSpanCount > 0 ? totalSpanCount : 4);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return TrophyCasePage.this.getSpanSize(position);
            }
        });
    }

    @Override
    public void onError(int requestCode, String response, String responseMessage) {
        showLayout(noNetworkView);
    }

    public void setContent(Profile profile) {
        if (profile != null) {
            this.profile = profile;
            setUpAdapter();
        } else {
            showLayout(noNetworkView);
        }
    }
}
