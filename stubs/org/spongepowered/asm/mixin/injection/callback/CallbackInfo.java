// Stand-in for Mixin's injection callback.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo
{
}
