/*
 * Flattens a profile's trophies into two parallel lists, built once in the constructor, that give
 * each row its view type and its item. Badges, then medals, then pins are added, each section
 * after a header string, with a single empty-case row when nothing was added. Binding reads both
 * lists at the same position. It loads the trophy image at the view's declared width and sets a
 * click that opens the trophy full view for badges and medals, or the pin detail for pins. Every
 * trophy intent also carries whether the profile is the signed-in user's.
 */
package com.lanretro.joulebug.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BadgeRecord;
import com.lanretro.joulebug.data.Medal;
import com.lanretro.joulebug.data.MedalRecord;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinRecord;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import app.account.AppManager;
import app.account.AppUtils;

/**
 * Grid items of a profile's trophy case: a header and the badges, a header and the medals, then a
 * header and the pins. Types 0 (header) and 4 (empty case) take a full row, 1 is a badge, 2 a pin
 * and 3 a medal. Tapping a trophy opens its full view.
 */
public class ProfileTrophyAdapter extends RecyclerView.Adapter<ProfileTrophyAdapter.TrophyViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_BADGE = 1;
    private static final int TYPE_PIN = 2;
    private static final int TYPE_MEDAL = 3;
    private static final int TYPE_EMPTY = 4;

    private final Context context;
    private final boolean isOwnProfile;
    /**
     * Parallel to types: index i in both lists describes row i. Only add writes to them, so their
     * sizes always match.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    private final ArrayList<Integer> types = new ArrayList<>();

    public ProfileTrophyAdapter(Profile profile, Context context) {
        this.context = context;
        // True only when both ids exist and are equal; with no signed-in profile or a profile
        // without an id, this is false.
        isOwnProfile = AppManager.currentProfile != null && profile.id != null && profile.id.equals(AppManager.currentProfile.id);
        // A header is added whenever a map is non-empty, so it stays even if every record yields a
        // null item. Rows follow the iteration order of each map's values().
        if (profile.badges != null && !profile.badges.isEmpty()) {
            add(TYPE_HEADER, context.getString(R.string.badges));
            for (BadgeRecord record : profile.badges.values())
                add(TYPE_BADGE, record.getBadge());
        }
        if (profile.medals != null && !profile.medals.isEmpty()) {
            add(TYPE_HEADER, context.getString(R.string.medals));
            for (MedalRecord record : profile.medals.values())
                add(TYPE_MEDAL, record.content);
        }
        if (profile.pins != null && !profile.pins.isEmpty()) {
            add(TYPE_HEADER, context.getString(R.string.pins));
            for (PinRecord record : profile.pins.values())
                add(TYPE_PIN, record.getPin());
        }
        // Reached only when no row at all was added, for example when all three maps are null or
        // empty.
        if (items.isEmpty())
            add(TYPE_EMPTY, context.getString(R.string.trophy_case_empty));
    }

    /**
     * A null item is dropped together with its type, which keeps the two lists the same length.
     */
    private void add(int type, Object item) {
        if (item == null)
            return;
        types.add(type);
        items.add(item);
    }

    @Override
    public int getItemViewType(int position) {
        return types.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TrophyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // Medals (type 3) fall through to the last branch and share the pin layout.
        if (viewType == TYPE_HEADER || viewType == TYPE_EMPTY)
            layout = R.layout.trophy_case_header;
        else if (viewType == TYPE_BADGE)
            layout = R.layout.trophy_case_badge_item;
        else
            layout = R.layout.trophy_case_pin_item;
        return new TrophyViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrophyViewHolder holder, int position) {
        int type = types.get(position);
        Object item = items.get(position);
        if (type == TYPE_HEADER || type == TYPE_EMPTY) {
            holder.headerText.setText((String) item);
            // Header and empty rows get no click action.
            holder.itemView.setOnClickListener(null);
            return;
        }
        // Each image is loaded at the width its layout declares.
        int width = holder.image.getLayoutParams().width > 0 ? holder.image.getLayoutParams().width : AppUtils.dpToPx(48f, context.getResources().getDisplayMetrics());
        Intent intent;
        if (type == TYPE_BADGE) {
            holder.image.loadImage(((Badge) item).imageSizes, R.drawable.content_badge_unearned, width);
            intent = new Intent(context, TrophyCaseFullViewActivity.class).putExtra("badge", (Badge) item);
        } else if (type == TYPE_MEDAL) {
            holder.image.loadImage(((Medal) item).imageSizes, R.drawable.content_medal, width);
            intent = new Intent(context, TrophyCaseFullViewActivity.class).putExtra("medal", (Medal) item);
        } else {
            holder.image.loadImage(((Pin) item).imageSizes, R.drawable.content_pin, width);
            intent = new Intent(context, PinDetailActivity.class).putExtra("pinData", (Pin) item);
        }
        // Each trophy intent carries this flag, so the opened screen knows whether the content
        // belongs to the signed-in user.
        intent.putExtra("is_own_content", isOwnProfile);
        // The lambda captures this bind's intent, and rebinding a holder replaces the listener, so
        // taps always open the row's current item.
        holder.itemView.setOnClickListener(v -> context.startActivity(intent));
    }

    static class TrophyViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;
        final DensityImageView image;

        TrophyViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.tc_header_text);
            DensityImageView badgeImage = view.findViewById(R.id.tc_badge_image);
            // Badge layouts supply tc_badge_image; otherwise the pin-layout image is used, which
            // covers both pins and medals.
            image = badgeImage != null ? badgeImage : (DensityImageView) view.findViewById(R.id.tc_pin_image);
        }
    }
}
