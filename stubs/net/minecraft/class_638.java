// Stand-in for Minecraft's ClientWorld: a time of day, and rain.
package net.minecraft;

public class class_638
{
    private final long timeOfDay;
    private final float rainGradient;

    public class_638(long timeOfDay, float rainGradient)
    {
        this.timeOfDay = timeOfDay;
        this.rainGradient = rainGradient;
    }

    public long method_8532()
    {
        return timeOfDay;
    }

    public long method_30271()
    {
        return timeOfDay;
    }

    // The sun's turn from noon, in turns: 0 at noon (6000), 0.5 at midnight.
    public float method_30274(float tickDelta)
    {
        double turns = (timeOfDay + tickDelta) / 24000.0 - 0.25;
        // Linear here; Minecraft eases this fraction with a cosine.
        return (float) (turns - Math.floor(turns));
    }

    public float method_8430(float tickDelta)
    {
        return rainGradient;
    }
}
