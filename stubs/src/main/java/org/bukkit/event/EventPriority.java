// Stand-in for the Bukkit API (not the real one): the one priority Votifier2 names.
package org.bukkit.event;

public enum EventPriority {
	NORMAL
}
