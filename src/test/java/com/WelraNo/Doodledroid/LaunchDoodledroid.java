/*
 * Starts the app through Host.start() and writes one screenshot; it asserts nothing beyond both
 * steps running without an exception.
 */
package com.WelraNo.Doodledroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric as a phone would and writes what the screen shows to
 * target/doodledroid.png. Run it with: mvn -q test -Dtest=LaunchDoodledroid
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class LaunchDoodledroid {

	/**
	 * At xhdpi the 360 x 640 dp screen is 720 x 1280 pixels, which is the screenshot's size.
	 */
	@Test
	public void start() throws Exception {
		Doodledroid activity = Host.start();
		Host.screenshot(activity, new File("target/doodledroid.png"));
	}
}
