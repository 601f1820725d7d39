/*
 * Binds leaderboard entries to recycled rows through AdapterUpdater: each row shows its list
 * position as rank, the leader's picture, name and score, and is highlighted when its id matches
 * the signed-in profile. A tap goes to openProfile, which subclasses override to add extras.
 * Reloading goes through a caller-supplied action, and new rows appear once they are passed to
 * setItems.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.SquareDensityImageView;

import app.account.AppManager;
import app.account.AppUtils;

import java.util.ArrayList;

/**
 * Rows of a leaderboard: rank, picture, name and score. The signed-in user's row is in bold, and a
 * tap opens the leader's profile.
 */
public class LeaderboardAdapter extends AdapterUpdater<JBLeader, LeaderboardAdapter.LeaderViewHolder> {
    /**
     * May be null, in which case refresh does nothing.
     */
    private final Runnable reloadAction;

    /**
     * reloadAction fetches the leaderboard again; refresh(true) runs it.
     */
    public LeaderboardAdapter(Context context, Runnable reloadAction) {
        super(context, new ArrayList<>(), R.layout.leaderboard_item);
        this.reloadAction = reloadAction;
    }

    /**
     * Reloads the rows from the server when true.
     */
    public void refresh(boolean force) {
        // Nothing happens for false. Even for true, refresh only runs the action and does not
        // redraw the list itself.
        if (force && reloadAction != null) {
            reloadAction.run();
        }
    }

    @Override
    public LeaderViewHolder createViewHolder(View view) {
        LeaderViewHolder holder = new LeaderViewHolder();
        holder.rootView = view;
        holder.rankText = view.findViewById(R.id.leader_rank);
        holder.nameText = view.findViewById(R.id.account_name);
        holder.scoreText = view.findViewById(R.id.leader_score);
        holder.picView = view.findViewById(R.id.profile_pic);
        return holder;
    }

    @Override
    public void bindViewHolder(JBLeader leader, LeaderViewHolder holder, int position) {
        // A leader without a profile item gets no binding at all.
        final Profile item = leader.item;
        if (item == null) {
            return;
        }
        // The rank is derived from the position, not from the leader data: the row at position 0
        // shows 1 and position 4 shows 5, so ranks are right only if the list is already in rank
        // order.
        holder.rankText.setText(String.valueOf(position + 1));
        holder.nameText.setText(item.name);
        holder.scoreText.setText(String.valueOf(item.score));
        // Both ids must be present and equal. With no signed-in profile or a null leader id, the
        // row takes the plain look. The else values also reset a recycled row that was last bound
        // to the current user.
        boolean isCurrentUser = AppManager.currentProfile != null && item.id != null && item.id.equals(AppManager.currentProfile.id);
        holder.nameText.setTypeface(isCurrentUser ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.rootView.setBackgroundResource(isCurrentUser ? R.color.unread_notif : R.color.bg_color);
        // 40 dp converted to pixels for this screen; for example, 80 at a density of 2.
        int size = AppUtils.dpToPx(40, context.getResources().getDisplayMetrics());
        holder.picView.loadImage(item.imageSizes, placeholderFor(item), size);
        holder.rootView.setOnClickListener(v -> openProfile(item));
    }

    private static int placeholderFor(Profile item) {
        // A case-insensitive match, so "team" or "COMMUNITY" also get the community placeholder. A
        // null or any other type falls through to the profile picture.
        if ("Community".equalsIgnoreCase(item.contentType) || "Team".equalsIgnoreCase(item.contentType)) {
            return R.drawable.content_pic_community;
        }
        return R.drawable.content_pic_profile;
    }

    /**
     * Opens the profile of the leader: a user, team or community.
     */
    protected void openProfile(Profile item) {
        // ChallengeLeaderboardAdapter overrides this to add the challenge as an extra.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("profile_key", item);
        context.startActivity(intent);
    }

    static class LeaderViewHolder {
        View rootView;
        TextView rankText;
        TextView nameText;
        TextView scoreText;
        SquareDensityImageView picView;
    }
}
