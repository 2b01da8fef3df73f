// Stand-in for Minecraft's ClientPlayerEntity: where the player stands, and the spyglass.
package net.minecraft;

public class class_746
{
    private final double x;
    private final double z;
    private final boolean usingSpyglass;

    public class_746(double x, double z, boolean usingSpyglass)
    {
        this.x = x;
        this.z = z;
        this.usingSpyglass = usingSpyglass;
    }

    public double method_23317()
    {
        return x;
    }

    public double method_23321()
    {
        return z;
    }

    public boolean method_31550()
    {
        return usingSpyglass;
    }
}
