package adapters;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.MoreStoriesActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import org.joda.time.DateTime;

import app.account.AppUtils;
import app.util.StringUtils;

/**
 * The rows of a feed, one post each: author, action and pin, caption, photo, and counts of likes
 * and comments. A tap opens the post with its comments. The first post of someone who has more
 * posts in the feed also offers all of them on their own screen. Both screens are started for
 * request 15 and hand back the updated feed.
 */
public class FeedAdapter extends AdapterUpdater<BuzzData, FeedAdapter.FeedViewHolder> {
    private final BaseActivity activity;
    private final UserFeed feed;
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
        TextView moreStories;
    }

    public FeedAdapter(BaseActivity activity, UserFeed feed, int pageIndex) {
        super(activity, feed.activities, R.layout.feed_item);
        this.activity = activity;
        this.feed = feed;
        this.pageIndex = pageIndex;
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
            items = feed.activities;
            active = true;
            needsRefresh = false;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public FeedViewHolder createViewHolder(View view) {
        FeedViewHolder holder = new FeedViewHolder();
        holder.rowView = view;
        holder.profilePic = (DensityImageView) view.findViewById(R.id.feed_profile_pic);
        holder.pinImage = (DensityImageView) view.findViewById(R.id.feed_pin_image);
        holder.userName = (TextView) view.findViewById(R.id.feed_user_name);
        holder.action = (TextView) view.findViewById(R.id.feed_action);
        holder.time = (TextView) view.findViewById(R.id.feed_time);
        holder.message = (TextView) view.findViewById(R.id.feed_message);
        holder.photo = (DensityImageView) view.findViewById(R.id.feed_photo);
        holder.counts = (TextView) view.findViewById(R.id.feed_counts);
        holder.moreStories = (TextView) view.findViewById(R.id.feed_more_stories);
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

        UserFeed stories = getStories(buzz, position);
        if (stories != null) {
            holder.moreStories.setVisibility(View.VISIBLE);
            holder.moreStories.setText(activity.getString(R.string.more_stories, stories.activities.size() - 1, buzz.user.name));
            holder.moreStories.setOnClickListener(v -> openMoreStories(stories, position));
        } else {
            holder.moreStories.setVisibility(View.GONE);
            holder.moreStories.setOnClickListener(null);
        }
    }

    /**
     * All posts of this post's author when this is the author's first post in the feed, the author
     * has others, and the feed holds someone else's posts too; otherwise null.
     */
    private UserFeed getStories(BuzzData buzz, int position) {
        if (buzz.user == null || buzz.user.id == null) {
            return null;
        }
        UserFeed stories = new UserFeed();
        for (int i = 0; i < feed.activities.size(); i++) {
            BuzzData other = feed.activities.get(i);
            if (other.user != null && buzz.user.id.equals(other.user.id)) {
                if (i < position) {
                    return null;
                }
                stories.activities.add(other);
            }
        }
        boolean onlyAuthor = stories.activities.size() == feed.activities.size();
        return stories.activities.size() > 1 && !onlyAuthor ? stories : null;
    }

    private void openComments(int position) {
        if (!active) {
            return;
        }
        active = false;
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("response", feed);
        intent.putExtra("position", position);
        intent.putExtra("pageIndex", pageIndex);
        intent.putExtra("activityIndex", position);
        activity.startActivityForResult(intent, 15);
    }

    private void openMoreStories(UserFeed stories, int position) {
        if (!active) {
            return;
        }
        active = false;
        Intent intent = new Intent(activity, MoreStoriesActivity.class);
        intent.putExtra("response", stories);
        intent.putExtra("position", position);
        intent.putExtra("pageIndex", pageIndex);
        activity.startActivityForResult(intent, 15);
    }
}
