// Stand-in for Cloth Config's AutoConfig: registering a config class reads it through its serializer.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class AutoConfig
{
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig()
    {
    }

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, Function<Class<T>, ConfigSerializer<T>> factory)
    {
        ConfigHolder<T> holder = new ConfigHolder<>(factory.apply(configClass).deserialize());
        // A second registration replaces the holder here; Cloth Config throws when a class is
        // registered twice.
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass)
    {
        return (ConfigHolder<T>) HOLDERS.get(configClass);
    }
}
