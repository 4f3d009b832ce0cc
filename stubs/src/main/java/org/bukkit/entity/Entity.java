// Stand-in for the server API: something with an id and a name at a place in the one world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {

    private final String name;
    private final UUID uuid;
    private Location location;

    public Entity(String name, UUID uuid, Location location) {
        this.name = name;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location destination) {
        location = destination.clone();
    }

    /**
     * The other entities whose position lies within x, y and z of this one's on each axis.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.location;
            if (other != this && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }
}
