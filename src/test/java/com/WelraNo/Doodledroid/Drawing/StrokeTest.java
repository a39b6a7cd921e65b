package com.WelraNo.Doodledroid.Drawing;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StrokeTest {

	@Test
	public void aStrokeDrawsOnTheCanvas() {
		Doodledroid activity = Host.start();
		DrawingSurface surface = Host.surfaceOf(activity);
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		for (int i = 1; i <= 10; i++)
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 50 + i * 20, 100, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 250, 100, 0));
		Host.settle(surface);
		Bitmap drawing = surface.getBitmapCopy();
		System.out.println("size " + drawing.getWidth() + "x" + drawing.getHeight() + " at 150,100: " + Integer.toHexString(drawing.getPixel(150, 100)) + " at 150,300: " + Integer.toHexString(drawing.getPixel(150, 300)));
		assertNotEquals(drawing.getPixel(150, 300), drawing.getPixel(150, 100));
	}
}
