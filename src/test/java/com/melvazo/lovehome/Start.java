package com.melvazo.lovehome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test (surefire's default run leaves it out): starts the stub
 * server, points web.root at it, gives the device a position, launches the launcher activity,
 * writes target/start.png and prints the texts on the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		givePosition(30.2741, 120.1551);
		Activity activity = launch(LoginActivity.class);
		Thread.sleep(500);
		waitUntil(() -> true);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (target/start.png)\n" + texts(root));
	}
}
