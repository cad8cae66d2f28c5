/*
 * Builds the matrix activity and clicks its buttons in one fixed order, checking the size and some
 * pixels of the bitmap left in imageViewOriginal after each click. State carries over between
 * clicks, because repeated scale, skew and translate clicks change the result step by step, so the
 * order of the asserts matters.
 */
package com.ralneren.AlligatorLow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The matrix screen redraws its 80x120 original image by each button's rule. */
@RunWith(RobolectricTestRunner.class)
public class MatrixRotateScaleSkewTranslateActivityTest {

    private MatrixRotateScaleSkewTranslateActivity activity;

    /**
     * Returns the bitmap the click left in the image view; the cast assumes a BitmapDrawable.
     */
    private Bitmap click(int button) {
        activity.findViewById(button).performClick();
        ImageView image = activity.findViewById(R.id.imageViewOriginal);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Counts the pixels in row y whose alpha is not zero.
     */
    private static int opaqueInRow(Bitmap bitmap, int y) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            count += Color.alpha(bitmap.getPixel(x, y)) == 0 ? 0 : 1;
        }
        return count;
    }

    /** A sheared image lost nothing when its first and last rows are equally long. */
    private static void assertWhole(Bitmap bitmap) {
        assertEquals(opaqueInRow(bitmap, 0), opaqueInRow(bitmap, bitmap.getHeight() - 1));
    }

    @Test
    public void eachButtonRedrawsTheOriginalImageByItsRule() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatrixRotateScaleSkewTranslateActivity.class);
        activity = Robolectric.buildActivity(MatrixRotateScaleSkewTranslateActivity.class, intent).setup().get();

        // Rotation keeps 80x120, leaving a transparent corner and the orange colour at the centre.
        Bitmap rotated = click(R.id.buttonRotateImage);
        assertEquals("80x120", size(rotated));
        assertEquals(0, rotated.getPixel(0, 0));
        assertEquals(0xFFFB8C00, rotated.getPixel(40, 60));

        Bitmap scaled = click(R.id.buttonScaleImage);
        // 72x108 is 80x120 times 0.9, and the orange reaches both far corners.
        assertEquals("72x108", size(scaled));
        assertEquals(0xFFFB8C00, scaled.getPixel(0, 0));
        assertEquals(0xFFFB8C00, scaled.getPixel(71, 107));
        // These are clicks two to nine; the tenth click below is back at the original 80x120.
        for (int i = 2; i < 10; i++) {
            click(R.id.buttonScaleImage);
        }
        assertEquals("80x120", size(click(R.id.buttonScaleImage)));

        Bitmap skewed = click(R.id.buttonSkewImage);
        // The width grows by 60 with each click, from 80 to 140 to 200, while the height stays
        // 120.
        assertEquals("140x120", size(skewed));
        assertWhole(skewed);
        assertEquals("200x120", size(click(R.id.buttonSkewImage)));

        Bitmap translated = click(R.id.buttonTranslateImage);
        // Translation gives 108x84 and then 118x84, and the first and last rows keep equal opaque
        // lengths.
        assertEquals("108x84", size(translated));
        assertWhole(translated);
        assertEquals("118x84", size(click(R.id.buttonTranslateImage)));
    }
}
