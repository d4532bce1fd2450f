// Stand-in for Paper's Item: a dropped item stack; owner, thrower and pickup rules keep their defaults.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay;

    public Item(Location location, ItemStack stack) {
        super(location);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int delay) { pickupDelay = delay; }
    /**
     * Owner, thrower, pickup, ageing and health are fixed here, and Paper's setters for them are
     * absent.
     */
    public UUID getOwner() { return null; }
    public UUID getThrower() { return null; }
    public boolean canMobPickup() { return true; }
    public boolean canPlayerPickup() { return true; }
    public boolean willAge() { return true; }
    public boolean isUnlimitedLifetime() { return false; }
    public int getHealth() { return 5; }
}
