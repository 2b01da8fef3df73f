// Stand-in for Minecraft's WorldRenderer, the target of the mod's mixin.
package net.minecraft;

public class class_761
{
}
