package com.belretro.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.belretro.android.service.RestAdapterProxy;

import java.io.InputStream;

/**
 * Helpers for building image URLs at set sizes and for compositing, rounding and decoding bitmaps.
 */
public class ImageUtils {

	public static final int ALBUM_ART_LARGE_WIDTH_HEIGHT = 800;
	public static final int ALBUM_ART_MEDIUM_WIDTH_HEIGHT = 300;
	public static final int ALBUM_ART_SMALL_WIDTH_HEIGHT = 200;
	public static final int ALBUM_ART_THUMBNAIL_WIDTH_HEIGHT = 60;
	
	/**
	 * An id with the "mn" prefix has the prefix dropped before it goes into the path. The
	 * requested size is snapped to a fixed bucket, and whichever dimension is smaller picks it.
	 * For example, 300x500 gives "200" and 500x500 gives "800".
	 */
	private static String getAlbumPlaylistImageURL(String urlPrefix, String id, int width, int height) {
		StringBuffer buf = new StringBuffer();
		buf.append(urlPrefix + (id.startsWith("mn")?
		                                id.substring(2):id)).append("/image.jpeg?size=");
		if (width <= 75 || height <= 75) {
		    buf.append("75");
		} else if (width <= 150 || height <= 150) {
		    buf.append("150");
		} else if (width <= 200 || height <= 200) {
		    buf.append("200");
		} else if (width <= 320 || height <= 320) {
		    buf.append("200");
		} else if (width <= 400 || height <= 400) {
            buf.append("400");
		} else {
		    buf.append("800");
		}
		return buf.toString();
	}
	
	public static String getAlbumImageURL(String albumId, int width, int height) {
	    String host = RestAdapterProxy.getRestAdapter().getApiHost();
		return getAlbumPlaylistImageURL("http://" + host + "/v2/albums/", albumId, width, height);
	}
	
	public static String getPlaylistImageURL(String playlistId, int width, int height) {
        String host = RestAdapterProxy.getRestAdapter().getApiHost();
		return getAlbumPlaylistImageURL("http://" + host + "/v2/playlists/", playlistId, width, height);
	}

	/**
	 * These thresholds test width and height against different bounds. For example, 200x100 gives
	 * "190", and anything larger than 375x250 falls through to "200".
	 */
	public static String getArtistImageURL(String artistId, int width, int height) {
		StringBuffer buf = new StringBuffer();
		String s = (artistId.startsWith("mn"))?
		                                artistId.substring(2):artistId;
        String host = RestAdapterProxy.getRestAdapter().getApiHost();
		buf.append("http://" + host + "/v2/artists/" + s + "/image.jpeg?size=");
		if (width <= 180 || height <= 80) {
		    buf.append("180");
		} else if (width <= 190 || height <= 230) {
		    buf.append("190");
        } else if (width <= 375 || height <= 250) {
            buf.append("375");
        } else {
            buf.append("200");
        }
		return buf.toString();
	}
	
	/**
	 * Overlay two bitmaps over each other
	 * @param bmp1 original image
	 * @param bmp2 image to put on top of it
	 * @return the resulting bitmap
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = null;
	    try {
	        bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	        Canvas canvas = new Canvas(bmOverlay);
	        canvas.drawBitmap(bmp1, new Matrix(), null);
	        canvas.drawBitmap(bmp2, new Matrix(), null);
	    } catch (Throwable t) {
	        ExceptionUtils.caughtThrowable(t, "ImageUtils.overlay");
	        bmOverlay = bmp1;
	    }
	    return bmOverlay;
	}

    /**
     * Draws the rounded rect first, then the bitmap with SRC_IN, so only pixels inside the 12px
     * corners are kept. Reordering these draws loses the mask.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
           Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                                            Bitmap.Config.ARGB_8888);
           Canvas canvas = new Canvas(output);
           final float roundPx = 12;
           Paint paint = new Paint();
           Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
           RectF rectF = new RectF(rect);

           paint.setAntiAlias(true);
           paint.setColor(0xff424242);
           // Clears the new bitmap to fully transparent so the corners outside the rect stay
           // empty.
           canvas.drawARGB(0, 0, 0, 0);
           canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

           paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
           canvas.drawBitmap(bitmap, rect, rect, paint);
           return output;
    }

    /**
     * The width and height are in dp and are converted to pixels with rounding. For example, 48dp
     * at density 1.5 gives 72px.
     */
    public static Bitmap convertDrawableToBitmap(Context context, Drawable drawable, int width, int height)
    {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap((int) (width * density + 0.5f), (int) (height * density + 0.5f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, (int) (width * density + 0.5f), (int) (height * density + 0.5f));
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * This reads from the stream to get the bounds, so the caller has to decode from a fresh or
     * reset stream afterwards.
     */
    public static BitmapFactory.Options getBitmapScalingOptions(InputStream inputStream, int finalWidth, int finalHeight) {
        
        // Use the BitmapFactory to decode the data we have so far from the InputStream.
        // This BitmapFactory call, still has not allocated any memory for a bitmap since
        // the optBounds.inJustDecodeBounds is set to true.
        // What it does give us is a calculated height and width for the bitmap based upon
        // the sampleSize value we are giving it.  If you do not specify a sampleSize - it
        // defaults to 1.  So without specifying the sampleSize - we get the same bitmap.
        BitmapFactory.Options optBounds = new BitmapFactory.Options();
        optBounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, optBounds);

        // BitmapFactory knows the final height and width based upon the given sampleSize
        int scaledHeight = optBounds.outHeight;
        int scaledWidth = optBounds.outWidth;

        // set the inSampleSize for scaling the image for memory
        int scaleRatio = 1;
        // The sample ratio comes from the smaller side only. For example, 1000x600 into 300x300
        // gives ceil(600/300) = 2.
        if (scaledHeight > finalHeight || scaledWidth > finalWidth) {
            if (scaledHeight < scaledWidth) {
                scaleRatio = (int) Math.ceil((float)scaledHeight/(float)finalHeight);
            } else {
                scaleRatio = (int) Math.ceil((float)scaledWidth/(float)finalWidth);
            }
        }

        optBounds.inSampleSize = scaleRatio;
        // Turned back off so the returned options perform a real decode.
        optBounds.inJustDecodeBounds = false;
        optBounds.inPurgeable = true;
        return optBounds;
    }    
}
