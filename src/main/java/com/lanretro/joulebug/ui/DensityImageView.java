package com.lanretro.joulebug.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * An ImageView that loads, through Picasso, the one of an image's sizes that best matches the
 * width it is shown at, so screens of every density get sharp images without loading the
 * largest size.
 */
public class DensityImageView extends AppCompatImageView {

    public DensityImageView(Context context) {
        super(context);
    }

    public DensityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DensityImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loads the size nearest widthPx, showing placeholderRes until it arrives (and when there is
     * no image at all). A placeholderRes of 0 shows nothing meanwhile.
     */
    public void loadImage(ArrayList<ImageSize> sizes, int placeholderRes, int widthPx) {
        loadImage(ImageSize.getDensityUrl(sizes, widthPx), placeholderRes);
    }

    /**
     * Loads the size matching the view's width (a pin icon); a view without a fixed width gets
     * the widest size.
     */
    public void loadImage(ArrayList<ImageSize> sizes) {
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : getWidth();
        loadImage(ImageSize.getPinDensityUrl(sizes, width), 0);
    }

    public void loadImage(String url, int placeholderRes) {
        RequestCreator request = request(url, placeholderRes);
        if (request == null) {
            return;
        }
        request.into(this);
    }

    /**
     * Loads a photo: the size of its renditions nearest widthPx, or its own url when it has none.
     */
    public void loadImage(ImageSize photo, int placeholderRes, int widthPx) {
        loadImage(photoUrl(photo, widthPx), placeholderRes);
    }

    public void loadPhoto(ImageSize photo, int placeholderRes, int widthPx) {
        loadPhoto(photo, placeholderRes, widthPx, false);
    }

    /**
     * Loads a photo; crop makes it fill the view, cropping what does not fit.
     */
    public void loadPhoto(ImageSize photo, int placeholderRes, int widthPx, boolean crop) {
        RequestCreator request = request(photoUrl(photo, widthPx), placeholderRes);
        if (request == null) {
            return;
        }
        if (crop) {
            request.fit().centerCrop();
        }
        request.into(this);
    }

    /**
     * Like loadPhoto, but the photo appears at once (no fade), as a shared element of an activity
     * transition needs.
     */
    public void loadPhotoForTransition(ImageSize photo, int placeholderRes, int widthPx, boolean crop) {
        RequestCreator request = request(photoUrl(photo, widthPx), placeholderRes);
        if (request == null) {
            return;
        }
        request.noFade();
        if (crop) {
            request.fit().centerCrop();
        }
        request.into(this);
    }

    /**
     * Loads the size nearest widthPx into a target, which draws the bitmap itself. Picasso holds
     * targets weakly, so the caller keeps a reference until the bitmap arrives.
     */
    public void load(Target target, ArrayList<ImageSize> sizes, int placeholderRes, int widthPx) {
        RequestCreator request = request(ImageSize.getDensityUrl(sizes, widthPx), placeholderRes);
        if (request == null) {
            return;
        }
        request.into(target);
    }

    /**
     * A request for url with the placeholder (also used on errors), or null when there is no url;
     * then the placeholder is shown (or the image cleared for 0).
     */
    protected RequestCreator request(String url, int placeholderRes) {
        if (TextUtils.isEmpty(url)) {
            Picasso.get().cancelRequest(this);
            if (placeholderRes != 0) {
                setImageResource(placeholderRes);
            } else {
                setImageDrawable(null);
            }
            return null;
        }
        RequestCreator request = Picasso.get().load(url);
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        return request;
    }

    private static String photoUrl(ImageSize photo, int widthPx) {
        if (photo == null) {
            return null;
        }
        if (photo.photoSizes != null && !photo.photoSizes.isEmpty()) {
            return ImageSize.getDensityUrl(photo.photoSizes, widthPx);
        }
        return photo.url;
    }
}
