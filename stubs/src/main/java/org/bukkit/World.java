// Stand-in for the server API's world: the entities in it, with plain box geometry for ray traces.
// Particles and sounds are not shown.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {

    /**
     * Every entity takes a box this wide around its position and this high above it.
     */
    private static final double ENTITY_WIDTH = 0.6;
    private static final double ENTITY_HEIGHT = 1.8;

    private final List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * The nearest entity accepted by the filter whose box, grown by half the ray's size on every side,
     * the ray from start along direction crosses within maxDistance; null when there is none.
     */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
                                           Predicate<Entity> filter) {
        Vector unit = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {unit.getX(), unit.getY(), unit.getZ()};
        Entity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : entities) {
            if (!filter.test(entity)) {
                continue;
            }
            Location at = entity.getLocation();
            double grow = raySize / 2.0;
            double half = ENTITY_WIDTH / 2.0 + grow;
            double[] min = {at.getX() - half, at.getY() - grow, at.getZ() - half};
            double[] max = {at.getX() + half, at.getY() + ENTITY_HEIGHT + grow, at.getZ() + half};
            double enter = 0.0;
            double exit = maxDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (Math.abs(step[axis]) < 1.0E-9) {
                    if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                        enter = Double.MAX_VALUE;
                    }
                    continue;
                }
                double first = (min[axis] - origin[axis]) / step[axis];
                double second = (max[axis] - origin[axis]) / step[axis];
                enter = Math.max(enter, Math.min(first, second));
                exit = Math.min(exit, Math.max(first, second));
            }
            if (enter <= exit && enter < nearestDistance) {
                nearest = entity;
                nearestDistance = enter;
            }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }
}
