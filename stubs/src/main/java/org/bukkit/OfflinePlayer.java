// Stand-in for the Bukkit API (not the real one): a player who may be offline.
package org.bukkit;

public interface OfflinePlayer {
	String getName();

	boolean hasPlayedBefore();
}
