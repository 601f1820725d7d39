/*
 * Binds Pin items from the inherited items list into card rows, and opens PinDetailActivity when a
 * card is clicked. Each row shows a pin icon with its ring, a cover photo tinted by a multiply
 * overlay, a title, a description and the count of active challenges. createViewHolder looks up
 * the views once, and bindViewHolder fills them for each position. Transition names and tags are
 * built the same way in bindPin and onPinClicked, from a prefix, the pin id and tagSuffix, so the
 * shared views match between the list and the detail screen. On row 0, an onboarding overlay is
 * shown until the "onboarding_pin" preference is true.
 */
package adapters;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;

import app.account.AppManager;
import app.analytics.SponsorBinder;

import ui.OnboardingTip;

import java.util.ArrayList;

public class PinOverviewAdapter extends AdapterUpdater {

    /**
     * This is read once, when the class loads, so AppManager.appContext must already be set before
     * this adapter is first referenced.
     */
    public static final int overlayColor = AppManager.appContext.getResources().getColor(R.color.pinOverviewOverlay);

    private final BaseActivity activity;

    /**
     * Appended to every transition name and tag. For example, pin id "42" with suffix 1 gives
     * "pin_view421", so adapters built with different suffixes give the same pin different names.
     */
    private final int tagSuffix;

    /**
     * Filled once per inflated row in createViewHolder and reused each time the row is rebound.
     */
    class PinViewHolder {
        public TextView titleView,
                descriptionView,
                challengeCountView,
                titleView2;
        public ImageView challengeIcon;

        public PinView pinView;
        public DensityImageView coverPhoto;
        public CardView cardBackground;
        public View itemView;
    }

    /**
     * Collects only the Pin entries of items, then passes both the clicked pin and that list to
     * the detail screen. The static currentIndex and currentPinId are set before the activity
     * starts, so they are in place when it reads them. Both launch paths use request code 901.
     */
    private void onPinClicked(final Pin pin, final int position, final PinViewHolder holder, final View view) {
        ArrayList<Pin> pins = new ArrayList<>();

        for (Object object : items) {
            if (object instanceof Pin) {
                pins.add((Pin) object);
            }
        }

        Intent intent = new Intent(activity, PinDetailActivity.class);
        intent.putExtra("pinData", pin);
        intent.putExtra("pins", pins);
        PinDetailActivity.currentIndex = position;
        PinDetailActivity.currentPinId = pin.id;

        // These names must equal the ones assigned in bindPin, or the transition can't pair the
        // list views with the detail views.
        final Pair<View, String> t1Pair = new Pair<>(holder.titleView2, "pin_title" + pin.id + tagSuffix),
                t2Pair = new Pair<>(holder.titleView, "pin_title" + pin.id + tagSuffix),
                descPair = new Pair<>(holder.descriptionView, "pin_shared" + pin.id + tagSuffix),
                shared = new Pair<>(holder.pinView, "pin_view" + pin.id + tagSuffix),
                cover = new Pair<>(holder.coverPhoto, "pin_cover_photo" + pin.id + tagSuffix);

        // The scene transition runs only on API 22 and up and outside the test environment.
        // Otherwise the activity starts with no shared-element animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !AppManager.isTestEnvironment()) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    cover, shared, t2Pair, t1Pair, descPair);
            ActivityCompat.startActivityForResult(activity, intent, 901, options.toBundle());
        } else {
            activity.startActivityForResult(intent, 901);
        }
    }

    private void bindPin(final PinViewHolder holder, final Pin pin, final int position) {
        if (pin == null) return;

        // The icon, ring and sponsor are bound only when the pin has an id and at least one image
        // size. Otherwise pinView is hidden, so a recycled row shows nothing of its previous pin.
        if (pin.id != null && pin.imageSizes != null && pin.imageSizes.size() > 0) {
            holder.pinView.pinImage.loadImage(pin.imageSizes);
            holder.pinView.setRingProgress(pin);

            holder.pinView.setVisibility(View.VISIBLE);

            SponsorBinder.showSponsor(pin, holder.pinView.sponsorView, activity);
        } else {
            holder.pinView.setVisibility(View.INVISIBLE);
        }

        // These names are the ones onPinClicked puts into its transition pairs.
        ViewCompat.setTransitionName(holder.titleView2, "pin_title" + pin.id + tagSuffix);
        ViewCompat.setTransitionName(holder.pinView, "pin_view" + pin.id + tagSuffix);
        ViewCompat.setTransitionName(holder.coverPhoto, "pin_cover_photo" + pin.id + tagSuffix);

        holder.titleView2.setTag("pin_title" + pin.id + tagSuffix);
        holder.pinView.setTag("pin_view" + pin.id + tagSuffix);
        holder.coverPhoto.setTag("pin_cover_photo" + pin.id + tagSuffix);
        // Stores the pin id under TAG_DBID, so the row's view can be matched to its pin by id.
        holder.itemView.setTag(R.id.TAG_DBID, pin.id);

        // The listener is replaced on every bind, so a recycled card opens the pin it now shows,
        // at its current position.
        holder.cardBackground.setOnClickListener(view -> onPinClicked(pin, position, holder, view));

        // If the name is null or empty, the title keeps whatever text the row had before.
        if (pin.name != null && !pin.name.isEmpty()) {
            holder.titleView.setText(pin.name);
            holder.titleView2.setText(pin.name);
        }

        // HTML is rendered only for "full" visibility with a non-empty description. A null or
        // other visibility shows pin_not_available instead. A "full" pin with an empty description
        // leaves the text unchanged.
        if (pin.description != null && !pin.description.isEmpty() && pin.maxVisibilityLevel != null && pin.maxVisibilityLevel.equals("full")) {
            holder.descriptionView.setText(Html.fromHtml(pin.description));
        } else if (pin.maxVisibilityLevel == null || !pin.maxVisibilityLevel.equals("full")) {
            String message = activity.getString(R.string.pin_not_available);
            holder.descriptionView.setText(message);
        }

        // For example, three active challenges show the icon and the text "3". None, or a null
        // list, hides both views.
        ArrayList<Challenge> challenges = ChallengeDataManager.activeChallengesForPinId(pin.id);
        if (challenges != null && challenges.size() > 0) {
            String challengeSize = String.valueOf(challenges.size());
            holder.challengeIcon.setVisibility(View.VISIBLE);
            holder.challengeCountView.setVisibility(View.VISIBLE);
            holder.challengeCountView.setText(challengeSize);
        } else {
            holder.challengeIcon.setVisibility(View.INVISIBLE);
            holder.challengeCountView.setVisibility(View.INVISIBLE);
        }

        // The screen width is passed as the target width for the cover image, with the mosaic
        // drawable as its placeholder.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        if (pin.headlinePhoto != null) {
            holder.coverPhoto.loadImage(pin.headlinePhoto, R.drawable.base_icon_mosaic, screenWidth);
        } else {
            holder.coverPhoto.setImageResource(R.drawable.base_icon_mosaic);
        }


        // Whatever text was set above, only titleView2 ends up visible. titleView and
        // descriptionView are always gone.
        holder.titleView2.setVisibility(View.VISIBLE);
        holder.titleView.setVisibility(View.GONE);
        holder.descriptionView.setVisibility(View.GONE);
    }

    @Override
    public Object createViewHolder(View view) {
        PinViewHolder holder = new PinViewHolder();

        holder.itemView = view;
        holder.pinView = view.findViewById(R.id.pin_item);
        holder.titleView = view.findViewById(R.id.pin_title);
        holder.descriptionView = view.findViewById(R.id.pin_description);
        holder.cardBackground = view.findViewById(R.id.pin_background);
        holder.titleView2 = view.findViewById(R.id.pin_title2);
        holder.coverPhoto = view.findViewById(R.id.pin_cover_photo);
        // The multiply filter is set once per holder, so every cover loaded into it later is
        // darkened by overlayColor.
        holder.coverPhoto.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

        holder.challengeIcon = view.findViewById(R.id.pin_included_challenges_icon);
        holder.challengeCountView = view.findViewById(R.id.pin_included_challenges);

        return holder;
    }

    @Override
    public void bindViewHolder(Object item, Object viewHolder, int position) {
        final PinViewHolder holder = (PinViewHolder) viewHolder;
        // The pin comes from getItem(position), not from the item argument.
        bindPin(holder, (Pin) getItem(position), position);

        // The tip is shown on every bind of row 0 while the preference is false and gameData is
        // loaded.
        boolean onDone = AppManager.getPreferences().getBoolean("onboarding_pin", false);

        if (!onDone && position == 0 && AppManager.gameData != null) {
            OnboardingTip tip = new OnboardingTip("onboarding_pin", "rect", 0, activity.getString(R.string.onboarding_pin));
            OverlayActivity.showOverlay(activity, holder.itemView, tip);
        }

    }

    /**
     * Returns the same list object, cast without a check. A non-Pin entry throws
     * ClassCastException only when it is read as a Pin.
     */
    public ArrayList<Pin> getPins() {
        return (ArrayList<Pin>) (ArrayList<?>) items;
    }

    /**
     * Uses tagSuffix 0.
     */
    public PinOverviewAdapter(BaseActivity activity, ArrayList<Pin> pins) {
        super(activity, pins, R.layout.pin_overview_item);
        this.activity = activity;
        this.tagSuffix = 0;
    }

    public PinOverviewAdapter(BaseActivity activity, ArrayList<Pin> pins, int tagSuffix) {
        super(activity, pins, R.layout.pin_overview_item);
        this.activity = activity;
        this.tagSuffix = tagSuffix;
    }
}
