// Stand-in for Paper's Sound: the sounds the plug-in and its tests name.
package org.bukkit;

public enum Sound {
    ENTITY_WITHER_SPAWN, BLOCK_NOTE_BLOCK_PLING
}
