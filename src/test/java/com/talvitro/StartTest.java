/*
 * Robolectric tests of app startup, drawn with native graphics. Before each test the static
 * FiskalParams.alive flag is cleared so no earlier login carries over. The launcher
 * MainMenuActivity must finish itself and start Login when no one is logged in, and stay open
 * after TestApp.prijava. Each test renders the screen it ends on into a PNG under SCREENS through
 * slika.
 */
package com.talvitro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalrenix.FiskalParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start: the launcher without a session opens Login; screenshots of Login and the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/** target/screens (beside the build's certs dir) */
	static final File SCREENS = new File(TestApp.CERTS.getParentFile(), "screens");

	@Before
	public void bezSesije() {
		// A static flag outlives a single test, so clearing it here gives every test the
		// no-session start that the launcher check depends on.
		FiskalParams.alive = false;
	}

	/**
	 * Writes a PNG of the activity's whole decor view to SCREENS under the given name;
	 * FileOutputStream replaces any file of that name.
	 */
	static void slika(Activity a, String ime) throws Exception {
		View v = a.getWindow().getDecorView();
		// A window that has not been laid out has width 0, and createBitmap rejects a zero size,
		// so the view is first measured and laid out at a fixed 480x800.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 480, 800);
		}
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		SCREENS.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, ime))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void pokretanjeBezPrijaveOtvaraLogin() throws Exception {
		// The launch intent comes from the package manager, so this also checks that the manifest
		// makes MainMenuActivity the launcher.
		Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talvitro");
		assertEquals(MainMenuActivity.class.getName(), start.getComponent().getClassName());
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, start).setup().get();
		// Without a session the menu finishes during setup and starts Login, which is read back
		// from the shadow's queue of started activities.
		assertTrue(menu.isFinishing());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		// The login button proves that Login inflated its layout before the screenshot is taken.
		assertNotNull(login.findViewById(R.id.btnLogin));
		slika(login, "login.png");
	}

	@Test
	public void izbornikNakonPrijave() throws Exception {
		TestApp.prijava();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// After login the same launcher activity is not finishing, so it stays as the main menu.
		assertFalse(menu.isFinishing());
		slika(menu, "main_menu.png");
	}
}
