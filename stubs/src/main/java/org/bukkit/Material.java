// Stand-in for the Bukkit API (not the real one): an item type, known by its name.
package org.bukkit;

public final class Material {
	public static final Material AIR = new Material("AIR");

	private final String name;

	public Material(String name) {
		this.name = name.toUpperCase();
	}

	@Override
	public String toString() {
		return name;
	}
}
