package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;

public abstract class RequestHandler {
    public abstract boolean canHandleRequest(Request request);

    public abstract Result load(Request request, int networkPolicy) throws IOException;

    public static final class Result {
        final int exifRotation;
        final u.d loadedFrom;
        final a.s source;
        final Bitmap bitmap;

        /**
         * Both public constructors pass 0 here, so only this package-private constructor can
         * record an EXIF rotation.
         */
        Result(Bitmap bitmap, a.s source, u.d loadedFrom, int exifRotation) {
            // exactly one of bitmap and source must be set
            boolean exactlyOne = false;
            // The != between the two null tests is an exclusive or: it is true only when one of
            // bitmap and source is set.
            if ((bitmap != null) != (source != null)) {
                exactlyOne = true;
            }
            if (exactlyOne) {
                this.bitmap = bitmap;
                this.source = source;
                this.loadedFrom = Utils.a(loadedFrom, "loadedFrom == null");
                this.exifRotation = exifRotation;
                return;
            }
            throw new AssertionError();
        }

        public Result(Bitmap bitmap, u.d loadedFrom) {
            this(Utils.a(bitmap, "bitmap == null"), null, loadedFrom, 0);
        }

        public Result(a.s source, u.d loadedFrom) {
            this(null, Utils.a(source, "source == null"), loadedFrom, 0);
        }
    }

    int getRetryCount() {
        return 0;
    }

    boolean shouldRetry(NetworkInfo info) {
        return false;
    }

    boolean supportsReplay() {
        return false;
    }

    /**
     * A null options object counts as a full decode, not a bounds-only one.
     */
    static boolean isJustDecodeBounds(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    static void setSampleSize(int targetWidth, int targetHeight, BitmapFactory.Options options, Request request) {
        calculateInSampleSize(targetWidth, targetHeight, options.outWidth, options.outHeight, options, request);
    }

    /**
     * A target of 0 leaves that side unconstrained, so only the other ratio is used. Ratios are
     * floored, e.g. actual 4000x3000 with target 1000x1000 gives height 3 and width 4; request.l
     * picks the max (4), otherwise the min (3).
     */
    static void calculateInSampleSize(int targetWidth, int targetHeight, int actualWidth, int actualHeight, BitmapFactory.Options options, Request request) {
        int sampleSize;
        if (actualHeight <= targetHeight && actualWidth <= targetWidth) {
            sampleSize = 1;
        } else if (targetHeight == 0) {
            sampleSize = (int) Math.floor(((float) actualWidth) / ((float) targetWidth));
        } else if (targetWidth == 0) {
            sampleSize = (int) Math.floor(((float) actualHeight) / ((float) targetHeight));
        } else {
            int heightSample = (int) Math.floor(((float) actualHeight) / ((float) targetHeight));
            int widthSample = (int) Math.floor(((float) actualWidth) / ((float) targetWidth));
            sampleSize = request.l ? Math.max(heightSample, widthSample) : Math.min(heightSample, widthSample);
        }
        options.inSampleSize = sampleSize;
        // This is cleared so that the next decode with these options produces pixels, not just
        // bounds.
        options.inJustDecodeBounds = false;
    }

    /**
     * This returns null when no bounds-only decode, config or data.r is asked for, so callers must
     * accept null options. data.r sets both inInputShareable and inPurgeable.
     */
    static BitmapFactory.Options createBitmapOptions(Request data) {
        int hasConfig = 0;
        boolean justBounds = data.c();
        if (data.s != null) {
            hasConfig = 1;
        }
        BitmapFactory.Options options = null;
        if (justBounds || hasConfig != 0 || data.r) {
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = justBounds;
            options.inInputShareable = data.r;
            options.inPurgeable = data.r;
            if (hasConfig != 0) {
                options.inPreferredConfig = data.s;
            }
        }
        return options;
    }
}
