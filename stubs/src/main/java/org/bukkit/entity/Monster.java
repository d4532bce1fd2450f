// Stand-in for Paper's Monster.
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    public Monster(Location location) {
        super(location);
    }
}
