package com.norsator.task;

import android.content.Context;

/**
 * Interface za asynctaskove koji mogu preživjeti promjenu orijentacije
 * 
 * Kod promjene ekrana prvo se zove detach(), a nakon ponovnog
 * kreiranja aktivnosti attach(aktivnost).
 */
public interface Orientable {
	/**
	 * Called with the recreated activity, after detach() was called on the old one.
	 */
	public void attach(Context ctx);
	public void detach();
}
