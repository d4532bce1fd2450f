// Stand-in for Paper's Animals.
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends LivingEntity {
    public Animals(Location location) {
        super(location);
    }
}
