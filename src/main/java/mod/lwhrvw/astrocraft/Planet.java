/*
 * Models one body in a tree of orbiting bodies and turns its orbit into a sky position, brightness
 * and size for drawing. Each Planet holds fixed orbital elements. The config constructor builds
 * moons recursively and links each moon to its primary. Each position query is computed fresh from
 * the current time angle: mean anomaly, then Kepler's equation, then true anomaly, then an
 * in-plane angle, radius and height, which are chained through every primary to give sun-centred
 * coordinates. addStar walks the tree, measures each body from the observer, and passes the ones
 * that pass its checks to Star with magnitude, colour, size and phase.
 */
package mod.lwhrvw.astrocraft;

import java.util.ArrayList;
import java.util.List;

import mod.lwhrvw.astrocraft.config.AstrocraftConfig;

public class Planet extends MathFuncs
{
    private static final AstrocraftConfig CONFIG = Astrocraft.CONFIG;
    /**
     * lookupTextureIndex maps these to indices; NONE and COMET share index 0, so comets are told
     * apart only by isComet.
     */
    public enum Texture {NONE, MOON, TERRESTIAL, BANDED, SMOOTH, COMET, SUN, STAR}

    private String name = "";
    private double absMagnitude;
    private double diameter; // Kilometres
    private double semiMajorAxis; // AU
    protected double orbitalPeriod;
    private double inclination; // Degrees
    private double eccentricity;
    /**
     * Besides choosing the drawing, indices 1 and 2 select the phase law and the lower albedo used
     * for the diameter estimate.
     */
    private int textureIndex;
    private boolean rings;
    private AstrocraftConfig.Color color;
    private ArrayList<Planet> satellites = new ArrayList<>();
    /**
     * Stays null for a root body, whose orbit is taken about the origin by the solar-position
     * methods.
     */
    private Planet primary = null;
    /**
     * Offsets the random start angles; bodies built with the value constructor keep 0.
     */
    private int seed = 0;
    private boolean isComet = false;
    private boolean isStar = false;

    public Planet(String pname, double magn, double diam, int ti, boolean r, AstrocraftConfig.Color clr, double sma, double period, double inc, double ecc)
    {
        name = pname;
        absMagnitude = magn;
        diameter = diam;
        textureIndex = ti;
        rings = r;
        semiMajorAxis = sma;
        orbitalPeriod = period;
        inclination = inc;
        eccentricity = ecc;
        color = clr;

        // A diameter below 0.000001 (including 0 or negative) means none was given, so it is
        // estimated from the absolute magnitude. The config constructor estimates again once it
        // has set textureIndex and isStar.
        if (diameter < 0.000001)
            diameter = getDiameterEstimate();
    }
    /**
     * Links both directions so the solar methods can climb from a moon to its primary; adding the
     * same body twice lists it twice.
     */
    public void addSatellite(Planet planet)
    {
        satellites.add(planet);
        planet.setPrimary(this);
    }
    public void setPrimary(Planet planet)
    {
        primary = planet;
    }
    public Planet getPrimary() { return primary; }
    public static int lookupTextureIndex(Texture texture)
    {
        switch (texture)
        {
            case NONE:
            case COMET:
                return 0;
            case MOON:
                return 1;
            case TERRESTIAL:
                return 2;
            case BANDED:
                return 3;
            case SMOOTH:
                return 4;
            case SUN:
                return 5;
            case STAR:
                return 6;
            default:
                return 0;
        }
    }
    /**
     * Texture index 0 is passed to this(...), so the real index and the comet and star flags are
     * set afterwards. Moons are built only after these are fixed, and each moon reads its own seed
     * from its own entry.
     */
    public Planet(AstrocraftConfig.ConfigurablePlanet planet)
    {
        this(
                planet.name,
                planet.appearance.magnitude,
                planet.appearance.diameter,
                0, planet.appearance.rings,
                planet.appearance.color,
                planet.orbit.semiMajorAxis,
                planet.orbit.period, planet.orbit.inclination,
                planet.orbit.eccentricity
        );
        textureIndex = lookupTextureIndex(planet.appearance.texture);
        if (planet.appearance.texture == Texture.COMET)
            isComet = true;
        if (planet.appearance.texture == Texture.SUN || planet.appearance.texture == Texture.STAR)
            isStar = true;
        if (planet.appearance.diameter < 0.000001)
            diameter = getDiameterEstimate();
        for (AstrocraftConfig.ConfigurablePlanet satellite : planet.moons)
            addSatellite(new Planet(satellite));
        seed = planet.seed;
    }
    /**
     * Depth-first, pre-order search with an exact, case-sensitive match; the first hit wins, and
     * null means no body in this subtree has that name.
     */
    public Planet search(String pname)
    {
        if (name.equals(pname))
            return this;
        for (Planet satellite : satellites)
        {
            Planet result = satellite.search(pname);
            if (result != null)
                return result;
        }
        return null;
    }
    public String getName() { return name; }
    public double getSemiMajorAxis() { return semiMajorAxis; }
    public double getOrbitalPeriod() { return orbitalPeriod; }
    public AstrocraftConfig.Color getColor()
    {
        return color;
    }
    public List<Planet> getSatellites()
    {
        return satellites;
    }


    /**
     * "Earth" and "Moon" always start at 0; every other body gets a start angle derived from its
     * seed.
     */
    public double getStartAngle()
    {
        if (name.equals("Earth") || name.equals("Moon"))
            return 0.0;
        return Astrocraft.getRandomAngle(seed);
    }
    /**
     * Adding the multiplier's hash to the seed gives each orbital rate (anomaly, periapsis,
     * inclination) its own start angle from one seed.
     */
    public double getStartAngle(double mult)
    {
        if (name.equals("Earth") || name.equals("Moon"))
            return 0.0;
        return Astrocraft.getRandomAngle(Double.hashCode(mult) + seed);
    }
    /**
     * The time angle for this period, scaled by mult and shifted by the matching start angle,
     * reduced modulo 360.
     */
    private double getAngle(double mult)
    {
        return mod(Astrocraft.getTimeAngle(orbitalPeriod) * mult + getStartAngle(mult), 360.0);
    }
    private double getMeanAnomaly()  // DEG
    {
        if (name.equals("Earth")) return this.getAngle(1.0);
        // The non-Earth rate exceeds 1.0 by the same amount used as the periapsis rate in
        // getLongPeriapsis, so both angles advance together.
        return this.getAngle(1.0717136654885069);
    }
    private double getLongPeriapsis() // DEG
    {
        if (name.equals("Earth")) return 0.0;
        return getAngle(0.07171366548850679);
    }
    private double getEccentricity() // DMNL
    {
        // Zero or negative eccentricities are raised to 0.000001; e.g. 0 and -0.2 both become
        // 0.000001.
        return eccentricity > 0.000001 ? eccentricity : 0.000001;
    }
    // Solves Kepler's equation iteratively (Newton's method)
    private double getEccentricAnomaly(double meanAnomaly)
    {
        double eccAnomaly = meanAnomaly;
        for (int i = 0; i < 16; i++)
        {
            // Newton step for Kepler's equation E - e*sin(E) = M in degrees, starting from E = M;
            // sixteen fixed passes are run with no convergence test, so the cost is constant per call.
            eccAnomaly -= (eccAnomaly - Math.toDegrees(getEccentricity() * sin(eccAnomaly)) - meanAnomaly) / (1 - getEccentricity() * cos(eccAnomaly));
        }
        return eccAnomaly;
    }
    private double getEccentricAnomaly()
    {
        return getEccentricAnomaly(getMeanAnomaly());
    }
    private double getTrueAnomaly(double eccAnomaly)
    {
        // For e = 0.6, sqrt(1 - 0.36) = 0.8, so b = 0.6 / 1.8 = 0.333.
        double b = getEccentricity() / (1 + sqrt(1 - getEccentricity()*getEccentricity()));
        return eccAnomaly + 2 * (360 + atan2(b * sin(eccAnomaly), 1 - b * cos(eccAnomaly))) % 360;
    }
    private double getTrueAnomaly()
    {
        return getTrueAnomaly(getEccentricAnomaly());
    }
    public double getOrbitalAngle() // DEG
    {
        // The true anomaly is subtracted, so the orbital angle runs backwards from the periapsis
        // longitude as the body moves.
        return mod(getLongPeriapsis() - getTrueAnomaly(), 360.0);
    }
    public double getOrbitalDistance() // AU
    {
        // Distance is a(1 - e cos E); for a = 1 and e = 0.1 at E = 0 this gives 0.9 AU.
        return getSemiMajorAxis() * (1 - getEccentricity() * cos(getEccentricAnomaly()));
    }
    public double getOrbitalRadius() // AU
    {
        // The distance is split by the effective inclination into this in-plane radius and the
        // height from getOrbitalHeight.
        return getOrbitalDistance() * cos(getEffectiveInclination());
    }
    public double getEffectiveInclination()
    {
        // The tilt swings between -inclination and +inclination at its own rate instead of being a
        // fixed plane.
        return -inclination * sin(getAngle(1.0852019153813806));
    }
    public double getOrbitalHeight()
    {
        return  getOrbitalDistance() * sin(getEffectiveInclination());
    }

    double getAngleDifference(double angle, double primaryAngle)
    {
        // Equal angles give 180 and angles 180 apart give 360. So in the law of cosines below,
        // equal angles put the two radii end to end (r + R), and opposite angles give |r - R|.
        // This is why callers pass the observer angle plus 180.
        return 360 - mod(angle - primaryAngle + 180, 360);
    }

    public double getAngleBetween(double angle, double radius, double primaryAngle, double primaryRadius) // DEG/AU
    {
        double angleDif = getAngleDifference(angle, primaryAngle);
        // The law of sines gives the relative angle, but asin only returns one of the two possible
        // angles.
        double relAngle = asin(sin(angleDif) * radius / getDistanceBetween(angle, radius, primaryAngle, primaryRadius));
        // When this body lies farther out than the reference, the other solution is chosen inside
        // a window; e.g. R = 1 and r = 2 give a threshold of acos(0.5) = 60, so differences below
        // 60 or above 300 return 180 - relAngle.
        if (radius > primaryRadius)
        {
            double threshold = acos(primaryRadius / radius);
            if (angleDif < threshold || angleDif > 360.0 - threshold)
            {
                return primaryAngle + 180.0 - relAngle;
            }
        }
        return primaryAngle + relAngle;
    }
    public double getDistanceBetween(double angle, double radius, double primaryAngle, double primaryRadius) // AU
    {
        double angleDif = getAngleDifference(angle, primaryAngle);
        // The law of cosines, using the 180-shifted difference described above.
        return sqrt(radius * radius + primaryRadius * primaryRadius - 2 * radius * primaryRadius * cos(angleDif));
    }
    public double getSolarAngle(double primaryAngle, double primaryRadius)
    {
        return getAngleBetween(getOrbitalAngle(), getOrbitalRadius(), primaryAngle, primaryRadius);
    }
    public double getSolarRadius(double primaryAngle, double primaryRadius)
    {
        return getDistanceBetween(getOrbitalAngle(), getOrbitalRadius(), primaryAngle, primaryRadius);
    }
    public double getSolarAngle()
    {
        // A root body returns its own orbit. A moon combines its orbit with the primary's solar
        // position, so each call recomputes the whole chain up to the root.
        if (primary == null)
            return getOrbitalAngle();
        return getSolarAngle(primary.getSolarAngle(), primary.getSolarRadius());
    }
    public double getSolarRadius()
    {
        if (primary == null)
            return getOrbitalRadius();
        return getSolarRadius(primary.getSolarAngle(), primary.getSolarRadius());
    }
    public double getSolarHeight() // AU
    {
        if (primary == null)
            return getOrbitalHeight();
        // Heights add along the chain, since each orbit tilts relative to its primary's position.
        return getOrbitalHeight() + primary.getSolarHeight();
    }
    public double getSolarDistance()
    {
        double radius = getSolarRadius();
        double height = getSolarHeight();
        return sqrt(radius*radius + height*height);
    }
    public double getRightAscension(double obsSolarAngle, double obsSolarRadius)
    {
        // The observer's angle is shifted by 180 for getAngleBetween, subtracted back out, and
        // then mirrored with 360 minus.
        return 360.0 - mod( getAngleBetween(getSolarAngle(), getSolarRadius(), obsSolarAngle + 180.0, obsSolarRadius) - obsSolarAngle - 180.0, 360.0);
    }
    public double getDistance(double obsSolarAngle, double obsSolarRadius)
    {
        return getDistanceBetween(getSolarAngle(), getSolarRadius(), obsSolarAngle + 180.0, obsSolarRadius);
    }
    public double getDistance(double obsSolarAngle, double obsSolarRadius, double obsSolarHeight)
    {
        // The in-plane separation is combined with the height difference to give a straight-line
        // distance.
        double radius = getDistance(obsSolarAngle, obsSolarRadius);
        double relHeight = getSolarHeight() - obsSolarHeight;
        return sqrt(radius * radius + relHeight * relHeight);
    }
    public double getInclination(double obsSolarHeight, double obsDistance)
    {
        double relHeight = getSolarHeight() - obsSolarHeight;
        // addStar passes the in-plane separation here, so the result is the elevation above or
        // below the observer's height.
        return atan2(relHeight, obsDistance);
    }
    public double getPhase(double obsSolarAngle, double obsSolarRadius)
    {
        double solarRadius = getSolarRadius();
        double distance = getDistance(obsSolarAngle, obsSolarRadius);
        // The law of cosines gives the angle at this body between the origin and the observer,
        // using in-plane radii only; e.g. distance 1, solar radius 1 and observer radius 0 give
        // acos(1) = 0.
        return acos((distance*distance + solarRadius*solarRadius - obsSolarRadius*obsSolarRadius) / (2 * distance * solarRadius));
    }
    public double getVenusPhaseIntegral(double phase)
    {
        // Two polynomials meet at a phase of 163.7; the lower one gives 0 at phase 0.
        if (phase > 163.7)
            return 240.44228 - 2.81914 * phase + 8.39034 * (phase * phase / 1000.0);
        return -1.044 * phase / 1000.0 + 3.687 * phase * phase / 10000.0 - 2.814 * phase * phase * phase / 1000000.0 + 8.938 * phase * phase * phase * phase / 1000000000.0;
    }
    public double getDiffusePhaseIntegral(double phase)
    {
        // At phase 0 this gives -2.5 log10(2/3), about 0.44.
        return -2.5 * log10(2.0 / 3.0 * ((1 - phase / 180.0) * cos(phase) + sin(phase) / Math.PI));
    }
    public double getMercuryPhaseIntegral(double phase)
    {
        // A sixth-degree polynomial in phase with no constant term, so it is 0 at phase 0.
        return 0.063_280 * phase - 0.001_633_6 * phase * phase + 0.000_033_644 * phase * phase * phase - 0.000_000_342_65 * phase * phase * phase * phase + 0.000_000_001_689_3 * phase * phase * phase * phase * phase - 0.000_000_000_003_033_4 * phase * phase * phase * phase * phase * phase;
    }
    public double getPhaseIntegral(double phase)
    {
        // Indices 1 and 2 both use the Mercury polynomial; every other index, including stars and
        // comets if reached, uses the Venus one.
        if (textureIndex == 1)
            return getMercuryPhaseIntegral(phase);
        if (textureIndex == 2)
            return getMercuryPhaseIntegral(phase);
        return getVenusPhaseIntegral(phase);
    }
    public double getCometMagnitude(double obsSolarAngle, double obsSolarRadius, double obsSolarHeight)
    {
        // At 1 AU from both the origin and the observer, the result is the absolute magnitude
        // minus 10.
        return absMagnitude - 10 + 10 * log10(getSolarDistance()) + 5 * log10(getDistance(obsSolarAngle, obsSolarRadius, obsSolarHeight));
    }
    public double getApparentMagnitude(double obsSolarAngle, double obsSolarRadius, double obsSolarHeight)
    {
        if (isStar)
            return absMagnitude - 5 + 5 * log10(getDistance(obsSolarAngle, obsSolarRadius, obsSolarHeight) / 206300.0);
        // A comet follows its own magnitude law instead.
        if (isComet)
            return getCometMagnitude(obsSolarAngle, obsSolarRadius, obsSolarHeight);

        double apparentMagn = absMagnitude;
        // A planet at 1 AU from both the origin and the observer at phase 0 keeps its absolute
        // magnitude here.
        apparentMagn += 5 * log10(getSolarDistance() * getDistance(obsSolarAngle, obsSolarRadius, obsSolarHeight));
        double phaseAngle = getPhase(obsSolarAngle, obsSolarRadius);
        apparentMagn += getPhaseIntegral(phaseAngle);
        return apparentMagn;
    }
    public double getDiameterEstimate()
    {
        double albedo = 0.4;
        if (textureIndex == 1 || textureIndex == 2)
            albedo = 0.2;
        if (isStar)
            albedo = 0.05;
        // The standard absolute-magnitude size relation; H = 5 with albedo 0.2 gives 1329 / 0.447
        // × 0.1, about 297 km. The star check comes last, so stars always use 0.05.
        return 1329 / sqrt(albedo) * pow(10, -0.2 * absMagnitude);
    }
    public double getDiameter()
    {
        return diameter;
    }
    public double getGlobeMultiplier()
    {
        // Ratio of 12742 km to this diameter; a diameter of 6371 gives 2.0.
        return 12742.0 / diameter;
    }
    public double getAngularDiameter(double obsSolarAngle, double obsSolarRadius, double obsSolarHeight)
    {
        double distance = getDistance(obsSolarAngle, obsSolarRadius, obsSolarHeight) * 1.49597870691E08; // AU to km
        // Full angular size 2·atan(size / 2·distance), with the diameter scaled by diameterScale
        // and the result divided by baseSize.
        return 2.0 * atan(diameter * CONFIG.diameterScale / distance / 2.0) / CONFIG.baseSize;
    }
    public boolean isRenderable()
    {
        Planet observer = Astrocraft.getObserver();
        // Excludes the observer itself, the observer planet, the Moon seen from Earth unless
        // moonMode is on, and Earth seen from Earth.
        if (this == observer)
            return false;
        if (this == Astrocraft.getObserverPlanet())
            return false;
        if (!Astrocraft.CONFIG.moonMode && observer.getName().equals("Earth") && this.getName().equals("Moon"))
            return false;
        if (observer.getName().equals("Earth") && this.getName().equals("Earth"))
            return false;
        return true;
    }
    public void addStar()
    {
        // Moons are handled before the visibility check, so a hidden parent still lets its moons
        // be added.
        for (Planet moon : this.getSatellites())
            moon.addStar();
        if (!isRenderable())
            return;
        Planet observer = Astrocraft.getObserver();
        double obsSolarAngle = observer.getSolarAngle();
        double obsSolarRadius = observer.getSolarRadius();
        double obsSolarHeight = observer.getSolarHeight();
        double red = this.getColor().getRed();
        double green = this.getColor().getGreen();
        double blue = this.getColor().getBlue();
        double ra = getRightAscension(obsSolarAngle, obsSolarRadius);
        double radius = getDistance(obsSolarAngle, obsSolarRadius);
        double distance = getDistance(obsSolarAngle, obsSolarRadius, obsSolarHeight);
        double obsInc = observer.getEffectiveInclination();
        // The elevation from height is corrected by the observer's own tilt, weighted by cos(ra).
        double eclde = getInclination(obsSolarHeight, radius) + obsInc * Math.cos(Math.toRadians(ra));
        double de = -Astrocraft.getEclipticDeclination(-ra - 180.0) + eclde;
        double magn = getApparentMagnitude(obsSolarAngle, obsSolarRadius, obsSolarHeight);
        double angularDiameter = getAngularDiameter(obsSolarAngle, obsSolarRadius, obsSolarHeight);
        // Within 5 degrees of the sun in both right ascension and ecliptic elevation: a body
        // farther out than the observer is dropped when deadzone is on, and otherwise it is
        // brightened by 2 magnitudes.
        if (Math.abs(Math.min(ra, 360.0 - ra)) < 5.0 && Math.abs(eclde) < 5.0)
        {
            if (radius > obsSolarRadius && CONFIG.deadzone)
                return;
            magn -= 2.0;
        }
        // Larger magnitudes are fainter, so anything above the limit is skipped.
        if (magn > Astrocraft.getMagnitudeLimit())
            return;
        // The right ascension above is already measured from the sun; it is stored as the solar
        // offset, with the sun at 180.
        Star star = new Star(magn, ra + 180.0, de, red, green, blue);
        star.setAppearance(angularDiameter, distance, textureIndex, rings, this.getPhase(obsSolarAngle, obsSolarRadius));
        Star.addPlanet(star);
    }
}
