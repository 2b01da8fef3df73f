/*
 * Holds the mod's configuration and the sky state built from it, and turns world time, the
 * player's position and that configuration into angles in degrees. onInitializeClient registers
 * and reads the configuration, then loadRenderData builds the planet list, picks the observer and
 * the moon, and loads the stars. The getters recompute on every call from CONFIG, those picks, and
 * the world and player held by class_310.method_1551(). Declinations and latitude are counted
 * positive to the south.
 */
package mod.lwhrvw.astrocraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import mod.lwhrvw.astrocraft.config.AstrocraftConfig;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

public class Astrocraft implements ClientModInitializer
{
    /**
     * Set in onInitializeClient. Star keeps its own reference taken when it is first loaded, so
     * settings must be changed on this object, not by replacing it.
     */
    public static AstrocraftConfig CONFIG;

    /**
     * Degrees: the amplitude of the solar declination over a year.
     */
    private static final double AXIAL_TILT = 23.45;
    private static List<Planet> planets = new ArrayList<>();
    /**
     * observerPlanet is null when CONFIG.observerPlanet names no planet. After loadRenderData,
     * observer always holds a planet: the named one, else Earth, else a default
     * ConfigurablePlanet.
     */
    private static Planet observerPlanet = null;
    private static Planet observer = null;
    private static Planet moon = null;
    /**
     * Long.MIN_VALUE so that the first shouldReloadStars call reports a new slot.
     */
    private static long lastReloadSlot = Long.MIN_VALUE;

    @Override
    public void onInitializeClient()
    {
        AutoConfig.register(AstrocraftConfig.class, GsonConfigSerializer::new);
        CONFIG = AutoConfig.getConfigHolder(AstrocraftConfig.class).getConfig();
        loadRenderData();
    }

    /**
     * Replaces all state built from CONFIG, so it is run again after CONFIG changes, as the tests
     * do. The searches need the planets list filled first.
     */
    public static void loadRenderData()
    {
        planets = new ArrayList<>();
        for (AstrocraftConfig.ConfigurablePlanet planet : CONFIG.planets)
            planets.add(new Planet(planet));
        observerPlanet = search(CONFIG.observerPlanet);
        observer = observerPlanet != null ? observerPlanet : search("Earth");
        if (observer == null)
            observer = new Planet(new AstrocraftConfig.ConfigurablePlanet());
        moon = search("Moon");
        Star.loadStars();
    }

    /**
     * Asks each top-level planet's Planet.search in config order and returns the first match, or
     * null.
     */
    private static Planet search(String name)
    {
        for (Planet planet : planets)
        {
            Planet result = planet.search(name);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * True once per time slot. The slot is (current ms + updateOffset) / updateTime with integer
     * division, and a call that sees a new slot records it, so an immediate second call returns
     * false. Example: with updateTime 1000000, raising updateOffset by 1000000 moves to the next
     * slot and returns true again.
     */
    public static boolean shouldReloadStars()
    {
        long slot = (System.currentTimeMillis() + CONFIG.updateOffset) / CONFIG.updateTime;
        if (slot == lastReloadSlot)
            return false;
        lastReloadSlot = slot;
        return true;
    }

    public static List<Planet> getPlanets() { return planets; }
    public static Planet getObserverPlanet() { return observerPlanet; }
    public static Planet getObserver() { return observer; }

    /**
     * In ticks: the world's method_8532 value, or 0 with no world, plus seasonOffset days of 24000
     * ticks each; seasonOffset 0.25 adds 6000.
     */
    public static double getWorldTime()
    {
        class_638 world = class_310.method_1551().field_1687;
        return (world == null ? 0 : world.method_8532()) + CONFIG.seasonOffset * 24000.0;
    }
    /**
     * Degrees through a cycle lasting period years of yearLength days: 360 * days / (period *
     * yearLength). Example: yearLength 100, period 1 and 25 days of world time give 90.
     */
    public static double getTimeAngle(double period)
    {
        return 360.0 * getWorldTime() / 24000.0 / (period * CONFIG.yearLength);
    }
    /**
     * The same seed always gives the same angle in [0, 360).
     */
    public static double getRandomAngle(int seed)
    {
        return new Random(seed).nextDouble() * 360.0;
    }

    // Declinations here are counted positive to the south, like the latitude.
    public static double getSolarDeclination()
    {
        // Time angle 90 gives -23.45, that is 23.45 degrees to the north; time angles 0 and 180
        // give 0.
        return -AXIAL_TILT * MathFuncs.sin(getTimeAngle(1.0));
    }
    public static double getEclipticDeclination(double angle)
    {
        // The ecliptic point at solar offset -angle lies (-angle - 180) degrees east of the sun.
        return -AXIAL_TILT * MathFuncs.sin(getTimeAngle(1.0) - angle - 180.0);
    }
    /**
     * A month length within 1e-5 of zero becomes -1 day so the divisor is never 0, and the phase
     * then runs backwards: lunar time 6000 gives -90, folded to 270. With month length 30, lunar
     * time 360000 ticks (15 days) gives 180.
     */
    public static double getPhaseAngle()
    {
        double monthLength = CONFIG.monthLength;
        if (monthLength < 1e-5 && monthLength > -1e-5)
            monthLength = -1;
        class_638 world = class_310.method_1551().field_1687;
        long lunarTime = world == null ? 0 : world.method_30271();
        return MathFuncs.mod(360.0 * lunarTime / (monthLength * 24000.0), 360.0);
    }
    public static double getLunarDeclination()
    {
        // The moon stands at solar offset -phase. Its declination is the ecliptic declination
        // there, negated, plus moonInclination times sin(time angle - phase).
        return -getEclipticDeclination(getPhaseAngle()) + CONFIG.moonInclination * MathFuncs.sin(getTimeAngle(1.0) - getPhaseAngle());
    }
    public static double getLunarScale()
    {
        // 1 when no body named Moon exists; otherwise the semi-major axis over the current orbital
        // distance.
        if (moon == null)
            return 1.0;
        return moon.getSemiMajorAxis() / moon.getOrbitalDistance();
    }

    // 1 while the moon's disk clears the disk of radius 5 at (ra, de), down to 0 when centred on it.
    private static float getUneclipsed(double ra, double de)
    {
        // Light is full once the separation reaches 3 * lunar scale + 5 degrees. At scale 1, a
        // separation of 8 gives 1, 4 gives 0.5 and 0 gives 0.
        if (!CONFIG.enableEclipses)
            return 1.0f;
        double distance = Star.getSeparation(-getPhaseAngle(), getLunarDeclination(), ra, de);
        return (float) MathFuncs.clamp(distance / (3.0 * getLunarScale() + 5.0), 0.0, 1.0);
    }
    public static float getSolarUneclipsed()
    {
        // The sun stands at solar offset 180 with declination -getSolarDeclination.
        // getLunarUneclipsed tests the exactly opposite direction, (0, getSolarDeclination).
        return getUneclipsed(180.0, -getSolarDeclination());
    }
    public static float getLunarUneclipsed()
    {
        return getUneclipsed(0.0, getSolarDeclination());
    }

    public static float getSolarAltitude(class_638 world, float tickDelta)
    {
        float skyAngle = world.method_30274(tickDelta);
        // The result is a fraction of a day, like method_30274. With angled sky, sinAltitude is
        // clamped against rounding, turned into an angle by acos, divided by 360 and mirrored for
        // the second half of the day. At latitude 0 and declination 0 it returns the vanilla
        // angle: 0.75 gives cos 270 = 0, acos 90, 0.25, mirrored to 0.75.
        if (!CONFIG.angledSky)
            return skyAngle;
        double latitude = getLatitude();
        double declination = getSolarDeclination();
        double sinAltitude = MathFuncs.sin(latitude) * MathFuncs.sin(declination)
                + MathFuncs.cos(latitude) * MathFuncs.cos(declination) * MathFuncs.cos(360.0 * skyAngle);
        double angle = MathFuncs.acos(MathFuncs.clamp(sinAltitude, -1.0, 1.0)) / 360.0;
        return (float) (skyAngle > 0.5 ? 1.0 - angle : angle);
    }

    public static double getLatitude()
    {
        class_746 player = class_310.method_1551().field_1724;
        if (!CONFIG.globeMode || player == null)
            return CONFIG.latitude;
        // Globe mode maps the player's method_23321 value at 90 degrees per blocks90 blocks from
        // equatorZ, clamped to ±90; half of blocks90 past equatorZ gives 45.
        return MathFuncs.clamp(90.0 * (player.method_23321() - CONFIG.earthGlobe.equatorZ) / CONFIG.earthGlobe.blocks90, -90.0, 90.0);
    }
    public static double getMagnitudeLimit()
    {
        return CONFIG.magnitudeLimit;
    }
    public static double getSpyglassZoom()
    {
        class_746 player = class_310.method_1551().field_1724;
        // 10 while the player's method_31550 is true; 1 otherwise, or with no player.
        return player != null && player.method_31550() ? 10.0 : 1.0;
    }
}
