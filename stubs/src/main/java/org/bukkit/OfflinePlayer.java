// Stand-in for the Bukkit API (not the real one): a player who may be offline.
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
	String getName();

	boolean hasPlayedBefore();

	Player getPlayer();
}
