// Stand-in for the server API: events hand one out; the stand-in PluginManager keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
