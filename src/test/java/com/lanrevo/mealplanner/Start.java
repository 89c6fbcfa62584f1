package com.lanrevo.mealplanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): the stand-in server, then the app as Android starts it — NestleApplication.onCreate, the
 * launcher activity, its services, the splash's time — then the screen it reached, printed and drawn to
 * target/start-screen.png. Run by `mvn -Pstart test`; left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		System.out.println("==== Screen reached");
		System.out.print(host.describe());
		File png = host.screenshot(new File(System.getProperty("start.screenshot", "target/start-screen.png")));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
