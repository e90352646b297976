package me.evlavio.Votifier2;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class Data {
	/**
	 * Reset to false on each enable and set true only when the config's debug key is true.
	 */
	public static boolean debug = false;//Set to true in config
	public static Map<String,Boolean> verify = new HashMap<String,Boolean>();
	public static String header = ChatColor.WHITE + "[" + ChatColor.GOLD + "Votifier2" + ChatColor.WHITE + "] ";//The header used for sending chat from this plugin
	public static Timer MainSentury = new Timer();
	public static File configFile;
	public static FileConfiguration config;
	public static String ip;//IP of Machine, loaded from config
	public static String port;//Port number that votifier lisitngs on, loads from config
	public static String password;//Password, loads from config
	public static Integer protect;//loads from config
	public static String[] execute;//This is the list of the commands to be executed by passing a string,
	//each line inside execute.ini will be a string in this array
	public static ConcurrentMap<String, Calendar> users= new ConcurrentHashMap<String, Calendar>();//Used to store the player name and the calendar object
	/**
	 * Keys are player names upper-cased and trimmed. A key is present only while rewards remain.
	 */
	public static ConcurrentMap<String, Integer> rewards= new ConcurrentHashMap<String, Integer>();//Used to store the player name and the number of vote rewards to collect
	public static Boolean okay= true;//Set to false when saving the data on disable fails
	/**
	 * Read only after each full save-and-sleep pass, so clearing it stops the loop after the
	 * current sleep.
	 */
	public static volatile Boolean Monitor = true;//Keeps the Sentury save loop running
	/**
	 * Seconds between saves. The Sentury key in the config overrides this, and its default there
	 * is 10.
	 */
	public static Integer savetime = 30;//Time between saving backups, in seconds, loads from config
	/**
	 * Replaced by Sentury with a new listener thread whenever this one is no longer alive.
	 */
	public static Thread VoteThread; 
	public static Thread SenturyThread;
}
