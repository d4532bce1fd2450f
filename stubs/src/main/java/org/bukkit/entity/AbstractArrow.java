// Stand-in for Paper's AbstractArrow.
package org.bukkit.entity;

import org.bukkit.Location;

public class AbstractArrow extends Projectile {
    public AbstractArrow(Location location) {
        super(location);
    }
}
