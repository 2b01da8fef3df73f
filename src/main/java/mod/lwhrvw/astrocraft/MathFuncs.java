/*
 * Trigonometry in degrees and small numeric helpers; Star extends this class and calls them
 * unqualified.
 */
package mod.lwhrvw.astrocraft;

public class MathFuncs
{
    // Trigonometry takes and gives degrees.
    public static double sin(double angle) { return Math.sin(Math.toRadians(angle)); }
    public static double cos(double angle) { return Math.cos(Math.toRadians(angle)); }
    /**
     * asin and acos give NaN outside [-1, 1], so callers clamp their arguments first.
     */
    public static double asin(double value) { return Math.toDegrees(Math.asin(value)); }
    public static double acos(double value) { return Math.toDegrees(Math.acos(value)); }
    public static double atan(double value) { return Math.toDegrees(Math.atan(value)); }
    public static double atan2(double y, double x) { return Math.toDegrees(Math.atan2(y, x)); }

    public static double sqrt(double value) { return Math.sqrt(value); }
    public static double log10(double value) { return Math.log10(value); }
    public static double pow(double base, double exponent) { return Math.pow(base, exponent); }

    // In [0, m), for negative values too.
    public static double mod(double value, double m)
    {
        // Java's % keeps the sign of value, so a negative remainder is shifted up: mod(-90, 360)
        // gives -90 + 360 = 270, and mod(360, 360) gives 0.
        double result = value % m;
        return result < 0 ? result + m : result;
    }
    /**
     * If min exceeds max the result is min.
     */
    public static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
