// Stand-in for the Bukkit API (not the real one): a command handed to onCommand; Votifier2 reads only its label.
package org.bukkit.command;

public class Command {
}
