/*
 * Deletes the config, starts the mod, then checks the default JSON it writes (Earth as observer,
 * twelve planets), the planets and observer it loads, and the star count of one rendered frame.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mod.lwhrvw.astrocraft.Astrocraft;

import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void startWritesTheDefaultsAndBuildsTheSky() throws Exception
    {
        Path file = Path.of("config", "astrocraft.json");
        Files.deleteIfExists(file);

        SkyFrame.start();

        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("Earth", json.get("observerPlanet").getAsString());
        assertEquals(12, json.getAsJsonArray("planets").size());
        assertEquals(12, Astrocraft.getPlanets().size());
        assertEquals("Earth", Astrocraft.getObserver().getName());

        SkyFrame frame = new SkyFrame(18000, new class_746(0, 0, false));
        frame.render();
        // The division is integer division, so with a copyCount of 2 at least 4004 vertices are
        // needed, because 4003 / 4 gives only 1000.
        assertTrue(frame.getStarBuffer().vertices.size() / 4 > 500 * Astrocraft.CONFIG.copyCount);
    }
}
