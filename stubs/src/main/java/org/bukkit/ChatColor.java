// Stand-in for the Bukkit API (not the real one): the chat colours that Votifier2 uses.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), GOLD('6'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
