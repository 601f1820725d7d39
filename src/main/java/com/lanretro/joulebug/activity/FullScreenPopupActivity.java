/*
 * Takes a FullScreenPopupData from the intent's "popup_data" extra and fills the layout with it.
 * If the extra is absent, the activity finishes before any view is filled. The main image is sized
 * to the screen width and the footer icon to its own layout width; either view is hidden when it
 * has no image sizes. The body and footer text are rendered as HTML. The footer gets a click
 * listener only when a link is present, and it is hidden only when it has neither footer text nor
 * a link.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import app.util.StringUtils;

/**
 * Shows the "popup_data" extra full screen: title, picture, HTML body, and a footer whose icon and
 * text open the popup's link.
 */
public class FullScreenPopupActivity extends BaseActivity {

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, true, R.layout.activity_full_screen_popup, 0);
        final FullScreenPopupData data = (FullScreenPopupData) getIntent().getSerializableExtra("popup_data");
        if (data == null) {
            finish();
            return;
        }
        setTitle(data.title);
        findTextView(R.id.popup_title).setText(data.title);
        // Screen width in pixels is the target width for choosing among the main image's sizes;
        // the footer icon uses its declared layout width instead.
        int width = getResources().getDisplayMetrics().widthPixels;

        DensityImageView image = findViewById(R.id.popup_image);
        if (data.imageSizes != null && !data.imageSizes.isEmpty()) {
            image.loadImage(data.imageSizes, R.drawable.empty, width);
        } else {
            image.setVisibility(View.GONE);
        }

        TextView body = findTextView(R.id.popup_body);
        // A null body shows as empty text rather than failing in Html.fromHtml, and the movement
        // method set next is what makes links inside the HTML tappable.
        body.setText(data.body != null ? Html.fromHtml(data.body) : "");
        body.setMovementMethod(LinkMovementMethod.getInstance());

        DensityImageView footerIcon = findViewById(R.id.popup_footer_icon);
        if (data.footerIconImageSizes != null && !data.footerIconImageSizes.isEmpty()) {
            footerIcon.loadImage(data.footerIconImageSizes, R.drawable.empty, footerIcon.getLayoutParams().width);
        } else {
            footerIcon.setVisibility(View.GONE);
        }
        TextView footerText = findTextView(R.id.popup_footer_text);
        footerText.setText(data.footerText != null ? Html.fromHtml(data.footerText) : "");

        // The intent is built from data.link each time the footer is tapped, so nothing is parsed
        // unless a link with text exists.
        if (StringUtils.hasText(data.link)) {
            findViewById(R.id.popup_footer).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.link))));
        }
        // An icon alone does not keep the footer visible: it is hidden whenever both the footer
        // text and the link lack text, whatever footerIconImageSizes holds.
        if (!StringUtils.hasText(data.footerText) && !StringUtils.hasText(data.link)) {
            findViewById(R.id.popup_footer).setVisibility(View.GONE);
        }
    }
}
