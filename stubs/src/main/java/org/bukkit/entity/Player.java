// Stand-in for the Bukkit API (not the real one): a player known to the stand-in server.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements OfflinePlayer, CommandSender {
	private final String name;
	private final PlayerInventory inventory = new PlayerInventory();
	/** Set by the server: online now, joined since the server started, op. */
	public boolean online, played, op;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean hasPlayedBefore() {
		return played;
	}

	public boolean isOp() {
		return op;
	}

	/** Printed with the player's name, colour codes left out. */
	public void sendMessage(String message) {
		System.out.println("[to " + name + "] " + message.replaceAll("\u00a7.", ""));
	}

	public PlayerInventory getInventory() {
		return inventory;
	}
}
