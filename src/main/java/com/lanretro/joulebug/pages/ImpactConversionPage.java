/*
 * Shows one impact conversion as a page: a tinted cover photo, a leading phrase, a rounded value,
 * a trailing phrase and an optional photo credit. The constructor inflates the layout and caches
 * its child views. setup stores the data, and bindData then copies it into those views, so setup
 * must come before bindData.
 */
package com.lanretro.joulebug.pages;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.AppManager;
import app.util.StringUtils;

import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import java.text.NumberFormat;

public class ImpactConversionPage extends RelativeLayout {

	private DensityImageView coverPhotoView;
	private TextView leadingPhraseView;
	private TextView valueView;
	private TextView trailingPhraseView;
	private TextView photoAuthorView;
	
	/**
	 * This is resolved once, when the class is first loaded, so AppManager.appContext must already
	 * be set by then.
	 */
	private static final int impactOverlayColor = AppManager.appContext.getResources().getColor(R.color.impactOverlay);

	private ImpactConversion impactConversion;
	
	public ImpactConversionPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public void bindData() {
		// If setup has not been called yet, bindData returns without changing any view.
		if (getContext() == null || impactConversion == null)
			return;
		leadingPhraseView.setText(impactConversion.leadingPhrase);
		// Rounds to the nearest whole number and adds locale grouping, so 1234.6 becomes "1,235"
		// in an English locale.
		valueView.setText(NumberFormat.getIntegerInstance().format(Math.round(impactConversion.value)));
		trailingPhraseView.setText(impactConversion.trailingPhrase);
		// Show the photo credit only when an author name is present
		if (StringUtils.isNotEmpty(impactConversion.photo.photoAuthorName)) {
			String photoAuthorHelper = this.getResources().getString(R.string.copyright);
			String newPhotoAuthorText = photoAuthorHelper + impactConversion.photo.photoAuthorName;
			photoAuthorView.setText(newPhotoAuthorText);
		} else {
			photoAuthorView.setVisibility(GONE);
		}
		int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		// Loads the photo sized for the full display width in pixels.
		coverPhotoView.loadPhoto(impactConversion.photo, R.drawable.base_icon_mosaic, screenWidth);
	}
	
	public void initViews() {
		View parentView = View.inflate(getContext(), R.layout.impact_conversion_page, null);
		
		leadingPhraseView = parentView.findViewById(R.id.impact_conversion_leading_phrase);
		valueView = parentView.findViewById(R.id.impact_conversion_value);
		trailingPhraseView = parentView.findViewById(R.id.impact_conversion_trailing_phrase);
		photoAuthorView = parentView.findViewById(R.id.impact_conversion_cover_photo_author);
		
		coverPhotoView = parentView.findViewById(R.id.impact_conversion_cover_photo);
		// Multiply tints the photo with the overlay color and can only darken each channel, never
		// brighten it.
		coverPhotoView.setColorFilter(impactOverlayColor, PorterDuff.Mode.MULTIPLY);
		
		// The inflated tree becomes the only child added to this layout.
		addView(parentView);
	}
	
	public void setup(ImpactConversion impactConversion) {
		this.impactConversion = impactConversion;
	}
	
}
