// Stand-in for Cloth Config's Gson serializer: config/<name>.json under the working directory.
package me.shedaniel.autoconfig.serializer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T>
{
    private final Class<T> configClass;
    private final Path path;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public GsonConfigSerializer(Class<T> configClass)
    {
        this.configClass = configClass;
        // This resolves against the working directory; Cloth Config uses Fabric Loader's config
        // directory.
        this.path = Path.of("config", configClass.getAnnotation(Config.class).name() + ".json");
    }

    @Override
    public void serialize(T config)
    {
        try
        {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path))
            {
                gson.toJson(config, writer);
            }
        }
        catch (IOException e)
        {
            // Failures come out unchecked here; Cloth Config's serializer throws its checked
            // SerializationException instead.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public T deserialize()
    {
        if (!Files.exists(path))
        {
            try
            {
                T config = configClass.getDeclaredConstructor().newInstance();
                serialize(config);
                return config;
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        try (Reader reader = Files.newBufferedReader(path))
        {
            return gson.fromJson(reader, configClass);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
