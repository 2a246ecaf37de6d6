package ai.ixnevio.core.smt.z3.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class NumericUtil {

	public static final double DEGREES_TO_RADIANS = Math.PI/180.0;
	public static final double RADIANS_TO_DEGREES = 180.0/Math.PI;

	/*
	 * Number of decimal places used for rounding.
	 */
	public static final int DECIMAL_PLACES = 12;

	public static double roundToScale(double d, int scale) {
		// Double.toString gives "Infinity" or "NaN", which BigDecimal cannot parse, so infinities
		// and NaN are returned unchanged.
		if(Double.isInfinite(d) || Double.isNaN(d)) {
			return d;
		}
		// Parsing the decimal string keeps short values such as 0.1 exact. HALF_DOWN sends ties
		// toward zero, so roundToScale(2.5, 0) gives 2.0.
		return new BigDecimal(Double.toString(d)).setScale(scale, RoundingMode.HALF_DOWN).doubleValue();
	}

	private NumericUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
