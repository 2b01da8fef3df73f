// Stand-in for Blaze3D's RenderSystem: keeps the shader colour and textures it is given.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

public final class RenderSystem
{
    private static final float[] shaderColor = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final class_2960[] shaderTextures = new class_2960[12];

    private RenderSystem()
    {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha)
    {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor()
    {
        return shaderColor.clone();
    }

    public static void setShaderTexture(int unit, class_2960 texture)
    {
        // Blaze3D loads the texture and keeps its GL id; this stub keeps only the identifier.
        shaderTextures[unit] = texture;
    }

    public static class_2960 getShaderTexture(int unit)
    {
        return shaderTextures[unit];
    }
}
