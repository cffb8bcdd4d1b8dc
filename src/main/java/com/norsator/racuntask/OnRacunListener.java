/*
 * Callbacks receiving an error message for one failed bill-processing step.
 */
package com.norsator.racuntask;

public interface OnRacunListener {

	public void onPrijavaError(String message);

	public void onIspisError(String message);

	public void onIspisKopijeError(String message);

	public void onUpisError(String message);
}
