// Stand-in for Mixin's returnable callback: keeps the value a handler sets.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo
{
    private R returnValue;

    /**
     * There is no cancellable check here; Mixin throws for non-cancellable callbacks.
     */
    public void setReturnValue(R value)
    {
        returnValue = value;
    }

    public R getReturnValue()
    {
        return returnValue;
    }
}
