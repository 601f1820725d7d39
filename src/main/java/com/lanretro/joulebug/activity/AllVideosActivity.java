/*
 * Lists a pin's YouTube videos after fetching each video's details from the API, and opens a
 * tapped video in VideoActivity. onCreate copies the pin's videos from the "mYouTube" extra and
 * sends one request per video. A shared callback stores each reply in videoDataById and lowers
 * pendingVideoCount for every error or empty reply. When the number of stored replies equals
 * pendingVideoCount, init runs on the UI thread and builds the list, whose rows and clicks read
 * their details from that map.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinYouTube;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.AnalyticsEvent;
import app.util.StringUtils;

import java.util.ArrayList;

import adapters.AdapterUpdater;

public class AllVideosActivity extends BaseActivity {
    private final ArrayList<PinYouTube> youtubeList = new ArrayList<>();

    /**
     * Keyed by the id of the first item in each reply; rows and clicks look entries up with the
     * pin video's videoID.
     */
    private final androidx.collection.ArrayMap<String, VideoData> videoDataById = new androidx.collection.ArrayMap<>();
    /**
     * Starts at the number of videos and goes down by one for each failed or empty reply, and the
     * list is built when the map's size reaches it. Example: with 3 videos and one failed request,
     * the count drops from 3 to 2, and after the two successes the map also holds 2, so init runs.
     */
    private int pendingVideoCount;
    private Pin pin;

    class VideoViewHolder {
        public TextView titleView;
        public TextView lengthView;
        public DensityImageView previewView;
        public DensityImageView localIconView;
        public View loadingLayout;
    }

    @Override
    public void onBackPressed() {
        // Pressing back simply finishes this activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
        // The progress layout stays visible until init hides it.
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

        ApiCallback callback = new ApiCallback() {
            @Override
            public void onComplete(int requestCode, String response) {
                if (requestCode == 583) {
                    VideoData videoData = AppUtils.parseJson(VideoData.class, response, true);
                    // Only the first item of a reply is used, and its id becomes the map key.
                    if (videoData != null && videoData.items != null && !videoData.items.isEmpty()) {
                        videoDataById.put(videoData.items.get(0).id, videoData);
                    }
                    else {
                        pendingVideoCount--;
                    }
                    if (videoDataById.size() == pendingVideoCount) {
                        runOnUiThread(this::initUi);
                    }
                }
            }

            @Override
            public void onError(int requestCode, String response, String error) {
                // An error lowers the expected count the same way an empty response does, so it
                // can also be the reply that completes the list.
                pendingVideoCount--;
                if (videoDataById.size() == pendingVideoCount) {
                    runOnUiThread(this::initUi);
                }
            }

            private void initUi() {
                init();
            }
        };

        // Without the "mYouTube" extra or a video list, no request is sent and init never runs, so
        // the progress layout stays on screen.
        if (getIntent().getExtras() != null && getIntent().hasExtra("mYouTube")) {
            pin = (Pin) getIntent().getExtras().get("mYouTube");
            if (pin != null && pin.pinYouTubes != null) {
                youtubeList.addAll(pin.pinYouTubes);
                pendingVideoCount = youtubeList.size();
                for (PinYouTube youtube : youtubeList) {
                    ApiRequest youtubeRequest = null;
                    // A null entry gets no request; the user sees a toast and the activity
                    // finishes.
                    if (youtube != null) {
                        youtubeRequest = ApiEndpoints.getYoutubeVideo(youtube.videoID, getString(R.string.google_api_key));
                    }

                    if (youtubeRequest != null) {
                        AppManager.getRequestManager().getAsyncWithListener(
                                youtubeRequest, this, callback
                        );
                    } else {
                        Toast.makeText(this, getString(R.string.could_not_load_youtube_video), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Left empty; the video requests report to their own callback defined above.
     */
    @Override
    public void onError(int requestCode, String response, String error) {

    }

    /**
     * Goes from the tapped row to its adapter item, then to its video id, then to the first stored
     * item. A row with an empty id or no stored details does nothing.
     */
    private void onVideoItemClick(ListView listView, AdapterView<?> parent, View view, int position, long id) {
        VideoData.VideoItem videoItem = null;

        if (listView.getAdapter() != null) {
            PinYouTube pinYouTube = (PinYouTube) listView.getAdapter().getItem(position);

            String videoId = pinYouTube.videoID;
            if (TextUtils.isEmpty(videoId)) {
                return;
            }

            if (videoDataById.get(videoId) != null) {
                if (videoDataById.get(videoId).items != null && !videoDataById.get(videoId).items.isEmpty()) {
                    videoItem = videoDataById.get(videoId).items.get(0);
                }
            }
        }
        if (videoItem != null) {
            Intent intent = new Intent(this, VideoActivity.class);
            // The id and title are added only when non-empty; snippet must not be null at this
            // point.
            if (StringUtils.isNotEmpty(videoItem.id)) {
                intent.putExtra("videoid", videoItem.id);
            }

            if (StringUtils.isNotEmpty(videoItem.snippet.title)) {
                intent.putExtra("name", videoItem.snippet.title);
            }
            startActivity(intent);

            // After VideoActivity starts, a "videoView" event is sent with the video id as its
            // contentURL.
            AnalyticsEvent event = new AnalyticsEvent(pin);
            event.putParam("contentURL", videoItem.id);
            AppManager.executeInBackground("videoView", event);
        }
    }

    void init() {
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.list_view);
        // Same adjustment as the links list: top padding becomes 2.5 dp in pixels.
        listView.setPadding(listView.getPaddingLeft(), (int) AppUtils.dpToPx(2.5f), listView.getPaddingRight(), listView.getPaddingBottom());

        for(int i = 0; i < videoDataById.size(); i++) {
            // Rows come from youtubeList in the pin's order, not from the map, so a video whose
            // request failed still gets a row, bound without details.
            AdapterUpdater adapter = new AdapterUpdater<PinYouTube, VideoViewHolder>(this, youtubeList, R.layout.list_item_video) {
                @Override
                public VideoViewHolder createViewHolder(View view) {
                    VideoViewHolder videoHolder = new VideoViewHolder();
                    videoHolder.titleView = view.findViewById(R.id.video_title);
                    videoHolder.lengthView = view.findViewById(R.id.video_length);
                    videoHolder.previewView = view.findViewById(R.id.youtube_preview);
                    videoHolder.localIconView = view.findViewById(R.id.youtube_local_icon);
                    videoHolder.loadingLayout = view.findViewById(R.id.preview_loading_layout);
                    return videoHolder;
                }

                @Override
                public void bindViewHolder(PinYouTube pinYouTube, VideoViewHolder viewHolder, int index) {
                    VideoData videoData = videoDataById.get(pinYouTube.videoID);
                    // With no stored details the row keeps its loading layout and the layout's
                    // default texts.
                    if (videoData != null && videoData.items != null && videoData.items.size() > 0) {
                        // hide loading layout
                        if (viewHolder.loadingLayout != null) {
                            viewHolder.loadingLayout.setVisibility(View.GONE);
                        }

                        // set video title text
                        VideoData.VideoItem videoItem = videoData.items.get(0);
                        if (videoItem != null && videoItem.snippet != null && StringUtils.hasText(videoItem.snippet.title)) {
                            viewHolder.titleView.setText(videoItem.snippet.title);
                        }

                        if (videoItem != null && videoItem.contentDetails != null) {
                            // set length text view
                            String lengthString = AppUtils.formatDuration(AllVideosActivity.this, videoItem);
                            viewHolder.lengthView.setText(lengthString);

                            // is this video a local one?
                            if (StringUtils.isNotEmpty(pinYouTube.community.id)) {
                                viewHolder.localIconView.setVisibility(View.VISIBLE);
                            }
                            else {
                                viewHolder.localIconView.setVisibility(View.GONE);
                            }

                            // A missing player or empty embed HTML shows the base_link drawable;
                            // otherwise the high thumbnail loads, with that drawable as fallback.
                            if (videoItem.player == null || !StringUtils.isNotEmpty(videoItem.player.embedHtml)) {
                                viewHolder.previewView.setImageResource(R.drawable.base_link);
                            } else {
                                viewHolder.previewView.loadImage(
                                        videoItem.snippet.thumbnails.high.url,
                                        R.drawable.base_link
                                );
                            }
                        }
                    }
                }
            };

            listView.setAdapter(adapter);
            // Clicks go through onVideoItemClick with the list passed along, so it can read the
            // adapter's item.
            listView.setOnItemClickListener((parent, child, itemPosition, itemId) -> onVideoItemClick(listView, parent, child, itemPosition, itemId));
        }

        if (getSupportActionBar() != null) {
            // The title is set only when the activity has a support action bar.
            getSupportActionBar().setTitle(getString(R.string.all_videos));
        }
    }
}
