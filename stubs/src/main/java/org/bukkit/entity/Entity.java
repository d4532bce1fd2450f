// Stand-in for Paper's Entity: lives in its location's world until remove() takes it out.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id = UUID.randomUUID();
    private final Set<String> scoreboardTags = new HashSet<>();
    private final PersistentDataContainer dataContainer = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Component customName;
    private int ticksLived;
    private boolean removed;

    public Entity(Location location) {
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public int getTicksLived() { return ticksLived; }
    public void setTicksLived(int ticks) { ticksLived = ticks; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public Set<String> getScoreboardTags() { return scoreboardTags; }
    public PersistentDataContainer getPersistentDataContainer() { return dataContainer; }
    public List<Entity> getPassengers() { return passengers; }
    /**
     * This getter and the ones for ground contact, invulnerability and fire ticks give fixed
     * values, while Paper's follow the entity's state.
     */
    public boolean isInsideVehicle() { return false; }
    public boolean isValid() { return !removed; }
    public boolean isDead() { return removed; }
    public boolean isOnGround() { return true; }
    public boolean isInvulnerable() { return false; }
    public int getFireTicks() { return 0; }

    /**
     * Always succeeds and fires no event, while Paper can refuse a teleport, for example for an
     * entity carrying passengers.
     */
    public boolean teleport(Location target) {
        location.getWorld().removeEntity(this);
        location = target.clone();
        location.getWorld().addEntity(this);
        return true;
    }

    public void remove() {
        removed = true;
        location.getWorld().removeEntity(this);
    }
}
