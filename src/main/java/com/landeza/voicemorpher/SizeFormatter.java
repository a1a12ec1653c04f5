package com.landeza.voicemorpher;

import java.text.DecimalFormat;

/**
 * Converts a size in bytes into a human readable string (Ko, Mo, Go).
 */
public final class SizeFormatter {
	
	/**
	 * Bytes in a kilobyte, also the largest value shown for a unit
	 */
	private static final long KILOBYTE = 1024L;


	/**
	 * Divisor values, in byte, of each unit
	 */
	private static final long[] UNIT_DIVISORS = new long[] { KILOBYTE, KILOBYTE * KILOBYTE,
			KILOBYTE * KILOBYTE * KILOBYTE };

	/**
	 * Label of each unit used for formatting
	 */
	private static final String[] UNIT_LABELS = new String[] { "Ko", "Mo", "Go" };


	/**
	 * Formats a size in bytes with the smallest unit whose value does not exceed 1024.
	 * 
	 * @param size Size value in bytes to be formatted
	 * 
	 * @return The formatted <code>String</code>, or null if the size is too large
	 */
	public static String formatSize(final long size) throws Exception {
		String fmtSize = null;
		for (int i = 0; i < UNIT_DIVISORS.length; i++) {
			final long divisor = UNIT_DIVISORS[i];
			// Integer division drops the remainder: 5000 bytes gives 4 Ko, and under 1024 bytes
			// gives 0 Ko.
			final long result = size / divisor;
			// Inclusive bound, so 1,048,576 bytes shows as 1024 Ko, not 1 Mo.
			if (result <= KILOBYTE) {
				final String unit = UNIT_LABELS[i];
				DecimalFormat formatter = new DecimalFormat("#,##0.#");
				fmtSize = formatter.format(result) + " " + unit;
				break;
			}
		}
		// Null when even the gigabyte count exceeds 1024.
		return fmtSize;
	}

}
