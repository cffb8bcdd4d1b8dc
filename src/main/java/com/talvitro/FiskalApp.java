/*
 * Application subclass that stores itself in a static field when constructed, so getContext can
 * supply the application context to code that has none. It also holds a TaskRacun through a weak
 * reference.
 */
package com.talvitro;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.norsator.racuntask.TaskRacun;

import java.lang.ref.WeakReference;

public class FiskalApp extends Application {
	@SuppressLint("StaticFieldLeak")
	private static FiskalApp instance;

	/**
	 * The weak reference lets the task be collected once nothing else holds it, so callers must
	 * null-check both the reference and its get().
	 */
	private WeakReference<TaskRacun> racunTask = null;


	/**
	 * Android constructs the Application before any activity; until then getContext returns null.
	 */
	public FiskalApp() { instance = this; }

	public static Context getContext() {
		return instance;
	}


	public WeakReference<TaskRacun> getRacunTask() { return racunTask; }

	public void setRacunTask(WeakReference<TaskRacun> racunTask) { this.racunTask = racunTask; }
}
