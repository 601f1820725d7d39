package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactStats;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import javax.measure.Quantity;

import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;

/**
 * Shows one impact stat (a profile's own, its friends' summed up, everyone's, or a pin's) and a
 * swipeable row of ImpactConversionPage cards that turn it into everyday comparisons.
 */
public class ImpactConversionContainerPage extends Page {

    private Profile profile;
    private String profileType = "user";
    private String impactCategory;
    private boolean isCurrentProfile;
    private ImpactStatType impactStat;
    private final ArrayList<ImpactConversion> conversions = new ArrayList<>();
    private TextView totalView;
    private TextView emptyView;
    private ViewPager cardsPager;

    /**
     * One card per conversion; every card is rebuilt when the conversions change.
     */
    private final PagerAdapter cardsAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return conversions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImpactConversionPage card = new ImpactConversionPage(getContext(), null);
            card.setup(conversions.get(position));
            card.bindData();
            container.addView(card);
            return card;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    public ImpactConversionContainerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    @Override
    public void setUpViews() {
        if (isLayoutSetup())
            return;
        addView(View.inflate(getContext(), R.layout.impact_conversion_container_page, null));
        totalView = findTextView(R.id.impact_conversion_total);
        emptyView = findTextView(R.id.impact_conversion_empty);
        cardsPager = findViewById(R.id.impact_conversion_cards);
        cardsPager.setAdapter(cardsAdapter);
        setLayouts(new int[]{R.id.impact_conversion_content, R.id.impact_conversion_progress});
        setIsLayoutSetup(true);
    }

    public void setIsCurrentProfile(boolean isCurrentProfile) {
        this.isCurrentProfile = isCurrentProfile;
    }

    /**
     * type is "user", "friends" or "everyone"; category is the impact type shown.
     */
    public void setup(Profile profile, String type, String category) {
        this.profile = profile;
        this.profileType = type;
        this.impactCategory = category;
    }

    /**
     * Shows the stat of the given impact type from a pin's yearly impact.
     */
    public void bindImpact(Pin pin, String type, String category) {
        this.profileType = type;
        this.impactCategory = category;
        impactStat = pin != null && pin.yearlyImpactStats != null ? pin.yearlyImpactStats.impactStatOfType(category) : null;
    }

    /**
     * The user's own stat is read from the profile (the signed-in one is the freshest copy).
     * Friends' and everyone's stats are loaded; forceReload loads them again.
     */
    public void refresh(boolean forceReload) {
        if ("friends".equals(profileType) || "everyone".equals(profileType)) {
            if (impactStat != null && !forceReload) {
                reloadConversions();
                return;
            }
            showView(R.id.impact_conversion_progress);
            ApiRequest request = "friends".equals(profileType) ? ApiEndpoints.getFollowing(profile.id) : ApiEndpoints.getOrganizationCommunity();
            AppManager.getRequestManager().getSilently(this, request);
        } else if (profile != null) {
            Profile source = isCurrentProfile && AppManager.currentProfile != null ? AppManager.currentProfile : profile;
            impactStat = statOfType(source.impactStats);
            reloadConversions();
        }
    }

    private ImpactStatType statOfType(ImpactStats stats) {
        return stats != null ? stats.impactStatOfType(impactCategory) : null;
    }

    /**
     * Adds up the stat of every profile in the list; null when none of them has it.
     */
    private ImpactStatType sumStats(ArrayList<Profile> profiles) {
        ImpactStatType total = null;
        for (Profile each : profiles) {
            ImpactStatType stat = statOfType(each.impactStats);
            if (stat == null)
                continue;
            if (total == null) {
                total = new ImpactStatType(stat);
                total.impactType = stat.impactType;
            } else {
                total.value += stat.value;
            }
        }
        return total;
    }

    /**
     * Rebuilds the cards from the loaded conversions for the current stat.
     */
    public void reloadConversions() {
        conversions.clear();
        if (impactStat != null && AppManager.impactConversions != null)
            conversions.addAll(ImpactConversion.conversionsForImpactStatOfType(impactStat, AppManager.impactConversions));
        if (impactStat != null) {
            // The total is shown in the unit system the user chose, like the profile's stat tiles.
            Quantity quantity = AppUtils.toDisplayUnits(impactStat.getQuantity());
            ImpactUnit unit = impactStat.unit.symbol != null ? new ImpactUnit(quantity.getUnit()) : impactStat.unit;
            totalView.setText(NumberFormat.getIntegerInstance().format(Math.round(quantity.getValue().doubleValue()))
                    + " " + unit.getLongDisplayName(quantity.getValue()) + " " + impactStat.name);
            totalView.setVisibility(VISIBLE);
        } else {
            totalView.setVisibility(GONE);
        }
        cardsAdapter.notifyDataSetChanged();
        cardsPager.setVisibility(conversions.isEmpty() ? GONE : VISIBLE);
        emptyView.setVisibility(conversions.isEmpty() ? VISIBLE : GONE);
        showView(R.id.impact_conversion_content);
    }

    public ImpactStatType getImpactStatValue() {
        return impactStat;
    }

    public int getImpactConversionsCount() {
        return conversions.size();
    }

    /**
     * 1924 lists the followed users with their impact; 1926 is the organization's or the nation's
     * community. The result is then handed on to the activity on the UI thread.
     */
    @Override
    public void onComplete(int id, String body) {
        Profile response = AppUtils.parseJson(Profile.class, body, false);
        if (response != null && response.response != null) {
            if (id == 1924 && response.response.users != null)
                impactStat = sumStats(response.response.users);
            else if (id == 1926 && response.response.communities != null && !response.response.communities.isEmpty())
                impactStat = statOfType(response.response.communities.get(0).impactStats);
        }
        ((Activity) getContext()).runOnUiThread(() -> {
            reloadConversions();
            super.onComplete(id, body);
        });
    }

    @Override
    public void onError(int id, String body, String message) {
        ((Activity) getContext()).runOnUiThread(() -> {
            reloadConversions();
            super.onError(id, body, message);
        });
    }
}
