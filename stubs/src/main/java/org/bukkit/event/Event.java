// Stand-in for the server API: the base of every event. Handlers are kept by the PluginManager.
package org.bukkit.event;

public abstract class Event {

    private static final HandlerList NO_HANDLERS = new HandlerList();

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    public HandlerList getHandlers() {
        return NO_HANDLERS;
    }
}
