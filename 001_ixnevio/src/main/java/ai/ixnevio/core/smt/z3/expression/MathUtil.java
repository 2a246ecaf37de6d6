/*
 * Holds degree/radian conversion factors and a helper that rounds a double to a given number of
 * decimal places.
 */
package ai.ixnevio.core.smt.z3.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MathUtil {

    public static final double DEGREES_TO_RADIANS = Math.PI / 180;
    public static final double RADIANS_TO_DEGREES = 180 / Math.PI;

    public static final int DEFAULT_PLACES = 12;

    public static double roundToPlaces(double value, int places) {
        // NaN and infinities have no BigDecimal form, so they are returned unchanged.
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return value;
        }
        // Going through Double.toString rounds the printed decimal digits rather than the binary
        // expansion. HALF_DOWN sends ties down, so 0.125 at 2 places gives 0.12.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_DOWN);
        return bd.doubleValue();
    }
}
