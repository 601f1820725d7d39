/*
 * Binds each section of an onboarding screen to a reused row and runs a chained pick: country,
 * then organization family, then organization. Picks and loaded lists are kept through
 * OrganizationDataProvider and shared with the rest of the app, while the family list and the
 * chosen family live in this adapter. The constructor seeds the families and requests any missing
 * countries or families. Replies come through onComplete, which stores them and rebinds every
 * section on the UI thread. Each pick clears the choices that depend on it, may request that
 * family's organizations, and rebinds.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.Country;
import com.lanretro.joulebug.data.Nameable;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.OrganizationFamily;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiCallback;
import api.ApiEndpoints;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.ScrollerCards;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Shows the sections of one onboarding screen, one row each. Carousels and photos show the
 * section's data; the select sections list countries, organization families or organizations and
 * store the pick in OrganizationDataProvider. Lists not loaded yet are requested here.
 */
public class OnboardingSectionsAdapter extends RecyclerView.Adapter<OnboardingSectionsAdapter.SectionHolder> implements ApiCallback {

    /**
     * Never null after the constructor; a null argument becomes an empty list, so getItemCount
     * returns 0.
     */
    private final ArrayList<OnboardingScreen.Section> sections;
    private final OnboardingActivity activity;
    private final RelativeLayout navBar;
    /**
     * Seeded from the provider's map keys and replaced by the reply to request 997.
     */
    private final ArrayList<OrganizationFamily> families = new ArrayList<>();
    /**
     * Null when no family is picked; select_community then lists the organizations of every loaded
     * family. Checkboxes compare it by reference.
     */
    private OrganizationFamily selectedFamily;

    public OnboardingSectionsAdapter(ArrayList<OnboardingScreen.Section> sections, OnboardingActivity activity, RelativeLayout navBar) {
        this.sections = sections != null ? sections : new ArrayList<>();
        this.activity = activity;
        this.navBar = navBar;
        families.addAll(OrganizationDataProvider.getOrganizationFamilies().keySet());
        // Runs after the families are seeded, so a family request is sent only when the provider
        // held none.
        loadLists();
    }

    /**
     * Requests the countries or families a select section needs when none are held yet.
     */
    private void loadLists() {
        // Sends one request per matching section, so a screen with no select_country or
        // select_family section sends none.
        for (OnboardingScreen.Section section : sections) {
            if (section.dataType == OnboardingScreen.SectionType.select_country && OrganizationDataProvider.getCountries().isEmpty()) {
                AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getCountries(), activity, this);
            } else if (section.dataType == OnboardingScreen.SectionType.select_family && families.isEmpty()) {
                AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getFamilies(), activity, this);
            }
        }
    }

    @Override
    public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_section, parent, false));
    }

    @Override
    public void onBindViewHolder(SectionHolder holder, int position) {
        OnboardingScreen.Section section = sections.get(position);
        setText(holder.headerView, section.header);
        setText(holder.subtitleView, section.subtitle);
        setText(holder.labelView, section.label);
        // Holders are reused, so every optional part is hidden and the old checkboxes are removed
        // before the case below shows only what its type needs.
        holder.scroller.setVisibility(View.GONE);
        holder.photoView.setVisibility(View.GONE);
        holder.options.removeAllViews();

        ArrayList<OnboardingScreen.Data> data = section.data != null ? section.data : new ArrayList<>();
        // A section with no type shows only its texts.
        if (section.dataType == null) {
            return;
        }
        switch (section.dataType) {
            case carousel_basic:
                holder.scroller.setVisibility(View.VISIBLE);
                ScrollerCards.setupScrollerCards(activity, section.hasShadow, section.backgroundColor, data, holder.scroller);
                break;
            case carousel_detail:
                holder.scroller.setVisibility(View.VISIBLE);
                ScrollerCards.setupDetailScrollerCards(activity, section.hasShadow, section.backgroundColor, data, holder.scroller);
                break;
            case photo:
                if (!data.isEmpty()) {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoView.loadImage(data.get(0).imageSizes);
                }
                break;
            case select_country:
                Country currentCountry = OrganizationDataProvider.getCurrentCountryData();
                for (Country country : OrganizationDataProvider.getCountries()) {
                    // The country is matched by id, so a country from a freshly loaded list still
                    // shows as checked; families and organizations are matched by reference
                    // instead.
                    addOption(holder.options, country, currentCountry != null && currentCountry.id != null && currentCountry.id.equals(country.id));
                }
                break;
            case select_family:
                for (OrganizationFamily family : families) {
                    addOption(holder.options, family, family == selectedFamily);
                }
                break;
            case select_community:
                // The picked family's own title, when it has one, replaces the section label.
                if (selectedFamily != null && StringUtils.isNotEmpty(selectedFamily.orgSelectTitle)) {
                    setText(holder.labelView, selectedFamily.orgSelectTitle);
                }
                Community currentOrganization = OrganizationDataProvider.getCurrentOrganizationData();
                for (Community community : getCommunities()) {
                    addOption(holder.options, community, community == currentOrganization);
                }
                break;
        }
    }

    /**
     * Null or empty text hides the view, so missing headers take no space.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
    }

    /**
     * The organizations of the picked family, or of every loaded family when none is picked.
     */
    private ArrayList<Community> getCommunities() {
        ArrayList<Community> communities = new ArrayList<>();
        if (selectedFamily != null) {
            // When the provider has no entry for the family, the list stays empty.
            if (OrganizationDataProvider.getFamily(selectedFamily) != null) {
                communities.addAll(OrganizationDataProvider.getFamily(selectedFamily));
            }
        } else {
            for (ArrayList<Community> familyCommunities : OrganizationDataProvider.getOrganizationFamilies().values()) {
                communities.addAll(familyCommunities);
            }
        }
        return communities;
    }

    /**
     * Adds one checkbox row; checking it picks the item and rebinds the sections.
     */
    private void addOption(LinearLayout options, Nameable item, boolean checked) {
        // Passing options as the parent without attaching gives the row matching layout params;
        // addView attaches it.
        View row = LayoutInflater.from(activity).inflate(R.layout.onboarding_checkbox, options, false);
        ((TextView) row.findViewById(R.id.onboarding_check_box_text)).setText(item.getName());
        CheckBox checkBox = row.findViewById(R.id.onboarding_check_box);
        checkBox.setChecked(checked);
        // The box and the whole row both pick the item. The checked state shown afterwards comes
        // from the rebind, not from the box's own toggle.
        checkBox.setOnClickListener(view -> onItemPicked(item));
        row.setOnClickListener(view -> onItemPicked(item));
        options.addView(row);
    }

    private void onItemPicked(Nameable item) {
        if (item instanceof Country) {
            OrganizationDataProvider.setCurrentCountryData((Country) item);
            OrganizationDataProvider.setCurrentOrganizationData(null);
            // Families are loaded again for the new country.
            selectedFamily = null;
            // Each family's organization list is set to empty, so the next family pick fails the
            // stored check and fetches organizations for the new country.
            for (OrganizationFamily family : families) {
                OrganizationDataProvider.setOrganizationFamily(family, new ArrayList<>());
            }
        } else if (item instanceof OrganizationFamily) {
            selectedFamily = (OrganizationFamily) item;
            OrganizationDataProvider.setCurrentOrganizationData(null);
            ArrayList<Community> communities = OrganizationDataProvider.getFamily(selectedFamily);
            // Organizations are fetched only when none are stored for the family. With no country
            // picked, the request gets a null country id.
            if (communities == null || communities.isEmpty()) {
                Country country = OrganizationDataProvider.getCurrentCountryData();
                AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getFamilyForCountry(selectedFamily.id,
                        country != null ? country.id : null), activity, this);
            }
        } else if (item instanceof Community) {
            OrganizationDataProvider.setCurrentOrganizationData((Community) item);
            OrganizationDataProvider.setCurrentCommunityData((Community) item);
        }
        // Any pick sets the navigation bar to full opacity.
        navBar.setAlpha(1f);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public void onComplete(int requestId, String response) {
        switch (requestId) {
            // Countries reply. A failed parse or a missing response leaves the stored country list
            // as it was.
            case 996:
                Country countries = AppUtils.parseJson(Country.class, response, true);
                if (countries != null && countries.response != null) {
                    OrganizationDataProvider.setCountries(countries.response.countries);
                }
                break;
            case 997:
                ArrayList<OrganizationFamily> loaded = OrganizationFamily.parseOrganizationFamilyData(response);
                // Cleared before adding, so a failed parse leaves no families at all.
                families.clear();
                if (loaded != null) {
                    families.addAll(loaded);
                }
                // Each loaded family starts with an empty organization list, which makes its first
                // pick request them.
                for (OrganizationFamily family : families) {
                    OrganizationDataProvider.setOrganizationFamily(family, new ArrayList<>());
                }
                // A single family needs no choice, so its organizations are loaded straight away.
                if (families.size() == 1) {
                    // Posted to the UI thread because onItemPicked changes views and rebinds the
                    // list.
                    activity.runOnUiThread(() -> onItemPicked(families.get(0)));
                }
                break;
            case 999:
                ArrayList<Community> communities = Community.parseOrganizationFamilyData(response);
                // The organizations are stored under whichever family is picked when the reply
                // arrives. A reply that arrives after a country pick has cleared the family is
                // dropped. Each organization is also added to the provider's overall list.
                if (selectedFamily != null && communities != null) {
                    OrganizationDataProvider.setOrganizationFamily(selectedFamily, communities);
                    for (Community community : communities) {
                        OrganizationDataProvider.addToOrganizations(community);
                    }
                }
                break;
        }
        // Every reply, including an unknown id or a failed parse, rebinds all sections on the UI
        // thread.
        activity.runOnUiThread(this::notifyDataSetChanged);
    }

    @Override
    public void onError(int requestId, String response, String message) {
        // Nothing in this adapter is reset on failure; the activity handles the error.
        activity.onError(requestId, response, message);
    }

    /**
     * Looks up a section row's views once, when the row is created, so binding does no lookups.
     */
    static class SectionHolder extends RecyclerView.ViewHolder {
        final TextView headerView;
        final TextView subtitleView;
        final TextView labelView;
        final RecyclerView scroller;
        final DensityImageView photoView;
        final LinearLayout options;

        SectionHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.section_header);
            subtitleView = itemView.findViewById(R.id.section_subtitle);
            labelView = itemView.findViewById(R.id.section_label);
            scroller = itemView.findViewById(R.id.section_scroller);
            photoView = itemView.findViewById(R.id.section_photo);
            options = itemView.findViewById(R.id.section_options);
        }
    }
}
