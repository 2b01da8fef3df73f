// Stand-in for Minecraft's BufferRenderer: nothing is drawn, the buffers handed to it are kept.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_286
{
    public static final List<class_287.class_7433> DRAWN = new ArrayList<>();

    private class_286()
    {
    }

    public static void method_43433(class_287.class_7433 buffer)
    {
        DRAWN.add(buffer);
    }
}
