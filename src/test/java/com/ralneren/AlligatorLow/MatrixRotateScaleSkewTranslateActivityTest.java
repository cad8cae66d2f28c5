package com.ralneren.AlligatorLow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the matrix screen redraws its 120x80 original image by each button's rule. */
@RunWith(RobolectricTestRunner.class)
public class MatrixRotateScaleSkewTranslateActivityTest {

    private MatrixRotateScaleSkewTranslateActivity activity;

    private Bitmap click(int button) {
        activity.findViewById(button).performClick();
        ImageView image = activity.findViewById(R.id.imageViewOriginal);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void eachButtonRedrawsTheOriginalImageByItsRule() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatrixRotateScaleSkewTranslateActivity.class);
        activity = Robolectric.buildActivity(MatrixRotateScaleSkewTranslateActivity.class, intent).setup().get();

        Bitmap rotated = click(R.id.buttonRotateImage);
        assertEquals("120x80", size(rotated));
        assertEquals(0, rotated.getPixel(0, 0));
        assertEquals(0xFFFB8C00, rotated.getPixel(60, 40));

        assertEquals("108x72", size(click(R.id.buttonScaleImage)));
        for (int i = 2; i < 10; i++) {
            click(R.id.buttonScaleImage);
        }
        assertEquals("120x80", size(click(R.id.buttonScaleImage)));

        assertEquals("180x80", size(click(R.id.buttonSkewImage)));
        assertEquals("240x80", size(click(R.id.buttonSkewImage)));

        assertEquals("136x56", size(click(R.id.buttonTranslateImage)));
        assertEquals("146x56", size(click(R.id.buttonTranslateImage)));
    }
}
