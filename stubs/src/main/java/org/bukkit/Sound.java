// Stand-in for Paper's Sound: the sound the plug-in names.
package org.bukkit;

public enum Sound {
    ENTITY_WITHER_SPAWN
}
