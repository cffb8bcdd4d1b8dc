/*
 * An Android input filter that limits an edit field to an optionally signed decimal number, with a
 * bounded count of digits on each side, and turns a typed '.' into ','.
 */
package com.util;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {
	private Pattern mPattern;

	public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
		// Matches an optional minus, up to digitsBeforeZero digits held possessively, then an
		// optional '.' or ',' with up to digitsAfterZero digits. The other alternatives also
		// accept the empty string or a lone separator.
		mPattern = Pattern.compile("(-)?[0-9]{0," + digitsBeforeZero
				+ "}+(([\\.,][0-9]{0," + digitsAfterZero + "})?)||([\\.,])?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		String destBeforeDot = "";
		String destAfterDot = "";

		if (dstart > 0) {
			destBeforeDot = dest.subSequence(0, dstart).toString();
		}

		if (dend < dest.length()) {
			destAfterDot = dest.subSequence(dend, dest.length()).toString();
		}

		CharSequence sourceSequence = source.subSequence(start, end);

		// Builds the text as it would look after the edit. For example, with limits 5 and 2,
		// "12,3" plus "4" passes, while "12,34" plus "5" gives "12,345" and is rejected.
		String result = destBeforeDot + sourceSequence + destAfterDot;

		Matcher matcher = mPattern.matcher(result);

		if (matcher.matches()) {
			if (sourceSequence.toString().contains(".")) {
				SpannableStringBuilder changedFilter;
				// A SpannableStringBuilder source is edited in place; any other source is copied
				// first.
				if (source instanceof SpannableStringBuilder) {
					changedFilter = (SpannableStringBuilder) source;
				} else {
					changedFilter = new SpannableStringBuilder(source);
				}

				for (int i = 0; i < changedFilter.length(); i++) {
					if (changedFilter.charAt(i) == '.') {
						changedFilter.replace(i, i + 1, ",");
					}
				}

				return changedFilter;
			}
			return null; // input is valid, return null and no need to
							// change source
		}

		return ""; // illegal input return empty string to remove illegal
					// character from source
	}
}
