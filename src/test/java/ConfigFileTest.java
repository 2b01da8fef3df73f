/*
 * Checks that a JSON config file written before start() reaches the rendered sky. The file makes
 * Mars the observer, sets latitude 10, adds one custom star and adds an extra planet with a moon,
 * each body in its own colour. The test then looks for those colours among the star buffer's
 * vertices.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mod.lwhrvw.astrocraft.Astrocraft;

import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class ConfigFileTest
{
    /**
     * Reads indices 5, 6 and 7 of each vertex as red, green and blue fractions and matches each
     * within 1e-4 of the channel over 255, so red 1 means about 0.0039.
     */
    static boolean hasColor(List<float[]> vertices, int red, int green, int blue)
    {
        return vertices.stream().anyMatch(v -> Math.abs(v[5] - red / 255f) < 1e-4 && Math.abs(v[6] - green / 255f) < 1e-4 && Math.abs(v[7] - blue / 255f) < 1e-4);
    }

    @Test
    void theSkyShowsWhatTheConfigFileSays() throws Exception
    {
        // The file is written under config in the working directory before start(), which
        // registers and reads the configuration.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "astrocraft.json"), """
            {
              "observerPlanet": "Mars",
              "latitude": 10,
              "customStars": [{"magn": 0.5, "ra": 100, "de": 10, "color": {"red": 1, "green": 2, "blue": 3, "alpha": 1}}],
              "planets": [
                {"name": "Mars", "seed": 3, "orbit": {"semiMajorAxis": 1.524, "period": 1.88085, "inclination": 1.85, "eccentricity": 0.0934},
                 "appearance": {"magnitude": -1.6, "texture": "TERRESTIAL", "color": {"red": 255, "green": 103, "blue": 26, "alpha": 1}, "diameter": 6779}},
                {"name": "Vulcan", "seed": 7, "orbit": {"semiMajorAxis": 3, "period": 5.2, "inclination": 0, "eccentricity": 0},
                 "appearance": {"magnitude": -8, "texture": "NONE", "color": {"red": 4, "green": 5, "blue": 6, "alpha": 1}},
                 "moons": [{"name": "Vulcan I", "seed": 5, "orbit": {"semiMajorAxis": 0.01, "period": 0.01, "inclination": 0, "eccentricity": 0},
                            "appearance": {"magnitude": -5, "texture": "NONE", "color": {"red": 7, "green": 8, "blue": 9, "alpha": 1}}}]}
              ]
            }
            """);

        SkyFrame.start();
        // Time 18000, with a player at 0, 0 and no spyglass; the latitude assertion expects the
        // file's value of 10.
        SkyFrame frame = new SkyFrame(18000, new class_746(0, 0, false));
        frame.render();

        assertEquals("Mars", Astrocraft.getObserver().getName());
        assertEquals(10.0, Astrocraft.getLatitude());
        List<float[]> stars = frame.getStarBuffer().vertices;
        assertTrue(hasColor(stars, 1, 2, 3), "custom star");
        assertTrue(hasColor(stars, 4, 5, 6), "extra planet");
        assertTrue(hasColor(stars, 7, 8, 9), "its moon");
        // The observer's own planet, Mars, coloured 255 103 26 in the file, must not appear among
        // the stars.
        assertTrue(!hasColor(stars, 255, 103, 26), "the observer's own planet");
    }
}
