// Stand-in for Minecraft's VertexBuffer: keeps the buffer uploaded to it until closed.
package net.minecraft;

public class class_291 implements AutoCloseable
{
    private static class_291 bound;
    private class_287.class_7433 uploaded;

    /**
     * The usage is ignored here; Minecraft hands it to OpenGL as the buffer's usage hint.
     */
    public class_291(class_8555 usage)
    {
    }

    public void method_1353()
    {
        bound = this;
    }

    public void method_1352(class_287.class_7433 buffer)
    {
        if (bound != this)
            throw new IllegalStateException("vertex buffer not bound");
        uploaded = buffer;
    }

    public static void method_1354()
    {
        bound = null;
    }

    public void close()
    {
        uploaded = null;
    }

    public class_287.class_7433 getUploaded()
    {
        return uploaded;
    }

    public enum class_8555
    {
        field_44794
    }
}
