// Stand-in for Paper's Inventory: only where it stands (null for one that is not a block's).
package org.bukkit.inventory;

import org.bukkit.Location;

public final class Inventory {
    private final Location location;

    public Inventory(Location location) {
        this.location = location;
    }

    public Location getLocation() { return location == null ? null : location.clone(); }
}
