/*
 * Smoke test that logs in as admin and creates every activity the package manager lists for the
 * app. Each one is built from an explicit intent and run through setup, and the main looper is
 * then drained so that posted work runs too. Throwables are collected rather than thrown, so one
 * run reports every screen that fails. The two screens that always receive a receipt get an empty
 * DZaglav as an extra.
 */
package com.talvitro.ekrani;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.db.DZaglav;
import com.talvitro.TestApp;
import com.talvitro.unosi.ZavrsiRacun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Every Activity of the manifest can be created after login. */
@RunWith(RobolectricTestRunner.class)
public class EkraniTest {

	@Test
	@SuppressWarnings("unchecked")
	public void sviEkraniSeStvaraju() throws Exception {
		TestApp.prijava();
		ActivityInfo[] ekrani = RuntimeEnvironment.getApplication().getPackageManager()
			.getPackageInfo("com.talvitro", PackageManager.GET_ACTIVITIES).activities;
		List<String> greske = new ArrayList<>();
		for (ActivityInfo a : ekrani) {
			Intent i = new Intent().setClassName("com.talvitro", a.name);
			// ekrani kojima pozivatelj uvijek daje račun
			if (a.name.endsWith(".PregledStavaka"))
				i.putExtra("DZAGLAV", new DZaglav());
			if (a.name.endsWith(".ZavrsiRacun"))
				i.putExtra(ZavrsiRacun.PAR_RACUN, new DZaglav());
			try {
				Robolectric.buildActivity((Class<? extends Activity>) Class.forName(a.name), i).setup();
				shadowOf(Looper.getMainLooper()).idle();
			} catch (Throwable t) {
				t.printStackTrace();
				greske.add(a.name + ": " + t);
			}
		}
		// Makes sure the manifest query really returned the screens, so an empty list cannot pass
		// the check for no failures.
		assertTrue(ekrani.length >= 40);
		assertEquals(new ArrayList<String>(), greske);
	}
}
