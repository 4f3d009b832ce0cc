// Stand-in for the server API: a player known by id, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
