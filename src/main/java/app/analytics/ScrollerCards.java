/*
 * Fills horizontal RecyclerViews with onboarding cards built from a list of screen data. Both
 * setup methods install a horizontal linear layout manager and an anonymous adapter that holds the
 * caller's list, elevation flag and colour string by reference. The plain variant shows only an
 * image per card; the detail variant adds a title and an optional link that opens a full-screen
 * popup activity. Each adapter reads the list on every count and bind call, so it reflects the
 * list's current contents whenever the view asks.
 */
package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.AppUtils;

import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

/**
 * Helpers for adding cards to scroller views
 */
public class ScrollerCards {

    /**
     * screens must not be null, since the item count calls size on it. A null or empty
     * backgroundColor leaves the layout's own colour; otherwise it must be a string
     * Color.parseColor accepts, such as "#RRGGBB", or binding throws IllegalArgumentException.
     */
    public static void setupScrollerCards(Context context, boolean isElevationOn,
                                          String backgroundColor, ArrayList<OnboardingScreen.Data> screens,
                                          RecyclerView scrollerView) {
        scrollerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The raw Adapter type means onBindViewHolder receives a plain ViewHolder and has to cast
        // it.
        scrollerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public CardViewHolder onCreateViewHolder(ViewGroup parent, int
                            viewType) {
                        // attachToRoot is false because the RecyclerView adds the item view
                        // itself.
                        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R
                                .layout.scroller_card, parent, false);
                        return new CardViewHolder(layoutView);
                    }

                    @Override
                    public int getItemCount() {
                        return screens.size();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // The cast always holds, because onCreateViewHolder only ever returns
                        // CardViewHolder.
                        CardViewHolder viewHolder = (CardViewHolder) holder;
                        OnboardingScreen.Data screen = screens.get(position);
                        // Elevation is only ever zeroed, never restored; that is enough because
                        // the flag is fixed for the adapter's lifetime, so a recycled holder never
                        // needs it back.
                        if (!isElevationOn) {
                            viewHolder.cardView.setCardElevation(0);
                        }

                        if (!TextUtils.isEmpty(backgroundColor)) {
                            viewHolder.cardView.setCardBackgroundColor(Color.parseColor(backgroundColor));
                        }

                        // The width passed to loadImage is read from the image view's layout
                        // params at bind time, with 0 as the second argument.
                        viewHolder.imageView.loadImage(screen.imageSizes, 0, viewHolder.imageView.getLayoutParams().width);
                    }

                    // Looks up the image and card views once per inflated item, so binding does
                    // not search the view tree again.
                    class CardViewHolder extends RecyclerView.ViewHolder {

                        private DensityImageView imageView;
                        private CardView cardView;

                        public CardViewHolder(View itemView) {
                            super(itemView);
                            imageView = itemView.findViewById(R.id.pager_image);
                            cardView = itemView.findViewById(R.id.image_page_layout);
                        }
                    }
                }
        );

    }

    /**
     * Same preconditions as setupScrollerCards; each item also shows data.text as its title and
     * data.linkText as an optional link.
     */
    public static void setupDetailScrollerCards(Context context, boolean isElevationOn,
                                                String backgroundColor,
                                                ArrayList<OnboardingScreen.Data> screens,
                                                RecyclerView scrollerView) {
        scrollerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        scrollerView.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int
                            viewType) {
                        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R
                                .layout.scroller_card_detail, parent, false);
                        return new DetailViewHolder(layoutView);
                    }

                    @Override
                    public int getItemCount() {
                        return screens.size();
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        // The cast always holds, because onCreateViewHolder only ever returns
                        // DetailViewHolder.
                        final DetailViewHolder viewHolder = (DetailViewHolder) holder;
                        final OnboardingScreen.Data data = screens.get(position);
                        viewHolder.imageView.loadImage(data.imageSizes, 0, viewHolder.imageView.getLayoutParams().width);

                        if (!isElevationOn) {
                            viewHolder.cardView.setCardElevation(0);
                        }

                        if (!TextUtils.isEmpty(backgroundColor)) {
                            viewHolder.cardView.setCardBackgroundColor(Color.parseColor(backgroundColor));
                        }

                        viewHolder.titleView.setText(data.text);

                        // A null or empty linkText hides the link view; it is made visible again
                        // on the next bind that has text, so recycled views stay correct.
                        viewHolder.linkView.setVisibility(TextUtils.isEmpty(data.linkText) ? View.GONE : View.VISIBLE);

                        // The link becomes tappable only when popup data with a body exists;
                        // otherwise it is shown as plain text.
                        if (data.linkData != null && data.linkData.body != null) {
                            SpannableString linkString = new SpannableString(data.linkText);
                            ClickableSpan clickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, FullScreenPopupActivity.class);
                                    String footerText = data.linkData.footerText;
                                    // The footer's "POLICY_LINK" placeholder is replaced by the
                                    // policy link; for example "Read POLICY_LINK" becomes "Read "
                                    // followed by the link. A null footer is passed to the popup
                                    // as null.
                                    final String link = AppUtils.getPolicyLink(context);
                                    if (data.linkData.footerText != null) {
                                        footerText = data.linkData.footerText.replace("POLICY_LINK", link);
                                    }
                                    intent.putExtra(
                                            "popup_data",
                                            new FullScreenPopupData(data.text, data.imageSizes,
                                                    data.linkData.body, data.linkData.footerIconImageSizes,
                                                    footerText, link));
                                    context.startActivity(intent);
                                }
                            };
                            // The span covers the whole link text, from index 0 to its length.
                            linkString.setSpan(clickableSpan, 0, data.linkText.length(),
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            viewHolder.linkView.setText(linkString);
                        } else {
                            viewHolder.linkView.setText(data.linkText);
                        }
                        // LinkMovementMethod lets the ClickableSpan receive taps; it is set in
                        // both branches, so every bound link view has it.
                        viewHolder.linkView.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    class DetailViewHolder extends RecyclerView.ViewHolder {

                        private DensityImageView imageView;
                        private CardView cardView;
                        private TextView titleView, linkView;

                        DetailViewHolder(View itemView) {
                            super(itemView);
                            imageView = itemView.findViewById(R.id.pager_image);
                            // The detail layout uses the id pager_layout for its card, not the
                            // image_page_layout id the plain card uses.
                            cardView = itemView.findViewById(R.id.pager_layout);
                            titleView = itemView.findViewById(R.id.pager_title);
                            linkView = itemView.findViewById(R.id.pager_link);
                        }
                    }
                }
        );
    }
}
