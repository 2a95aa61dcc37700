// Stand-in for the Bukkit API (org.bukkit.event.server.ServerEvent): only the members FactionsKore calls.
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
}
