/*
 * Screen-display variant whose constructor turns printing off, so the base pipeline skips the
 * print step and the printed mark.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

public class ZaslonRacunTask extends TaskRacun<FragmentActivity> {

	public ZaslonRacunTask(FragmentActivity t) {
		super(t);
		setRadiPrint(false);
	}

	@Override
	protected TaskRacun<FragmentActivity> recreateTask() {
		return new ZaslonRacunTask(getActivity());
	}

	@Override
	protected void doPrint() throws Exception {}

}
