/*
 * Declares the mod's settings as one object handled by the AutoConfig library, with each field
 * initializer serving as the default value. Each field's Category annotation picks the screen tab
 * it appears on, while the Gui and BoundedDiscrete annotations shape how it is edited there.
 * Planets form ConfigurablePlanet trees: each body holds an Orbit, an Appearance that carries a
 * Color, and a moons list built the same way. Custom stars reuse Color, and Globe gathers three
 * numbers under one collapsible entry. Apart from color scaling and the toString labels, the
 * nested classes hold plain public data.
 */
package mod.lwhrvw.astrocraft.config;

import java.util.List;
import java.util.Random;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;

import mod.lwhrvw.astrocraft.Planet;

/**
 * The Config name is the identifier AutoConfig registers and saves this class under, and
 * implementing ConfigData marks it as a config type for that library.
 */
@Config(name = "astrocraft")
public class AstrocraftConfig implements ConfigData
{
    /**
     * Tooltip(count = 1) asks for one tooltip line, and BoundedDiscrete makes the integer a slider
     * from 0 to 6 in the editor.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip(count = 1)
    @ConfigEntry.BoundedDiscrete(min = 0, max = 6)
    public int magnitudeLimit = 5;

    @ConfigEntry.Category("general")
    public boolean enableStarColor = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public boolean angledSky = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public double latitude = -30;

    @ConfigEntry.Category("stars")
    public float baseSize = 0.85f;

    @ConfigEntry.Category("stars")
    public boolean enableRealStars = true;

    @ConfigEntry.Category("stars")
    public boolean enableCustomStars = true;

    /**
     * Starts as List.of(), an immutable empty list, so code that wants to add to this default has
     * to replace the list rather than modify it.
     */
    @ConfigEntry.Category("stars")
    public List<Star> customStars = List.of();

    @ConfigEntry.Category("sun+moon")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public double yearLength = 365.25;

    @ConfigEntry.Category("sun+moon")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public double monthLength = 29.53;

    @ConfigEntry.Category("sun+moon")
    public double moonInclination = 12.875;

    @ConfigEntry.Category("sun+moon")
    public boolean enableEclipses = true;

    @ConfigEntry.Category("sun+moon")
    public boolean hideNewMoon = true;

    @ConfigEntry.Category("planets")
    public boolean enablePlanets = true;

    @ConfigEntry.Category("planets")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public String observerPlanet = "Earth";

    /**
     * Each entry passes name, magnitude, diameter, semi-major axis, period, inclination,
     * eccentricity, color, texture and rings, with an optional trailing list of moons built the
     * same way. For example, Mars gets magnitude -1.601, diameter 6779, semi-major axis 1.524 and
     * period 1.88085, with Phobos and Deimos as its moons. Saturn is the only default with rings
     * set to true. The last three entries have empty names and texture NONE.
     */
    @ConfigEntry.Category("planets")
    public List<ConfigurablePlanet> planets = List.of(
        new ConfigurablePlanet("Mercury", -0.613, 4879.4, 0.39, 0.240846, 11.2, 0.20563, new Color(247, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
        new ConfigurablePlanet("Venus", -4.384, 12104, 0.723, 0.615198, 5.424, 0.006772, new Color(255, 255, 247, 1.0f), Planet.Texture.SMOOTH, false),
        new ConfigurablePlanet("Earth", -3.99, 12742, 1.0, 1, 1.57869, 0.0167086, new Color(47, 151, 255, 1.0f), Planet.Texture.TERRESTIAL, false,
            List.of(
                new ConfigurablePlanet("Moon", 0.28, 8687, 0.00257, 0.0748026, 12.86, 0.0549, new Color(255, 255, 255, 1.0f), Planet.Texture.MOON, false)
            )
        ),
        new ConfigurablePlanet("Mars", -1.601, 6779, 1.524, 1.88085, 1.85, 0.0934, new Color(255, 103, 26, 1.0f), Planet.Texture.TERRESTIAL, false,
            List.of(
                new ConfigurablePlanet("Phobos", 11.7770310244, 23.16, 0.00006267469, 0.0008731286, 1.093, 0.0151, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Deimos", 13.0133921222, 12.54, 0.0001568, 0.0034579, 0.93, 0.00033, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false)
            )
        ),
        new ConfigurablePlanet("Jupiter", -9.395, 139820, 5.2, 11.862, 1.31, 0.0484, new Color(255, 204, 64, 1.0f), Planet.Texture.BANDED, false,
            List.of(
                new ConfigurablePlanet("Io", -1.67775163585, 10929.599999999999, 0.01409779425, 0.0048436, 0.05, 0, new Color(255, 255, 64, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Europa", -1.41944836229, 9364.8, 0.02243013209, 0.0097226, 0.471, 0, new Color(239, 239, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Ganymede", -2.074, 15804.599999999999, 0.03577591028, 0.0195881, 0.204, 0, new Color(255, 239, 223, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Callisto", -1.154, 14461.800000000001, 0.062925360875, 0.045692, 0.205, 0, new Color(143, 159, 175, 1.0f), Planet.Texture.TERRESTIAL, false)
            )
        ),
        new ConfigurablePlanet("Saturn", -8.914, 74898, 9.54, 29.4475, 2.49, 0.0541, new Color(239, 255, 144, 1.0f), Planet.Texture.BANDED, true,
            List.of(
                new ConfigurablePlanet("Titan", -2.297, 10299, 0.024503089401, 0.043655, 0.34854, 0.02, new Color(255, 127, 0, 1.0f), Planet.Texture.SMOOTH, false),
                new ConfigurablePlanet("Iapetus", 0.538, 2936, 0.07140783456, 0.2171704, 17.28, 0.02768, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Rhea", -0.244, 3058, 0.01057049805, 0.0123701, 0, 0.00126, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Dione", 0.422, 2245.6, 0.00756820932, 0.0074932, 0, 0.0022, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Tethys", 1, 2124, 0.005908219110000001, 0.00516852, 0, 0, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false)
            )
        ),
        new ConfigurablePlanet("Uranus", -7.11, 51118, 19.8, 84.0205, 0.77, 0.0472, new Color(47, 208, 255, 1.0f), Planet.Texture.SMOOTH, false,
            List.of(
                new ConfigurablePlanet("Titania", 0.155, 1576.8, 0.00291387837, 0.0238363, 82.5, 0, new Color(255, 239, 223, 1.0f), Planet.Texture.TERRESTIAL, false),
                new ConfigurablePlanet("Oberon", 1.048, 1522.8, 0.00390059028, 0.03686031485, 82, 0, new Color(255, 223, 207, 1.0f), Planet.Texture.TERRESTIAL, false)
            )
        ),
        new ConfigurablePlanet("Neptune", -7.0, 49244, 30, 164.8, 1.77, 0.0086, new Color(47, 64, 255, 1.0f), Planet.Texture.SMOOTH, false,
            List.of(
                new ConfigurablePlanet("Triton", -1.2, 2706.8, 0.00237, -0.016089949, 23.115, 0.0, new Color(223, 239, 255, 1.0f), Planet.Texture.SMOOTH, false)
            )
        ),
        new ConfigurablePlanet("Pluto", -0.45, 2376.6, 39.48, 247.94, 17.14, 0.2488, new Color(255, 255, 255, 1.0f), Planet.Texture.TERRESTIAL, false,
            List.of(
                new ConfigurablePlanet("Charon", 1.0, 1212, 0.000131, 0.017487, 0.08, 0.0002, new Color(255, 255, 255, 1.0f), Planet.Texture.MOON, false)
            )
        ),
        new ConfigurablePlanet("", 3.3, 946, 2.77, 4.6, 10.6, 0.2313, new Color(255, 255, 255, 1.0f), Planet.Texture.NONE, false),
        new ConfigurablePlanet("", 4.1, 545, 2.77, 5.557, 34.83, 0.0758, new Color(255, 255, 255, 1.0f), Planet.Texture.NONE, false),
        new ConfigurablePlanet("", 3.2, 525.4, 2.36, 3.629, 7.14, 0.0887, new Color(255, 255, 255, 1.0f), Planet.Texture.NONE, false)
    );

    @ConfigEntry.Category("advanced")
    public int updateTime = 1000;

    @ConfigEntry.Category("advanced")
    public boolean roundStars = false;

    /**
     * The sliders for sunLight, moonLight and ambientLight each run from 0 through 100, with
     * defaults of 100, 20 and 10.
     */
    @ConfigEntry.Category("advanced")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int sunLight = 100;

    @ConfigEntry.Category("advanced")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int moonLight = 20;

    @ConfigEntry.Category("advanced")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int ambientLight = 10;

    @ConfigEntry.Category("advanced")
    public float maxSizeMultiplier = 0.4f;

    @ConfigEntry.Category("advanced")
    public float diameterScale = 20f;

    @ConfigEntry.Category("advanced")
    public float starBrightnessBase = 15f;

    @ConfigEntry.Category("advanced")
    public float starBrightnessModifier = 0.75f;

    @ConfigEntry.Category("advanced")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public boolean deadzone = true;

    @ConfigEntry.Category("advanced")
    public int updateOffset = 0;

    @ConfigEntry.Category("advanced")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public double copyCount = 64;

    @ConfigEntry.Category("advanced")
    @ConfigEntry.Gui.Tooltip(count = 1)
    public double copyRange = 0.0004;

    @ConfigEntry.Category("advanced")
    public double seasonOffset = 0.0;

    @ConfigEntry.Category("advanced")
    public boolean moonMode = false;

    @ConfigEntry.Category("advanced")
    public boolean globeMode = false;

    @ConfigEntry.Category("advanced")
    public boolean timezones = false;

    /**
     * CollapsibleObject shows the Globe's three fields as one expandable group inside the advanced
     * tab.
     */
    @ConfigEntry.Category("advanced")
    @ConfigEntry.Gui.CollapsibleObject
    public Globe earthGlobe = new Globe();

    /**
     * One body in the planet tree: a name, an Orbit, an Appearance and a moons list of the same
     * type. Nesting can therefore go to any depth, even though no default moon has moons of its
     * own.
     */
    public static class ConfigurablePlanet
    {
        public String name;

        /**
         * CollapsibleObject shows Orbit, and Appearance below it, as expandable groups inside each
         * planet's entry.
         */
        @ConfigEntry.Gui.CollapsibleObject
        public Orbit orbit;

        @ConfigEntry.Gui.CollapsibleObject
        public Appearance appearance;

        /**
         * Left as the immutable empty list unless the constructor that takes a moon list replaces
         * it.
         */
        public List<ConfigurablePlanet> moons = List.of();

        /**
         * Excluded keeps the seed off the config screen, so only the constructors or other code
         * set it.
         */
        @ConfigEntry.Gui.Excluded
        public int seed = 0;

        /**
         * Builds a blank body with default orbit and appearance values and a random seed, unlike
         * the named constructors, whose seed follows the name.
         */
        public ConfigurablePlanet()
        {
            this("", -2.0, 0.0, 1.0, 1.0, 0.0, 0.0, new Color(), Planet.Texture.NONE, false);
            // The delegated call has already set seed from the empty name's hash, so this line
            // must come after it to give each blank entry its own random seed.
            this.seed = new Random().nextInt();
        }

        /**
         * The magnitude and diameter come first in the argument list but go to Appearance, while
         * sma, per, inc and ecc go to Orbit. Appearance's own constructor takes its values in a
         * different order (mag, tx, r, col, diam), so the calls below rearrange them.
         */
        public ConfigurablePlanet(String pname, double magn, double diam, double sma, double per, double inc, double ecc, Color col, Planet.Texture tx, boolean r)
        {
            this.name = pname;
            // String.hashCode depends only on the characters, so the same name yields the same
            // seed on every run. pname must be non-null, and entries that share a name, such as
            // the three blank defaults, share a seed.
            this.seed = pname.hashCode(); // Stable, durable random number
            this.orbit = new Orbit(sma, per, inc, ecc);
            this.appearance = new Appearance(magn, tx, r, col, diam);
        }
        public ConfigurablePlanet(String pname, double magn, double diam, double sma, double per, double inc, double ecc, Color col, Planet.Texture tx, boolean r, List<ConfigurablePlanet> moonls)
        {
            this(pname, magn, diam, sma, per, inc, ecc, col, tx, r);
            // Stores the given list as passed, replacing the empty default set by the delegated
            // call.
            this.moons = moonls;
        }

        @Override
        public String toString()
        {
            // Returns only the name, so a body's text form carries none of its orbit or appearance
            // values.
            return name;
        }

        public static class Orbit
        {
            @ConfigEntry.Gui.Tooltip(count = 1)
            public double semiMajorAxis; // Average distance from parent object

            /**
             * For example, Mars's default of 1.88085 is just under two Earth years, while the
             * Moon's 0.0748026 is a small fraction of one.
             */
            @ConfigEntry.Gui.Tooltip(count = 1)
            public double period; // Orbital period, in Earth years

            public double inclination;

            public double eccentricity;

            public Orbit(double sma, double per, double inc, double ecc)
            {
                semiMajorAxis = sma;
                period = per;
                inclination = inc;
                eccentricity = ecc;
            }
            public Orbit()
            {
                // Without arguments, an orbit has semi-major axis 1.0, period 1.0, and zero
                // inclination and eccentricity.
                this(1.0, 1.0, 0.0, 0.0);
            }
        }

        public static class Appearance
        {
            @ConfigEntry.Gui.Tooltip(count = 1)
            public double magnitude; // Approx apparent magnitude when in full view

            public Planet.Texture texture;

            public boolean rings; // If true, the planet is drawn with rings

            /**
             * TransitiveObject shows the color channels inline within the appearance entry instead
             * of as a nested group.
             */
            @ConfigEntry.Gui.TransitiveObject
            public Color color;

            /**
             * Hidden from the editor, so only code changes it; the no-arg constructor leaves it at
             * 0.0.
             */
            @ConfigEntry.Gui.Excluded
            public double diameter;

            public Appearance(double mag, Planet.Texture tx, boolean r, Color clr, double diam)
            {
                this.magnitude = mag;
                this.texture = tx;
                this.rings = r;
                this.color = clr;
                this.diameter = diam;
            }
            public Appearance()
            {
                // New appearances start at magnitude -2.0, texture NONE, no rings, white and
                // diameter 0.0.
                this(-2.0, Planet.Texture.NONE, false, new Color(), 0.0);
            }
        }
    }

    /**
     * Red, green and blue are stored as 0 to 255 integers with a float alpha, and the getters
     * scale the channels to floats from 0 to 1.
     */
    public static class Color
    {
        /**
         * BoundedDiscrete caps each channel's slider at 0xFF.
         */
        @ConfigEntry.BoundedDiscrete(max = 0xFF)
        public int red;

        @ConfigEntry.BoundedDiscrete(max = 0xFF)
        public int green;

        @ConfigEntry.BoundedDiscrete(max = 0xFF)
        public int blue;

        /**
         * Excluded from the screen, so alpha keeps whatever the constructor was given; every
         * default in this class passes 1.0f.
         */
        @ConfigEntry.Gui.Excluded
        public float alpha;

        public Color()
        {
            // The defaults are full red, green and blue at alpha 1.0, giving opaque white.
            this(0xFF, 0xFF, 0xFF, 1.0f);
        }
        public Color(int red, int green, int blue, float alpha)
        {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        /**
         * Dividing by 255f maps 0 to 255 onto 0.0 to 1.0; for example, Earth's default red of 47
         * gives about 0.184.
         */
        public float getRed() { return red / 255f; }
        public float getGreen() { return green / 255f; }
        public float getBlue() { return blue / 255f; }

        @Override
        public String toString()
        {
            // %f prints alpha with six decimals, so the default color reads 255,255,255,1.000000.
            // String.format uses the default locale, which can change the decimal separator.
            return String.format("%d,%d,%d,%f", red, green, blue, alpha);
        }
    }

    /**
     * One entry of the customStars list; its fields start at an empty name and zeros, and its
     * color starts as Color's no-arg white.
     */
    public static class Star
    {
        public String name = "";
        public double magn = 0.0;
        public double ra = 0.0;
        public double de = 0.0;

        /**
         * TransitiveObject shows the star's color channels inline rather than as a nested group.
         */
        @ConfigEntry.Gui.TransitiveObject
        public Color color = new Color();
    }

    /**
     * Three numbers edited together through earthGlobe, with defaults of 0.0, 0.0 and 16500.
     */
    public static class Globe
    {
        public double meridianX = 0.0;
        public double equatorZ = 0.0;
        public double blocks90 = 16500;
    }
}
