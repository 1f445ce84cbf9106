/*
 * Decodes an image from a content URI in two passes. buildDecodeOptions reads only the image
 * bounds and picks a power-of-two inSampleSize through toSampleSize. decodeScaledBitmap then
 * decodes with those options and applies a Matrix for exact fitting and rotation. Each pass opens
 * its own descriptor through the content resolver and closes it after decoding. Failures go to
 * Logger and come back as a null bitmap.
 */
package com.renlavel.mcgl.logging;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoader {

    private static final String ERROR_FILE_NOT_FOUND = "FileNotFound From URI";
    private static final String ERROR_TITLE_GET_SCALE_BITMAP = "getScaleImageBitmap";
    private static final int NO_SCALE = 0;
    private static final int SCALE_2 = 2;
    private static final int SCALE_4 = 4;
    private static final int SCALE_8 = 8;

    /**
     * Decodes the image behind the URI, scaled to fit the given bounds and
     * rotated by the given degrees. Does not throw; on failure the error is
     * logged and null is returned.
     *
     * @param uri
     * @param context
     * @param width
     * @param height
     * @param rotationDegrees rotation in degrees, ignored if not positive
     * @return the decoded bitmap, or null on failure
     */
    public static Bitmap decodeScaledBitmap(final Uri uri,
            final Context context, final int width, final int height,
            final int rotationDegrees) {

        Bitmap bitmapResWithScale = null;
        Matrix matrix = null;

        try {
            AssetFileDescriptor assetFileDescriptor = context
                    .getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = assetFileDescriptor
                    .getFileDescriptor();

            // These options come from a second, bounds-only open of the same URI, so the pixels
            // decoded below are already subsampled by inSampleSize.
            final BitmapFactory.Options options = BitmapLoader
                    .buildDecodeOptions(uri, context, width, height);
            Bitmap bitmapResLocal = BitmapFactory.decodeFileDescriptor(
                    fileDescriptor, null, options);
            try {
                assetFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // These are the subsampled dimensions, not the source's, so the factor below only
            // finishes the scaling that sampling started.
            int originalWidth = bitmapResLocal.getWidth();
            int originalHeight = bitmapResLocal.getHeight();

            float scaleFactor = 1.0f;
            // Zero for both bounds means "no fitting", flagged by a scaleFactor of 0 with no
            // matrix built. For example, a sampled 1000x750 image with a width bound of 800 is
            // landscape, so the factor is 800/1000 = 0.8.
            if (width == 0 && height == 0) {
                scaleFactor = 0;
            } else {
                // The longer side is checked against its bound; a square image falls to the height
                // branch.
                if (originalWidth > originalHeight) {
                    if (originalWidth > width) {
                        scaleFactor = (float) width / originalWidth;
                    }

                } else {
                    if (originalHeight > height) {
                        scaleFactor = (float) height / originalHeight;
                    }
                }

                matrix = new Matrix();
                matrix.postScale(scaleFactor, scaleFactor);
            }
            // scaleFactor stays 1.0 whenever a bound is given, so this branch runs in that case
            // even if no scaling is needed.
            if (scaleFactor != 0.0 || rotationDegrees > 0) {
                if (rotationDegrees > 0) {
                    // The matrix is null here only when both bounds were zero, so rotation then
                    // starts from an identity matrix.
                    if (matrix == null) {
                        matrix = new Matrix();
                    }
                    matrix.postRotate(rotationDegrees);
                }
                bitmapResWithScale = Bitmap.createBitmap(bitmapResLocal, 0, 0,
                        originalWidth, originalHeight, matrix, true);
                // createBitmap can hand back the source instance itself, and recycling it then
                // would destroy the result, hence the identity check.
                if (bitmapResWithScale != bitmapResLocal) {
                    try {
                        bitmapResLocal.recycle();
                        bitmapResLocal = null;
                    } catch (Exception e) {
                        Logger.logError(ERROR_TITLE_GET_SCALE_BITMAP,
                                "Path = " + uri.getPath());
                    }
                }
            } else {
                // neither scaling nor rotation requested
                return bitmapResLocal;
            }

            return bitmapResWithScale;

        } catch (Exception e) {
            // Any exception lands here, including a NullPointerException from a URI the resolver
            // cannot open or from a failed decode, so the caller only ever sees null.
            bitmapResWithScale = null;
            Logger.logError(ERROR_TITLE_GET_SCALE_BITMAP,
                    "Path = " + uri.getPath());
        }
        return bitmapResWithScale;
    }

    /**
     * Returns options with inSampleSize chosen so that the decode stays no more than roughly twice
     * as large as the bounds require. The bounds-only flag is reset only when the descriptor
     * opened, so after a failed open a decode with these options yields no pixels.
     */
    public static BitmapFactory.Options buildDecodeOptions(final Uri uri,
            final Context context, final int maxWidth,
            final int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the decode allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        try {
            AssetFileDescriptor assetFileDescriptor = context
                    .getContentResolver().openAssetFileDescriptor(uri, "r");
            if (assetFileDescriptor != null) {
                FileDescriptor fileDescriptor = assetFileDescriptor
                        .getFileDescriptor();

                BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                        options);
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int width = options.outWidth;
                int height = options.outHeight;

                // Unless both bounds are positive, inSampleSize keeps its default and the image is
                // decoded at full size.
                if ((maxWidth > NO_SCALE) && (maxHeight > NO_SCALE)) {
                    int ratio = NO_SCALE;
                    if ((width > height) && (width > maxWidth)) {
                        // Integer ratio of the longer side to its bound. E.g. 4000x3000 with a
                        // width bound of 1000 gives 4.
                        ratio = width / maxWidth;
                    } else if ((height >= width) && (height > maxHeight)) {
                        ratio = height / maxHeight;
                    }
                    // A ratio of 0 means the image already fits; toSampleSize(0) gives 0, which
                    // BitmapFactory treats as no subsampling.
                    options.inSampleSize = toSampleSize(ratio);
                }
                // This is reset so that the caller's decode with the same options produces a real
                // bitmap.
                options.inJustDecodeBounds = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.logError(ERROR_TITLE_GET_SCALE_BITMAP, ERROR_FILE_NOT_FOUND);
        }
        return options;
    }

    /**
     * Maps an integer ratio to a sample size: 2 or less gives 0 (no sampling), 3 gives 2, 4 to 8
     * gives 4, and above 8 gives 8. For example, a ratio of 2 returns 0, which leaves the whole
     * reduction to the matrix.
     */
    public static int toSampleSize(final int ratio) {

        int returnValue = NO_SCALE;

        if ((ratio >= SCALE_4) || (ratio <= SCALE_2)) {
            if ((ratio >= SCALE_4) && (ratio <= SCALE_8)) {
                returnValue = SCALE_4;
            } else if (ratio > SCALE_8) {
                returnValue = SCALE_8;
            }
        } else {
            returnValue = SCALE_2;
        }

        return returnValue;
    }

}
