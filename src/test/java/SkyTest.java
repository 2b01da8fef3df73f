/*
 * Runs the mod's sky code through SkyFrame and checks its astronomy and drawing against worked
 * expectations. The mod starts once per class with no config file. Before each test, every public
 * config field is reset in place. Tests then change CONFIG and build a frame, which reloads the
 * render data so the change applies.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

import mod.lwhrvw.astrocraft.Astrocraft;
import mod.lwhrvw.astrocraft.Planet;
import mod.lwhrvw.astrocraft.Star;
import mod.lwhrvw.astrocraft.config.AstrocraftConfig;
import mod.lwhrvw.astrocraft.mixin.MixinWorldRenderer;

import net.minecraft.class_287;
import net.minecraft.class_291;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkyTest
{
    static AstrocraftConfig CONFIG;

    @BeforeAll
    static void start() throws Exception
    {
        // Removing the file keeps a config that ConfigFileTest wrote from being read here.
        Files.deleteIfExists(Path.of("config", "astrocraft.json"));
        SkyFrame.start();
        CONFIG = Astrocraft.CONFIG;
    }

    @BeforeEach
    void defaults() throws Exception
    {
        // Copies every public field from a new AstrocraftConfig into the shared CONFIG instead of
        // replacing it, because Star holds that same object from its first load.
        AstrocraftConfig fresh = new AstrocraftConfig();
        for (Field field : AstrocraftConfig.class.getFields())
            field.set(CONFIG, field.get(fresh));
    }

    static SkyFrame frame(double days, boolean spyglass)
    {
        // loadRenderData runs after the constructor installs the world, so the planets and stars
        // are rebuilt with CONFIG as it stands. 0.75 days gives 18000 ticks.
        SkyFrame frame = new SkyFrame(Math.round(days * 24000), new class_746(0, 0, spyglass));
        Astrocraft.loadRenderData();
        return frame;
    }

    // Where renderNightSky puts a sky direction.
    static Vector3f direction(double ra, double de)
    {
        // Uses the same centre formula as Star.getVertex at distance 100; ra 0, de 0 gives (0,
        // -100, 0).
        double r = Math.toRadians(ra), d = Math.toRadians(de);
        return new Vector3f((float) -Math.sin(d), (float) (-Math.cos(r) * Math.cos(d)), (float) (Math.sin(r) * Math.cos(d))).mul(100);
    }

    static double separation(Vector3f a, Vector3f b)
    {
        // The angle between two directions in degrees; their lengths don't matter.
        return Math.toDegrees(a.angle(b));
    }

    static Vector3f centre(List<float[]> quad)
    {
        Vector3f sum = new Vector3f();
        // The mean of one quad's four corners.
        quad.forEach(v -> sum.add(v[0] / 4, v[1] / 4, v[2] / 4));
        return sum;
    }

    static Star findPlanet(int red, int green, int blue)
    {
        // Searches only the first getUnorderedLength entries, the planets, by colour within 1e-6,
        // and returns null for a body that isn't listed, such as the observer's own planet.
        return Star.getStars().subList(0, Star.getUnorderedLength()).stream()
                .filter(s -> Math.abs(s.getRed() - red / 255.0) < 1e-6 && Math.abs(s.getGreen() - green / 255.0) < 1e-6 && Math.abs(s.getBlue() - blue / 255.0) < 1e-6)
                .findFirst().orElse(null);
    }

    static AstrocraftConfig.Star custom(double magn, double ra, double de, int red)
    {
        AstrocraftConfig.Star star = new AstrocraftConfig.Star();
        star.magn = magn;
        star.ra = ra;
        star.de = de;
        // The red channel tells the custom stars apart; green 2 and blue 3 are shared by all of
        // them.
        star.color = new AstrocraftConfig.Color(red, 2, 3, 1.0f);
        return star;
    }

    // Star copies must not be dropped when their direction is normalised.
    @Test
    void nightSkyHoldsStarsPlanetsAndCustomStarsWithinTheLimit()
    {
        CONFIG.copyCount = 1;
        SkyFrame frame = frame(40.75, false);
        List<float[]> stars = frame.buildStars().vertices;
        // Counts stars of magnitude 5 or less that are in view; the buffer must hold more than
        // that count minus 10 quads.
        long visible = Star.getStars().stream().filter(s -> s.getMagnitude() <= 5 && s.isInView()).count();
        assertTrue(stars.size() / 4 > visible - 10, stars.size() / 4 + " of " + visible);
        assertTrue(ConfigFileTest.hasColor(stars, 255, 204, 64), "Jupiter");

        Star jupiter = findPlanet(255, 204, 64);
        // Adds three custom stars. A bright one stands at ra 0, de 60. A faint one stands on the
        // sun, since ra equal to the time angle gives solar offset 180, with declination
        // -getSolarDeclination. A third stands on Jupiter's position. The assertions expect the
        // last two hidden.
        CONFIG.customStars = List.of(custom(1.0, 0.0, 60.0, 1),
                custom(3.0, Astrocraft.getTimeAngle(1.0), -Astrocraft.getSolarDeclination(), 2),
                custom(1.5, jupiter.getRightAscension(), jupiter.getDeclination(), 4));
        Astrocraft.loadRenderData();
        stars = frame.buildStars().vertices;
        assertTrue(ConfigFileTest.hasColor(stars, 1, 2, 3), "custom star");
        assertFalse(ConfigFileTest.hasColor(stars, 2, 2, 3), "faint star at the sun");
        assertFalse(ConfigFileTest.hasColor(stars, 4, 2, 3), "star behind Jupiter");

        // magnitudeLimit 2 must cut the vertex count below a fifth, and every vertex's index 8
        // must be at least 10^-0.6, about 0.251.
        CONFIG.magnitudeLimit = 2;
        List<float[]> bright = frame.buildStars().vertices;
        assertTrue(bright.size() < stars.size() / 5);
        assertTrue(bright.stream().allMatch(v -> v[8] >= Math.pow(10, -0.3 * 2) - 1e-4));
    }

    @Test
    void starsComeAfterThePlanetsBrightestFirst()
    {
        frame(10.75, false).buildStars();
        List<Star> stars = Star.getStars();
        assertTrue(Star.getUnorderedLength() > 0);
        // Starts one past the planets, so the first pair compared is the first loaded star and the
        // one after it.
        for (int i = Star.getUnorderedLength() + 1; i < stars.size(); i++)
            assertTrue(stars.get(i - 1).getMagnitude() <= stars.get(i).getMagnitude());
    }

    @Test
    void claimsBlockOverlappingCircles()
    {
        Star.initRenderer();
        // A claim of radius 1 at ra 359.5. A disc of 0.5 at ra 0.5, about 0.94 degrees away,
        // overlaps (0.94 < 1.5); one at ra 2.0, about 2.35 degrees away, doesn't. initRenderer
        // then drops the claim.
        Star.addClaim(359.5, 20.0, 1.0);
        assertFalse(Star.isClaimFree(0.5, 20.0, 0.5));
        assertTrue(Star.isClaimFree(2.0, 20.0, 0.5));
        Star.initRenderer();
        assertTrue(Star.isClaimFree(0.5, 20.0, 0.5));
    }

    @Test
    void starsThatNeverRiseAreOutOfView()
    {
        // Latitude -80 becomes 80 inside isInView: de -20 gives 20 < 10, false, and de 20 gives
        // -20 < 10, true. At latitude 80, de -20 gives -20 < 10, true. With angledSky off every
        // star is in view.
        CONFIG.latitude = -80;
        assertFalse(new Star(1, 0, -20, 1, 1, 1).isInView());
        assertTrue(new Star(1, 0, 20, 1, 1, 1).isInView());
        CONFIG.latitude = 80;
        assertTrue(new Star(1, 0, -20, 1, 1, 1).isInView());
        CONFIG.angledSky = false;
        assertTrue(new Star(1, 0, 20, 1, 1, 1).isInView());
    }

    @Test
    void innerPlanetsStayNearTheSunAndTheObserverIsHidden()
    {
        CONFIG.enableRealStars = false;
        int seen = 0;
        // Every third day, 122 days in all. Venus must be found on more than 100 of them, and the
        // observer's colour 47 151 255 on none.
        for (int day = 0; day < 365; day += 3)
        {
            frame(day + 0.75, false).buildStars();
            Vector3f sun = direction(180, -Astrocraft.getSolarDeclination());
            Star mercury = findPlanet(247, 255, 255);
            Star venus = findPlanet(255, 255, 247);
            // Greatest elongations about 28 and 47 degrees; the offset is counted in ecliptic longitude
            // and the config tilts Mercury's orbit by 11.2 degrees, which takes it to 31.7.
            if (mercury != null)
                assertTrue(separation(sun, direction(mercury.getSolarOffset(), mercury.getDeclination())) < 32, "Mercury, day " + day);
            if (venus != null)
                assertTrue(separation(sun, direction(venus.getSolarOffset(), venus.getDeclination())) < 50, "Venus, day " + day);
            seen += venus != null ? 1 : 0;
            assertEquals(null, findPlanet(47, 151, 255));
        }
        assertTrue(seen > 100);
        // With Mars observing, Mars's colour 255 103 26 disappears from the planets and 47 151 255
        // appears.
        CONFIG.observerPlanet = "Mars";
        frame(100.75, false).buildStars();
        assertEquals(null, findPlanet(255, 103, 26));
        assertNotEquals(null, findPlanet(47, 151, 255));
    }

    @Test
    void missingDiametersAndKeplersEquation() throws Exception
    {
        // A MOON body whose diameter is left out; the derived diameter is expected within 1 of
        // 297.
        Planet moon = new Planet(new AstrocraftConfig.ConfigurablePlanet("", 5, 0, 1, 1, 0, 0, new AstrocraftConfig.Color(), Planet.Texture.MOON, false));
        assertEquals(297, moon.getDiameter(), 1);

        Planet mercury = new Planet(CONFIG.planets.get(0));
        // getEccentricAnomaly is private, so it is called by reflection; for mean anomaly 90 with
        // the orbit of CONFIG.planets.get(0) it must come to 101.5 within 0.1.
        Method anomaly = Planet.class.getDeclaredMethod("getEccentricAnomaly", double.class);
        anomaly.setAccessible(true);
        assertEquals(101.5, (double) anomaly.invoke(mercury, 90.0), 0.1);

        Planet comet = new Planet(new AstrocraftConfig.ConfigurablePlanet("", 5, 0, 2, 1, 0, 0, new AstrocraftConfig.Color(), Planet.Texture.COMET, false));
        // For a COMET body the apparent magnitude must equal getCometMagnitude with the same
        // arguments.
        assertEquals(comet.getCometMagnitude(90, 1, 0), comet.getApparentMagnitude(90, 1, 0), 1e-9);
    }

    // Textured bodies are drawn with angled sky on and off.
    @Test
    void largeBodiesAreDrawnFromTheAtlas()
    {
        CONFIG.moonMode = true;
        SkyFrame frame = frame(100.75, true);
        frame.buildStars();
        frame.render();
        Star moon = Star.getStars().stream().filter(s -> s.getTextureIndex() == 1 && s.getTrueDiameter() > 1).findFirst().get();
        // The moon's quad must lie in its phase column, u from phaseIndex / 8 to one eighth more,
        // and in v from 0.125 to 0.25. A quad with vertices at both u 0 and u 1 counts as rings.
        float u0 = moon.getPhaseIndex() / 8f;
        assertTrue(frame.textured.stream().anyMatch(b -> b.vertices.stream().allMatch(v -> v[3] >= u0 && v[3] <= u0 + 0.125f && v[4] >= 0.125f && v[4] <= 0.25f)));
        assertTrue(frame.textured.stream().anyMatch(b -> b.vertices.stream().anyMatch(v -> v[3] == 0) && b.vertices.stream().anyMatch(v -> v[3] == 1)), "rings");

        // With angled sky off, something must still be drawn textured.
        CONFIG.angledSky = false;
        frame = frame(100.75, true);
        frame.buildStars();
        frame.render();
        assertFalse(frame.textured.isEmpty());
    }

    // The sun keeps its size when angled sky moves it.
    @Test
    void sunMoonAndStarsAreTiltedByDeclinationAndLatitude()
    {
        CONFIG.globeMode = true;
        // Globe mode, with the player at blocks90 / 2 and time 40 days plus 16000 ticks; the tilt
        // below is expected to be 45 degrees.
        SkyFrame frame = new SkyFrame(40 * 24000 + 16000, new class_746(0, CONFIG.earthGlobe.blocks90 / 2, false));
        frame.render();
        // plain rebuilds render()'s two vanilla rotations. Multiplying starMatrix by its inverse
        // leaves only the extra tilt, which must turn up by 45 degrees with no x component.
        Matrix4f plain = new Matrix4f().rotate(class_7833.field_40716.rotationDegrees(-90.0f)).rotate(class_7833.field_40714.rotationDegrees(frame.vanillaSkyAngle * 360.0f));
        Vector3f up = new Matrix4f(frame.starMatrix).mul(plain.invert()).transformDirection(new Vector3f(0, 1, 0));
        assertEquals(45, Math.toDegrees(up.angle(new Vector3f(0, 1, 0))), 0.01);
        assertEquals(0, up.x, 1e-5);

        // The sun quad's centre must lie within 0.5 of the sun's direction through starMatrix. Its
        // diagonal, corner 0 to corner 2, must be 60√2 divided by getSolarDistance.
        Vector3f sun = frame.starMatrix.transformPosition(direction(180, -Astrocraft.getSolarDeclination()));
        assertTrue(centre(frame.sunCorners).distance(sun) < 0.5);
        assertEquals(60 * Math.sqrt(2) / Astrocraft.getObserver().getSolarDistance(), new Vector3f(frame.sunCorners.get(0)[0], frame.sunCorners.get(0)[1], frame.sunCorners.get(0)[2])
                .distance(frame.sunCorners.get(2)[0], frame.sunCorners.get(2)[1], frame.sunCorners.get(2)[2]), 0.01);
        // The moon is checked at solar offset -phase and the lunar declination, the same place
        // getUneclipsed uses.
        Vector3f moon = frame.starMatrix.transformPosition(direction(-Astrocraft.getPhaseAngle(), Astrocraft.getLunarDeclination()));
        assertTrue(centre(frame.moonCorners).distance(moon) < 0.5);
    }

    @Test
    void moonPhaseFollowsTheMonthLength()
    {
        // Every 700 ticks over 30 days, the handler's phase must equal round(phase angle / 45) mod
        // 8; 350 degrees gives round(7.78) = 8, hence 0. monthLength 0 then exercises
        // getPhaseAngle's -1 branch.
        for (int t = 0; t < 30 * 24000; t += 700)
        {
            SkyFrame frame = new SkyFrame(t, null);
            assertEquals(Math.round(Astrocraft.getPhaseAngle() / 45) % 8, (int) frame.call("modifyMoonPhase", frame.world));
        }
        CONFIG.monthLength = 0;
        for (int t = 0; t < 3 * 24000; t += 700)
        {
            SkyFrame frame = new SkyFrame(t, null);
            assertEquals(Math.round(Astrocraft.getPhaseAngle() / 45) % 8, (int) frame.call("modifyMoonPhase", frame.world));
        }
    }

    @Test
    void eclipsesDimTheSunAndReddenTheMoon()
    {
        // seasonOffset -newMoon cancels the frame's newMoon days, so getWorldTime is 0 and the
        // sun's declination is 0. The sun's red must fall below 0.1, and return to 1 with eclipses
        // off.
        double newMoon = CONFIG.monthLength / 2;
        CONFIG.seasonOffset = -newMoon;
        SkyFrame frame = frame(newMoon, false);
        frame.render();
        assertTrue(frame.sunColor[0] < 0.1f);
        CONFIG.enableEclipses = false;
        frame.render();
        assertEquals(1.0f, frame.sunColor[0]);

        CONFIG.enableEclipses = true;
        // This puts the world time at yearLength / 4 days, so the time angle is 90 and the sun
        // stands 23.45 degrees off the equator. Red must stay 1, and the hidden new moon must have
        // red 0.
        CONFIG.seasonOffset = CONFIG.yearLength / 4 - newMoon;
        frame.render();
        assertEquals(1.0f, frame.sunColor[0]);
        assertEquals(0.0f, frame.moonColor[0], "new moon hidden");

        // Time 0 with no offset is expected to give a lunar eclipse, with red at least 0.5 and
        // blue below 0.1; moonMode then makes alpha 0.
        CONFIG.seasonOffset = 0;
        frame = frame(0, false);
        frame.render();
        assertTrue(frame.moonColor[0] >= 0.5f && frame.moonColor[2] < 0.1f, "lunar eclipse");
        CONFIG.moonMode = true;
        frame.render();
        assertEquals(0.0f, frame.moonColor[3]);
    }

    @Test
    void twilightFollowsTheSunsAltitude()
    {
        // With angled sky off, skyAngle equals the vanilla angle. At latitude 0, 0.25 days plus
        // seasonOffset -0.25 makes the world time 0 and the declination 0, where getSolarAltitude
        // returns the vanilla angle.
        CONFIG.angledSky = false;
        CONFIG.latitude = -40;
        SkyFrame frame = frame(0.25, false);
        frame.render();
        assertEquals(frame.vanillaSkyAngle, frame.skyAngle);

        CONFIG.angledSky = true;
        CONFIG.latitude = 0;
        CONFIG.seasonOffset = -0.25;
        frame.render();
        assertEquals(frame.vanillaSkyAngle, frame.skyAngle, 1e-4);

        // An offset of yearLength / 4 days takes the time angle to about 90 and the declination to
        // about -23.45; latitude -40 must then lower skyAngle by more than 0.01.
        CONFIG.seasonOffset = CONFIG.yearLength / 4;
        frame.render();
        float equator = frame.skyAngle;
        CONFIG.latitude = -40;
        frame.render();
        assertTrue(frame.skyAngle < equator - 0.01);

        // At latitude 70 with that declination, modifyTwilight must still leave a finite matrix.
        CONFIG.latitude = 70;
        class_4587 matrices = new class_4587();
        frame.call("modifyTwilight", matrices, new Quaternionf());
        assertTrue(matrices.method_23760().method_23761().isFinite(), "polar night");
    }

    @Test
    void starsAreBrightenedAndDrawnWithColour()
    {
        SkyFrame frame = frame(0.75, false);
        frame.render();
        // After render, the shader alpha must be half of starBrightnessBase and the star program
        // must be class_757.method_34540().
        assertEquals(0.5f * CONFIG.starBrightnessBase, RenderSystem.getShaderColor()[3]);
        assertEquals(class_757.method_34540(), frame.starProgram);
    }

    @Test
    void eclipticMeetsTheSunAndStarsReloadOnSchedule() throws Exception
    {
        // Weekly, getEclipticDeclination(-180) reduces to -23.45 sin(T + 180 - 180), which is the
        // solar declination.
        for (int day = 0; day < 365; day += 7)
        {
            frame(day, false);
            assertEquals(Astrocraft.getSolarDeclination(), Astrocraft.getEclipticDeclination(-180), 1e-9);
        }
        // The first call takes the current slot, so the next returns false. Setting updateOffset
        // to one updateTime moves to a new slot.
        CONFIG.updateTime = 1_000_000;
        Astrocraft.shouldReloadStars();
        assertFalse(Astrocraft.shouldReloadStars());
        CONFIG.updateOffset = 1_000_000;
        assertTrue(Astrocraft.shouldReloadStars());

        SkyFrame frame = frame(0.75, false);
        // Each render follows a slot change so that reloadStars replaces the buffer; the buffer
        // read between the two renders must report getUploaded() null afterwards.
        CONFIG.updateOffset += CONFIG.updateTime;
        frame.render();
        Field field = MixinWorldRenderer.class.getDeclaredField("field_4113");
        field.setAccessible(true);
        class_291 old = (class_291) field.get(frame.renderer);
        CONFIG.updateOffset += CONFIG.updateTime;
        frame.render();
        assertEquals(null, old.getUploaded(), "old star buffer closed");
    }
}
