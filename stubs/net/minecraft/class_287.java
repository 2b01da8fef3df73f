// Stand-in for Minecraft's BufferBuilder: keeps each vertex as x, y, z, u, v, red, green, blue, alpha.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_287 implements class_4588
{
    private class_293.class_5596 drawMode;
    private class_293 format;
    private List<float[]> vertices = new ArrayList<>();
    private float[] vertex;

    /**
     * This starts over even while a build is in progress; Minecraft throws "Already building!" in
     * that case.
     */
    public void method_1328(class_293.class_5596 mode, class_293 vertexFormat)
    {
        drawMode = mode;
        format = vertexFormat;
        vertices = new ArrayList<>();
    }

    public class_4588 method_22912(double x, double y, double z)
    {
        // The format is ignored, and missing parts default to zero UV and opaque white; Minecraft
        // throws when a vertex ends without every element of its format.
        vertex = new float[] {(float) x, (float) y, (float) z, 0, 0, 1, 1, 1, 1};
        return this;
    }

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z)
    {
        Vector3f position = matrix.transformPosition(new Vector3f(x, y, z));
        return method_22912(position.x, position.y, position.z);
    }

    @Override
    public class_4588 method_22913(float u, float v)
    {
        vertex[3] = u;
        vertex[4] = v;
        return this;
    }

    @Override
    public class_4588 method_22915(float red, float green, float blue, float alpha)
    {
        vertex[5] = red;
        vertex[6] = green;
        vertex[7] = blue;
        vertex[8] = alpha;
        return this;
    }

    @Override
    public void method_1344()
    {
        vertices.add(vertex);
    }

    public class_7433 method_1326()
    {
        return new class_7433(drawMode, format, vertices);
    }

    // BuiltBuffer
    public static class class_7433
    {
        public final class_293.class_5596 drawMode;
        public final class_293 format;
        public final List<float[]> vertices;

        class_7433(class_293.class_5596 drawMode, class_293 format, List<float[]> vertices)
        {
            this.drawMode = drawMode;
            this.format = format;
            this.vertices = vertices;
        }
    }
}
