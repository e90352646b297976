// Stand-in for the Bukkit API (not the real one): a player's 36 slots, null where empty.
package org.bukkit.inventory;

public class PlayerInventory {
	private final ItemStack[] contents = new ItemStack[36];

	/** The slots themselves, not a copy: the server's give fills them. */
	public ItemStack[] getContents() {
		return contents;
	}
}
