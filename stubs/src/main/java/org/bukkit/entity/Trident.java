// Stand-in for Paper's Trident.
package org.bukkit.entity;

import org.bukkit.Location;

public class Trident extends AbstractArrow {
    public Trident(Location location) {
        super(location);
    }
}
