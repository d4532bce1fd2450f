// Stand-in for Paper's ExperienceOrb: an amount of experience held by a count of merged orbs.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class ExperienceOrb extends Entity {
    private final int experience;
    private int count = 1;

    public ExperienceOrb(Location location, int experience) {
        super(location);
        this.experience = experience;
    }

    public int getExperience() { return experience; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public SpawnReason getSpawnReason() { return SpawnReason.UNKNOWN; }
    public UUID getTriggerEntityId() { return null; }
    public UUID getSourceEntityId() { return null; }

    public enum SpawnReason { UNKNOWN }
}
