// Stand-in for Mixin's @Mixin; nothing merges here, the start calls the handlers itself.
package org.spongepowered.asm.mixin;

public @interface Mixin
{
    Class<?>[] value();

    int priority() default 1000;
}
