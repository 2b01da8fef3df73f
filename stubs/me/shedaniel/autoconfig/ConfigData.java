// Stand-in for Cloth Config's AutoConfig marker of a config class.
package me.shedaniel.autoconfig;

/**
 * Lacks validatePostLoad, so nothing validates a loaded config.
 */
public interface ConfigData
{
}
