/*
 * Shows a pin's sponsor logo and, when the logo is tapped, a sponsor dialog plus a background
 * "sponsorPress" analytics event. The sponsor is looked up in the pin's sponsor map by an id taken
 * either from a header entry or from the pin itself.
 */
package app.analytics;

import android.view.View;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import app.account.AppManager;

public class SponsorBinder {

    public static void bindSponsorImage(Pin pin, PinURL header, DensityImageView image) {
        Pin.Sponsor sponsor = pin.sponsors.get(header.sponsorId);
        // Only makes the image visible; with no sponsor or an empty image list, the view's
        // visibility is left as it was.
        if (sponsor != null && !sponsor.imageSizes.isEmpty()) {
            image.setVisibility(View.VISIBLE);
            image.loadImage(sponsor.imageSizes);
        }
    }

    public static void showSponsor(Pin pin, DensityImageView image, BaseActivity activity) {
        final Pin.Sponsor sponsor = pin.sponsors.get(pin.sponsorId);
        if (sponsor != null && !sponsor.imageSizes.isEmpty()) {
            image.loadImage(sponsor.imageSizes);
            image.setVisibility(View.VISIBLE);
            // The lambda captures the sponsor found here, so the dialog shows this sponsor even if
            // the pin's map changes later.
            image.setOnClickListener(view ->
                    onSponsorClicked(activity, sponsor, pin, view));
        } else {
            image.setVisibility(View.GONE);
        }

    }

    private static void onSponsorClicked(BaseActivity activity, Pin.Sponsor sponsor, Pin pin, View view) {
        // The listener acts only when the tapped view has the pin_sponsor_image id.
        if (view.getId() == R.id.pin_sponsor_image) {
            DialogHelper.buildSponsorDialog(activity,
                    sponsor.imageSizes, sponsor.name, sponsor.description).show();
            AnalyticsEvent event = new AnalyticsEvent(pin);
            // A null sponsor id is stored as an empty string by putParam.
            event.putParam("sponsorID", pin.sponsorId);
            AppManager.executeInBackground("sponsorPress", event);
        }
    }

}
