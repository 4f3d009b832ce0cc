// Stand-in for the server API: the kind of entity that clicks in menus.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {

    public HumanEntity(String name, UUID uuid, Location location) {
        super(name, uuid, location);
    }
}
