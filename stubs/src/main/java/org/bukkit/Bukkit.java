// Stand-in for the Bukkit API (not the real one): static access to the running stand-in server.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	/** The online player of that name, ignoring case, or null. */
	public static Player getPlayer(String name) {
		Player player = server.players.get(name.toUpperCase());
		return player != null && player.online ? player : null;
	}

	/** Never null: a name that never joined gives a player that has not played before. */
	public static OfflinePlayer getOfflinePlayer(String name) {
		return server.players.getOrDefault(name.toUpperCase(), new Player(name));
	}
}
