// Stand-in for a Bukkit server (not the real one): loads the plug-ins in plugins/, reads console lines,
// lets players join and run commands, and does the host's part and no more. Run it with java -jar.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	/** Every player seen, keyed by the upper-cased name. */
	final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
	private final Map<String, JavaPlugin> commands = new ConcurrentHashMap<String, JavaPlugin>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final PluginManager pluginManager = new PluginManager();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			System.out.println(message.replaceAll("\u00a7.", ""));
		}
	};

	public Server() {
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				server.console(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Reads the plugin.yml that the loader holds, creates the main class, registers its commands, enables it. */
	public void load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File("plugins", (String) description.get("name")), loader);
		if (description.get("commands") instanceof Map) {
			for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
				commands.put(command.toString().toLowerCase(), plugin);
			}
		}
		plugins.add(plugin);
		plugin.onEnable();
	}

	/** Disables every plug-in, as at server stop. */
	public void stop() {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	/** One console line: join NAME, quit NAME, op NAME, NAME /command args..., stop, or a console command. */
	public void console(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		if (words.length == 2 && words[1].startsWith("/")) {
			Player player = Bukkit.getPlayer(words[0]);
			if (player == null) {
				System.out.println(words[0] + " is not online");
			} else {
				dispatchCommand(player, words[1].substring(1));
			}
		} else if (words.length == 2 && words[0].equals("join")) {
			Player player = player(words[1]);
			player.online = player.played = true;
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words.length == 2 && words[0].equals("quit")) {
			player(words[1]).online = false;
		} else if (words.length == 2 && words[0].equals("op")) {
			player(words[1]).op = true;
		} else if (line.trim().equals("stop")) {
			stop();
			System.exit(0);
		} else if (!line.isBlank()) {
			dispatchCommand(console, line.trim());
		}
	}

	/** A plug-in's command goes to its onCommand; give NAME ITEM fills the player's first empty slot. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		System.out.println(sender.getName() + " issued server command: /" + commandLine);
		String[] words = commandLine.split("\\s+");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin != null) {
			return plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
		Player target = words[0].equalsIgnoreCase("give") && words.length > 2 ? Bukkit.getPlayer(words[1]) : null;
		if (target != null) {
			ItemStack[] slots = target.getInventory().getContents();
			int slot = Arrays.asList(slots).indexOf(null);
			if (slot >= 0) {
				slots[slot] = new ItemStack(new Material(words[2]));
			}
			return true;
		}
		System.out.println("Unknown command: " + words[0]);
		return false;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	/** The player of that name, ignoring case, known from now on. */
	Player player(String name) {
		return players.computeIfAbsent(name.toUpperCase(), key -> new Player(name));
	}
}
