// Stand-in for Cloth Config's serializer interface.
package me.shedaniel.autoconfig.serializer;

import me.shedaniel.autoconfig.ConfigData;

public interface ConfigSerializer<T extends ConfigData>
{
    void serialize(T config);

    T deserialize();
}
