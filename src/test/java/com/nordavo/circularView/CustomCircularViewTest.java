/*
 * Draws a CustomCircularView into bitmaps with Robolectric's native graphics and checks, pixel by
 * pixel, that the circle shows the picture given to it, keeps the colours set on it and turns the
 * picture when its drawable is rotated.
 */
package com.nordavo.circularView;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The glow pad's user circles draw the picture and the settings given to them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCircularViewTest {

    @Test
    public void circleDrawsItsOwnPictureColoursAndRotation() {
        // Left half red, right half blue.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The picture is filled blue, then columns 0 to 19 are painted red, leaving the left half
        // of the 40x40 picture red.
        new Canvas(picture).drawColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 40; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        CustomCircularView view = new CustomCircularView(RuntimeEnvironment.getApplication(), 0);
        view.setCircularImageBitmap(picture);
        // Pixel (10, 20) lies in the red half.
        assertEquals(Color.RED, draw(view).getPixel(10, 20));

        view.setHighlightColor(Color.GREEN);
        view.setFrameShadowColor(Color.YELLOW);
        assertEquals(Color.GREEN, view.getHighlightColor());
        assertEquals(Color.YELLOW, view.getFrameShadowColor());
        // Setting the colours leaves the shadow radius at 0.
        assertEquals(0f, view.getShadowRadius(), 0f);

        ((CircleFramedDrawable) view.getDrawable()).setRotateAnim(true, 180f);
        // A 180-degree turn sends (10, 20) to about (30, 20), in the blue half, so the same pixel
        // now reads blue.
        assertEquals(Color.BLUE, draw(view).getPixel(10, 20));
    }

    private static Bitmap draw(CustomCircularView view) {
        Bitmap out = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // doDraw is called directly on a new 40x40 bitmap, without the view being attached or laid
        // out.
        view.doDraw(new Canvas(out));
        return out;
    }
}
