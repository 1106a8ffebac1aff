package com.melvazo.lovehome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not a test (surefire's default run leaves it out): starts the stub
 * server, points web.root at it, gives the device a position, launches the launcher activity,
 * then plays the steps given in -Dsteps (a person's taps, separated by ';'):
 * "type ID TEXT", "click ID", "item ID N" (row N of a list), "choose N" (item N of a chooser),
 * "sms PHONE" (the code the server sent arrives by SMS), "back".
 * After each step it prints the texts on the screen; at the end it writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {
	private Toast shownToast;
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

	@Test
	public void start() throws Exception {
		givePosition(30.2741, 120.1551);
		screens.push(Robolectric.buildActivity(LoginActivity.class).setup());
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				play(step.trim().split(" ", 3));
				show(step.trim());
			}
		}
		View root = screens.peek().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void play(String[] step) {
		Activity screen = screens.peek().get();
		switch (step[0]) {
		case "type":
			((EditText) find(step[1])).setText(step[2]);
			break;
		case "click":
			find(step[1]).performClick();
			break;
		case "item":
			shadowOf((ListView) find(step[1])).performItemClick(Integer.parseInt(step[2]));
			break;
		case "choose":
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(step[1]));
			break;
		case "sms":
			receiveSms("【爱回家】您的验证码是" + server.sentCode(step[1]));
			break;
		case "back":
			screen.finish();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + String.join(" ", step));
		}
	}

	/** A view of the showing dialog, else of the current screen, by its id name. */
	private View find(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null ? view : screens.peek().get().findViewById(id);
	}

	/** Lets the app answer (network, timers) for a while, follows the screen it opened or closed, prints it. */
	private void show(String step) throws Exception {
		System.out.println("== " + step);
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Activity screen = screens.peek().get();
			Intent intent = shadowOf(screen).getNextStartedActivity();
			if (intent != null && intent.getComponent() == null) {
				System.out.println("-> asks Android for: " + intent.getAction() + " " + intent.getData());
			} else if (intent != null) {
				if (screen.isFinishing()) {
					screens.pop().pause().destroy();
				} else {
					screens.peek().pause();
				}
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				screens.push(Robolectric.buildActivity(type, intent).setup());
			} else if (screen.isFinishing() && screens.size() > 1) {
				screens.pop().pause().destroy();
				screens.peek().resume();
			}
		}
		Activity screen = screens.peek().get();
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != shownToast) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			shownToast = toast;
		}
		System.out.println("-> " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
	}
}
