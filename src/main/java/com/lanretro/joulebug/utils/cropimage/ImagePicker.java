package com.lanretro.joulebug.utils.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.account.AppManager;

/**
 * Picks an image from the gallery and crops it. onPermissionGranted opens the picker
 * (request 12); handleResult crops the picked image to a square (or keeps its shape when the
 * result carries "isRect"), scales it down to "max_size" pixels and writes it to a JPEG file in
 * the cache, whose file Uri getCroppedUri then returns.
 */
public class ImagePicker {
    public static final int REQUEST_PICK_IMAGE = 12;
    public static final int REQUEST_CROP_IMAGE = 13;
    private static final int DEFAULT_MAX_SIZE = 640;

    private final Activity activity;
    private Uri croppedUri;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Storage access is granted: the image picker opens.
     */
    public void onPermissionGranted() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGE);
    }

    /**
     * Returns true when the result was a picked image that is now cropped; getCroppedUri then
     * gives the file. Any other result clears it.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        croppedUri = null;
        if ((requestCode != REQUEST_PICK_IMAGE && requestCode != REQUEST_CROP_IMAGE)
                || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return false;
        }
        int maxSize = data.getIntExtra("max_size", DEFAULT_MAX_SIZE);
        boolean isRect = data.getBooleanExtra("isRect", false);
        try {
            Bitmap source = decode(data.getData(), maxSize);
            if (source == null) {
                return false;
            }
            Bitmap cropped = crop(source, isRect, maxSize);
            File file = new File(activity.getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            croppedUri = Uri.fromFile(file);
            return true;
        } catch (IOException | SecurityException e) {
            AppManager.recordException(e);
            return false;
        }
    }

    public Uri getCroppedUri() {
        return croppedUri;
    }

    /**
     * Reads the image, subsampled by a power of two while it stays at least maxSize wide and high.
     */
    private Bitmap decode(Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxSize
                && bounds.outHeight / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Takes the centred square (or the whole image for isRect) and scales its longer side down to
     * maxSize.
     */
    private static Bitmap crop(Bitmap source, boolean isRect, int maxSize) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = source;
        if (!isRect && width != height) {
            int side = Math.min(width, height);
            result = Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);
            width = side;
            height = side;
        }
        int longer = Math.max(width, height);
        if (maxSize > 0 && longer > maxSize) {
            float scale = maxSize / (float) longer;
            result = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return result;
    }
}
