/*
 * Draws a 60×60 solid red bitmap through ImageUtils.getRoundedCornerBitmap with Robolectric's
 * native graphics, and checks one pixel inside the picture and one at the corner. The plain
 * Application config keeps the app's own application class out of the run.
 */
package com.belretro.android.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Rounded corners drawn for real (native graphics), without the app: its native library loads in one sandbox only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ImageUtilsTest {

    @Test
    public void roundedCornersKeepThePicture() {
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Bitmap rounded = ImageUtils.getRoundedCornerBitmap(picture);
        // The centre (30, 30) stays red, while (0, 0) lies outside the rounded corner and must be
        // transparent.
        assertEquals(Color.RED, rounded.getPixel(30, 30));
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0));
    }
}
