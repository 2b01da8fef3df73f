/*
 * Keeps the sky's point sources: a magnitude-sorted list of catalogue and custom stars that
 * loadStars rebuilds, and a list of planets refilled for each pass. A pass calls initRenderer,
 * then addPlanet for each body, then processPlanets, which puts the planets first and the loaded
 * stars after them in getStars. Claims are discs on the sphere that isClaimFree checks against.
 * Positions are right ascension, or solar offset for planets, plus declination positive to the
 * south, and getVertex turns them into quad corners 100 units out.
 */
package mod.lwhrvw.astrocraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mod.lwhrvw.astrocraft.config.AstrocraftConfig;

import net.minecraft.class_243;

public class Star extends MathFuncs
{
    /**
     * Read once when the class initialises, so Astrocraft.CONFIG must be set before Star is first
     * used, and later changes must go to that same object.
     */
    private static final AstrocraftConfig CONFIG = Astrocraft.CONFIG;
    private static final String CATALOGUE = "/assets/astrocraft/stars.csv";

    /**
     * Parsed on first use and kept afterwards; each loadStars reuses it.
     */
    private static List<Star> catalogue = null;
    private static final List<Star> loadedStars = new ArrayList<>();
    private static final List<Star> planets = new ArrayList<>();
    /**
     * Each claim holds a unit direction x, y, z followed by its radius in degrees.
     */
    private static final List<double[]> claims = new ArrayList<>();
    /**
     * Rebuilt by processPlanets: planets first in addPlanet order, then loadedStars.
     */
    private static List<Star> stars = new ArrayList<>();

    private final double magnitude;
    private final double ra; // Right ascension for a star, solar offset for a planet
    private final double de;
    private final double red;
    private final double green;
    private final double blue;
    /**
     * Set only by setAppearance; it decides whether ra is read as a solar offset.
     */
    private boolean isPlanet = false;
    private double diameter = 0.0;
    private double distance = 0.0;
    private int textureIndex = 0;
    private boolean rings = false;
    private double phase = 0.0;

    public Star(double magn, double ra, double de, double r, double g, double b)
    {
        magnitude = magn;
        this.ra = ra;
        this.de = de;
        red = r;
        green = g;
        blue = b;
    }
    public void setAppearance(double diam, double dist, int ti, boolean r, double ph)
    {
        isPlanet = true;
        diameter = diam;
        distance = dist;
        textureIndex = ti;
        rings = r;
        phase = ph;
    }

    public static void loadStars()
    {
        loadedStars.clear();
        if (CONFIG.enableRealStars)
            loadedStars.addAll(getCatalogue());
        if (CONFIG.enableCustomStars)
        {
            for (AstrocraftConfig.Star star : CONFIG.customStars)
                loadedStars.add(new Star(star.magn, star.ra, star.de, star.color.getRed(), star.color.getGreen(), star.color.getBlue()));
        }
        // Ascending magnitude puts the brightest first, and List.sort is stable, so equal
        // magnitudes keep their order.
        loadedStars.sort(Comparator.comparingDouble(Star::getMagnitude));
    }
    private static List<Star> getCatalogue()
    {
        if (catalogue != null)
            return catalogue;
        catalogue = new ArrayList<>();
        // One star a line: magnitude, right ascension, declination, red, green, blue (0..255).
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Star.class.getResourceAsStream(CATALOGUE), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] f = line.split(",");
                // Colour channels are scaled from 0..255 to 0..1. A line with fewer than six
                // fields, or with a field that isn't a number, throws and ends the loading.
                catalogue.add(new Star(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Integer.parseInt(f[3]) / 255.0, Integer.parseInt(f[4]) / 255.0, Integer.parseInt(f[5]) / 255.0));
            }
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        return catalogue;
    }

    public static void initRenderer()
    {
        // planets and claims are cleared, but stars keeps its previous content until
        // processPlanets runs.
        planets.clear();
        claims.clear();
    }
    public static void addPlanet(Star star)
    {
        planets.add(star);
    }
    public static void processPlanets()
    {
        // Builds a new list each time, so a list that getStars returned earlier is left as it was.
        stars = new ArrayList<>(planets);
        stars.addAll(loadedStars);
    }
    public static List<Star> getStars() { return stars; }
    /**
     * The number of planets at the head of getStars; the entries after them are in magnitude
     * order.
     */
    public static int getUnorderedLength() { return planets.size(); }

    private static double[] getDirection(double ra, double de)
    {
        // A unit vector: ra 0, de 0 gives (1, 0, 0) and de 90 gives (0, 0, 1).
        return new double[] {cos(de) * cos(ra), cos(de) * sin(ra), sin(de)};
    }
    private static double getSeparation(double[] a, double[] b)
    {
        // The dot product is clamped because rounding can push it just past ±1, where acos gives
        // NaN. Working with vectors handles the wrap at 0/360: ra 359.5 and 0.5 at de 20 come out
        // about 0.94 degrees apart.
        return acos(clamp(a[0] * b[0] + a[1] * b[1] + a[2] * b[2], -1.0, 1.0));
    }
    static double getSeparation(double ra1, double de1, double ra2, double de2)
    {
        return getSeparation(getDirection(ra1, de1), getDirection(ra2, de2));
    }
    public static boolean isClaimFree(double ra, double de, double r)
    {
        double[] direction = getDirection(ra, de);
        for (double[] claim : claims)
        {
            // Discs overlap when their centres are closer than the sum of the radii; discs that
            // exactly touch count as free.
            if (getSeparation(direction, claim) < r + claim[3])
                return false;
        }
        return true;
    }
    public static void addClaim(double ra, double de, double r)
    {
        double[] direction = getDirection(ra, de);
        claims.add(new double[] {direction[0], direction[1], direction[2], r});
    }

    public double getMagnitude() { return magnitude; }
    public double getDeclination() { return de; }
    public double getRed() { return red; }
    public double getGreen() { return green; }
    public double getBlue() { return blue; }
    public double getTrueDiameter() { return diameter; }
    public int getTextureIndex() { return textureIndex; }
    public boolean hasRings() { return rings; }

    // In (-180, 180]; the sun stands at 180, and a star's offset grows with its right ascension.
    public double getSolarOffset()
    {
        // For a star the offset is ra - time angle + 180, so a star whose ra equals the time angle
        // stands at 180 with the sun. The fold maps 190 to -170 and -180 to 180.
        double offset = isPlanet ? ra : ra - Astrocraft.getTimeAngle(1.0) + 180.0;
        return 180.0 - mod(180.0 - offset, 360.0);
    }
    public double getRightAscension()
    {
        // The inverse for planets: ra = offset + time angle - 180, folded into [0, 360).
        return isPlanet ? mod(ra + Astrocraft.getTimeAngle(1.0) - 180.0, 360.0) : ra;
    }
    // False for a star that never rises at the observer's latitude (counted positive to the south).
    public boolean isInView()
    {
        // Example: latitude setting -80 becomes 80 here. A star at de -20 gives 20 < 10, false,
        // while de 20 gives -20 < 10, true. At latitude 0, signum is 0 and every star is in view.
        double latitude = -Astrocraft.getLatitude();
        return !CONFIG.angledSky || -de * Math.signum(latitude) < 90.0 - Math.abs(latitude);
    }

    public double getEffectiveBrightness()
    {
        // Computes 10^(-0.4 · modifier · magnitude): magnitude 0 gives 1, and with modifier 1 each
        // 2.5 magnitudes brighter multiplies it by 10.
        return pow(10, -0.4 * CONFIG.starBrightnessModifier * magnitude);
    }
    public double getEffectiveDiameter()
    {
        double brightness = getEffectiveBrightness();
        // Only brightness above 1 grows the glow, towards 1 + maxSizeMultiplier: brightness 10
        // with multiplier 2 gives 1 + 2 · 0.9 = 2.8. The true diameter is used when it is larger.
        double glow = brightness > 1.0 ? 1.0 + CONFIG.maxSizeMultiplier * (1.0 - 1.0 / brightness) : 1.0;
        return Math.max(diameter, glow);
    }
    // Phase 0 (full) to 180 (new) spread over the atlas' 8 columns.
    public int getPhaseIndex()
    {
        // Phase 90 gives 3.5, which Math.round takes to 4; phases outside 0..180 clamp to index 0
        // or 7.
        return (int) Math.round(clamp(phase, 0.0, 180.0) / 180.0 * 7.0);
    }

    public static class_243 getVertex(Star star, int i, double size)
    {
        // The centre is 100 · (-sin de, -cos ra cos de, sin ra cos de), with ra the solar offset;
        // a and d shift it by ±size along the two tangent directions.
        double ra = star.getSolarOffset();
        double de = star.getDeclination();
        // Corner i goes round the square spanned by the directions of growing offset and declination.
        double a = (i == 0 || i == 1 ? -size : size);
        double d = (i == 0 || i == 3 ? -size : size);
        double x = -100.0 * sin(de) - d * cos(de);
        double y = -100.0 * cos(ra) * cos(de) + a * sin(ra) + d * cos(ra) * sin(de);
        double z = 100.0 * sin(ra) * cos(de) + a * cos(ra) - d * sin(ra) * sin(de);
        return new class_243(x, y, z);
    }
}
