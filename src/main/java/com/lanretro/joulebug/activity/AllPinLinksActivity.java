/*
 * Shows a pin's links as a list, and tapping a row opens that link outside the app. onCreate
 * copies the URLs of the serialized pin into pinUrls, then setupLinkList turns off
 * pull-to-refresh, hides the progress view and binds the list through an AdapterUpdater subclass.
 * Each row shows a title, description, image, local marker and sponsor image. A tap fires an
 * ACTION_VIEW intent and logs a link-view event against the pin.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.AnalyticsEvent;
import app.analytics.SponsorBinder;

import java.util.ArrayList;

import adapters.AdapterUpdater;

public class AllPinLinksActivity extends BaseActivity {
    private final ArrayList<PinURL> pinUrls = new ArrayList<>();
    /**
     * Starts as an empty Pin; onCreate replaces it with the "mPinDetailData" extra, which is null
     * when extras exist but that key is absent.
     */
    private Pin pin = new Pin();

    class PinLinkViewHolder {
        public View rootView;
        public View loadingLayout;
        public TextView titleView;
        public TextView descriptionView;
        public DensityImageView imageView;
        public DensityImageView localIconView;
        public DensityImageView sponsorImageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pin = (Pin)extras.getSerializable("mPinDetailData");
            // A null pin or null URL list leaves pinUrls empty, so no adapter is set and openLink
            // never runs with a null pin.
            if (pin != null && pin.pinURLs != null) {
                pinUrls.addAll(pin.pinURLs);
            }
        }

        setupLinkList();
    }

    @Override
    public void onError(int requestCode, String response, String error) {

    }

    void setupLinkList() {

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        if (swipeRefreshLayout != null) {
            // The list holds only the data that came with the intent, so pull-to-refresh is turned
            // off and the progress layout is hidden.
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.list_view);
        // The top padding becomes 2.5 dp converted to pixels; the other three sides keep their
        // values.
        listView.setPadding(listView.getPaddingLeft(), (int) AppUtils.dpToPx(2.5f), listView.getPaddingRight(), listView.getPaddingBottom());

        if(!pinUrls.isEmpty()) {
            AdapterUpdater linkListAdapter = new AdapterUpdater<PinURL, PinLinkViewHolder>(this, pinUrls, R.layout.list_item_pin_link) {
                private void openLink(PinURL pinUrl, View view) {
                    // The link opens in whichever app handles ACTION_VIEW for its URL; the
                    // analytics event is sent after the activity starts.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinUrl.url));
                    startActivity(intent);

                    // send analytics
                    AnalyticsEvent event = new AnalyticsEvent(pin);
                    event.putParam("sponsorID", pinUrl.sponsorId);
                    event.putParam("contentURL", pinUrl.url);
                    AppManager.executeInBackground("linkView", event);
                }

                @Override
                public PinLinkViewHolder createViewHolder(View view) {
                    PinLinkViewHolder viewHolder = new PinLinkViewHolder();
                    viewHolder.rootView = view;
                    viewHolder.loadingLayout = view.findViewById(R.id.links_loading_layout);
                    viewHolder.titleView = view.findViewById(R.id.pin_url_title);
                    viewHolder.descriptionView = view.findViewById(R.id.pin_url_description);
                    viewHolder.localIconView = view.findViewById(R.id.links_view_local_icon);
                    viewHolder.imageView = view.findViewById(R.id.pin_url_image);
                    viewHolder.sponsorImageView = view.findViewById(R.id.pin_url_sponsor_image);
                    return viewHolder;
                }

                @Override
                public void bindViewHolder(PinURL data, PinLinkViewHolder viewHolder, int position) {
                    // Rows load nothing themselves, so each bind hides the row's loading layout.
                    viewHolder.loadingLayout.setVisibility(View.GONE);
                    viewHolder.titleView.setText(data.linkPageTitle);
                    viewHolder.descriptionView.setText(data.linkPageDescription);
                    viewHolder.rootView.setOnClickListener((view) -> {
                        openLink(data, view);
                    });

                    // The local icon shows only when the community id is non-empty; data.community
                    // must not be null here.
                    if (data.community.id != null && !data.community.id.isEmpty()) {
                        viewHolder.localIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.localIconView.setVisibility(View.GONE);
                    }
                    // The link image falls back to the base_link drawable.
                    viewHolder.imageView.loadImage(data.linkPageImage,
                            R.drawable.base_link
                    );
                    SponsorBinder.bindSponsorImage(pin, data, viewHolder.sponsorImageView);
                }
            };
            listView.setAdapter(linkListAdapter);
        }
    }
}
