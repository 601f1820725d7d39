package adapters;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.MoreStoriesActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import api.ApiCallback;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

/**
 * The rows of a feed, one post each: author, action and pin, caption, photo, counts of likes and
 * comments, and a like button. On a feed page each row is one group of posts (a UserFeed) shown by
 * its first post, and a group with more posts offers them on the more stories screen; there, each
 * post of the one group is a row. A tap opens the post with its comments. Both screens are started
 * for request 15 and hand back the updated group.
 */
public class FeedAdapter extends AdapterUpdater<BuzzData, FeedAdapter.FeedViewHolder> implements ApiCallback {
    private final BaseActivity activity;
    /** The groups of a feed page, one a row; null when the rows are the posts of stories. */
    private final List<UserFeed> feeds;
    /** The one group whose posts are the rows (more stories); null on a feed page. */
    private final UserFeed stories;
    private final int pageIndex;
    /** Rows open a screen only while active; a tap makes the adapter inactive until it is back. */
    private boolean active = true;
    private boolean needsRefresh;

    static class FeedViewHolder {
        View rowView;
        DensityImageView profilePic;
        DensityImageView pinImage;
        TextView userName;
        TextView action;
        TextView time;
        TextView message;
        DensityImageView photo;
        TextView counts;
        TextView like;
        TextView moreStories;
    }

    /**
     * Rows are the groups of a feed page.
     */
    public FeedAdapter(BaseActivity activity, List<UserFeed> feeds, int pageIndex) {
        this(activity, feeds, null, pageIndex);
    }

    /**
     * Rows are the posts of one group.
     */
    public FeedAdapter(BaseActivity activity, UserFeed stories, int pageIndex) {
        this(activity, null, stories, pageIndex);
    }

    private FeedAdapter(BaseActivity activity, List<UserFeed> feeds, UserFeed stories, int pageIndex) {
        super(activity, null, R.layout.feed_item);
        this.activity = activity;
        this.feeds = feeds;
        this.stories = stories;
        this.pageIndex = pageIndex;
        items = rows();
    }

    /**
     * The post each row shows: the first of each group, or every post of the stories.
     */
    private List<BuzzData> rows() {
        if (stories != null) {
            return new ArrayList<>(stories.activities);
        }
        List<BuzzData> firstPosts = new ArrayList<>();
        for (UserFeed group : feeds) {
            firstPosts.add(group.activities.get(0));
        }
        return firstPosts;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Marks the rows to be read again from the feed at the next change notification.
     */
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /**
     * Shows the feed's current posts; force reads them again even when nothing was marked.
     */
    public void refresh(boolean force) {
        if (force) {
            needsRefresh = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // The feed is shown again, so its rows may open screens again.
        if (needsRefresh) {
            items = rows();
            active = true;
            needsRefresh = false;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public FeedViewHolder createViewHolder(View view) {
        FeedViewHolder holder = new FeedViewHolder();
        holder.rowView = view;
        holder.profilePic = view.findViewById(R.id.feed_profile_pic);
        holder.pinImage = view.findViewById(R.id.feed_pin_image);
        holder.userName = view.findViewById(R.id.feed_user_name);
        holder.action = view.findViewById(R.id.feed_action);
        holder.time = view.findViewById(R.id.feed_time);
        holder.message = view.findViewById(R.id.feed_message);
        holder.photo = view.findViewById(R.id.feed_photo);
        holder.counts = view.findViewById(R.id.feed_counts);
        holder.like = view.findViewById(R.id.feed_like);
        holder.moreStories = view.findViewById(R.id.feed_more_stories);
        return holder;
    }

    @Override
    public void bindViewHolder(BuzzData buzz, FeedViewHolder holder, int position) {
        int density = AppUtils.dpToPx(40f, activity.getResources().getDisplayMetrics());
        holder.userName.setText(buzz.user.name);
        holder.profilePic.loadImage(buzz.user.imageSizes, R.drawable.content_pic_profile, density);
        BuzzData.ActivityAction action = buzz.actions.isEmpty() ? null : buzz.actions.get(0);
        holder.action.setText(AppUtils.describeAction(action));
        if (action != null && action.content != null) {
            holder.pinImage.loadImage(action.content.imageSizes, R.drawable.content_pin, density);
        } else {
            holder.pinImage.setImageResource(R.drawable.content_pin);
        }
        holder.time.setText(StringUtils.hasText(buzz.created) ? AppUtils.formatTimeAgo(new DateTime(buzz.created)) : "");

        holder.message.setVisibility(StringUtils.hasText(buzz.message) ? View.VISIBLE : View.GONE);
        holder.message.setText(buzz.message);
        AppUtils.applyMessageTags(activity, holder.message, buzz.messageTags);
        if (buzz.photoSizes != null && !buzz.photoSizes.isEmpty()) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.photo.loadImage(buzz.photoSizes, R.color.gray_light, activity.getResources().getDisplayMetrics().widthPixels);
        } else {
            holder.photo.setVisibility(View.GONE);
        }
        holder.counts.setText(activity.getString(R.string.feed_counts, buzz.liked.size(), buzz.comments.size()));
        holder.rowView.setOnClickListener(v -> openComments(position));

        boolean liked = AppManager.currentProfile != null && buzz.isLikedBy(AppManager.currentProfile.id);
        holder.like.setText(liked ? R.string.unlike : R.string.like);
        holder.like.setOnClickListener(v -> AppManager.getRequestManager().postAsyncWithListener(
                ApiEndpoints.likeBuzz(1, buzz.id, Boolean.toString(!liked)), activity, this));

        UserFeed group = stories == null ? feeds.get(position) : null;
        if (group != null && group.activities.size() > 1) {
            holder.moreStories.setVisibility(View.VISIBLE);
            holder.moreStories.setText(activity.getString(R.string.more_stories, group.activities.size() - 1, buzz.user.name));
            holder.moreStories.setOnClickListener(v -> openMoreStories(position));
        } else {
            holder.moreStories.setVisibility(View.GONE);
            holder.moreStories.setOnClickListener(null);
        }
    }

    /**
     * The like reply (801) carries the post: it replaces the post in its group and the rows are
     * shown again.
     */
    @Override
    public void onComplete(int id, String body) {
        FeedResponse response = AppUtils.parseJson(FeedResponse.class, body, false);
        if (response == null || response.response == null || response.response.activities.isEmpty()) {
            return;
        }
        BuzzData updated = response.response.activities.get(0);
        activity.runOnUiThread(() -> {
            for (UserFeed group : stories != null ? Collections.singletonList(stories) : feeds) {
                for (int i = 0; i < group.activities.size(); i++) {
                    if (group.activities.get(i).id.equals(updated.id)) {
                        group.activities.set(i, updated);
                    }
                }
            }
            refresh(true);
        });
    }

    @Override
    public void onError(int id, String body, String message) {
    }

    private void openComments(int position) {
        if (!active) {
            return;
        }
        active = false;
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("response", stories != null ? stories : feeds.get(position));
        intent.putExtra("position", position);
        intent.putExtra("pageIndex", pageIndex);
        intent.putExtra("activityIndex", stories != null ? position : 0);
        activity.startActivityForResult(intent, 15);
    }

    private void openMoreStories(int position) {
        if (!active) {
            return;
        }
        active = false;
        Intent intent = new Intent(activity, MoreStoriesActivity.class);
        intent.putExtra("response", feeds.get(position));
        intent.putExtra("position", position);
        intent.putExtra("pageIndex", pageIndex);
        activity.startActivityForResult(intent, 15);
    }
}
