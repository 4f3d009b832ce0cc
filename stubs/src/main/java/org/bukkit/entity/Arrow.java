// Stand-in for the server API: the arrow a player launches.
package org.bukkit.entity;

import org.bukkit.Location;

public class Arrow extends AbstractArrow {

    public Arrow(LivingEntity shooter, Location location) {
        super(shooter, location);
    }
}
