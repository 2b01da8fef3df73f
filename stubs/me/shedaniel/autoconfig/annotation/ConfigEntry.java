// Stand-in for Cloth Config's config screen annotations; there is no config screen here.
package me.shedaniel.autoconfig.annotation;

public interface ConfigEntry
{
    @interface Category
    {
        String value();
    }

    @interface BoundedDiscrete
    {
        long min() default 0;

        long max();
    }

    interface Gui
    {
        @interface Tooltip
        {
            int count() default 1;
        }

        @interface CollapsibleObject
        {
        }

        @interface TransitiveObject
        {
        }

        @interface Excluded
        {
        }
    }
}
