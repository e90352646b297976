/*
 * A Bukkit plugin entry point. onEnable prepares config.yml, copies its settings into Data's
 * static fields, reads execute.ini as the list of reward commands, loads both maps from their .bin
 * files, and then starts the Sentury save loop and the socket listener. Reward counts are keyed by
 * the player name, upper-cased and trimmed. Joining players are told their count, and /votecollect
 * runs every execute command once per reward while enough inventory slots are empty. Ops edit the
 * users map, and onDisable stops the loop and writes both maps a final time.
 */
package me.evlavio.Votifier2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Votifier2 extends JavaPlugin implements Listener{
	
    public void onEnable(){
    	System.out.print("[Votifier2] Plugin Loading!");
    	saveDefaultConfig();
    	prepConfig();
		
    	this.getServer().getPluginManager().registerEvents(this, this);
		Data.debug = false;
		Data.ip = getConfig().getString("ip");
		Data.port = getConfig().getString("port");
		Data.password = getConfig().getString("password");
		// debug is reset to false first, so only a true config value turns it on for this enable.
		if(getConfig().getBoolean("debug")){Data.debug = true;}
		Data.protect = getConfig().getInt("protect");
		// The "Sentury" key is the number of seconds between background saves; prepConfig adds 10
		// when the key is missing.
		Data.savetime = getConfig().getInt("Sentury");
		Data.Monitor = true;
		
		// The path is relative to the server's working directory; each line of the file becomes
		// one console command run per collected reward.
		Path filePath = new File("plugins/Votifier2/execute.ini").toPath();
	    Charset charset = Charset.defaultCharset();
	    try {
			List<String> stringList = Files.readAllLines(filePath, charset);
			Data.execute = stringList.toArray(new String[]{});
		} catch (IOException e) {
			e.printStackTrace();
			System.out.print("Cound not find plugins/Votifier2/execute.ini");
		}
    	// The maps must be loaded before the threads start, because Sentury writes whatever
    	// Data.rewards and Data.users hold on its first pass.
    	LoadData();
    	Data.SenturyThread = new Thread(new Sentury());
    	Data.SenturyThread.start();
    	Data.VoteThread = new Thread(new MainSocket());
    	Data.VoteThread.start();
    	System.out.print("[Votifier2] Plugin Enabled!");
    }
    public void onDisable(){
    	System.out.println("[Votifier2] Plugin UnLoading...");
    	// Clearing Monitor lets the Sentury loop end after its current sleep; the maps are written
    	// here once more.
    	Data.Monitor = false;
    	try {
			save("rewards.bin", Data.rewards);
			save("users.bin", Data.users);
	    	// The maps are nulled only after both writes succeed; if either write throws, okay is
	    	// set to false and the maps are kept.
	    	Data.rewards = null;
	    	Data.users = null;
		} catch (Exception d1) {
			System.out.println("Oh no, something went very wrong, A Restart is in order!! Votes will not work until then : " + d1.getMessage());
			Data.okay = false;
			d1.printStackTrace();
			return;
		}
    	
    	System.out.println("[Votifier2] Plugin UnLoaded...");
    }
    
    /**
     * If reading a .bin file fails, whether it is missing or unreadable, the map currently in
     * memory is written to that file and read back. On a first run this creates the file from the
     * empty map that Data starts with, and a second failure is ignored, leaving the map as it was.
     */
    public void LoadData(){
    	//VoteRewards
		try {
			Data.rewards = loadSI("rewards.bin");
		} catch (Exception e) {
			try {
				save("rewards.bin", Data.rewards);
				 Data.rewards = loadSI("rewards.bin");
			} catch (Exception d) {
			}
		}
		//VoteUsers
    	try {
    		Data.users = loadSD("users.bin");
    	} catch (Exception e) {
    		try {
				save("users.bin", Data.users);
				Data.users = loadSD("users.bin");
    		} catch (Exception d) {

    		}
		}
    }

    /**
     * Overwrites the file at the given path, relative to the working directory, with one
     * serialized object.
     */
    public static void save(String path, Object obj) throws Exception{
	    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path))) {
	    oos.writeObject(obj);
	    oos.flush();
	    }
	}
	/**
	 * Reads one serialized object and casts it unchecked, so a file holding another map type only
	 * fails later, when its entries are used.
	 */
	@SuppressWarnings("unchecked")
	public static ConcurrentMap<String,Integer> loadSI(String path) throws Exception{
	    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path));
	    Object result = ois.readObject();
	    ois.close();
	    return (ConcurrentMap<String,Integer>)result;
	}
	@SuppressWarnings("unchecked")
	public static ConcurrentMap<String,Calendar> loadSD(String path) throws Exception{
	    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(path));
	    Object result = ois.readObject();
	    ois.close();
	    return (ConcurrentMap<String,Calendar>)result;
	}
	/**
	 * Names are upper-cased and trimmed, so "steve" and "Steve " share the key "STEVE".
	 */
	@EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
	   public void Join(PlayerJoinEvent event) {
	        final Player player = event.getPlayer();
	        String PlayerName = player.getName().toUpperCase().trim();
	        System.out.println(PlayerName + " Has joined");
	        // Prints "null" when the player has no entry.
	        System.out.println(PlayerName + " Has " + Data.rewards.get(PlayerName) + " to collect");
	        if(Data.rewards.containsKey(PlayerName)){
	        	SendAlert("You have " + this.totalvotes(player) + " vote rewards to collect\nClear your inventory then type:\n/votecollect", player);
	        	return;
	        }else{
	        	SendAlert("  You have no vote rewards to collect.", player);
	        }
	   }
	    
	    /**
	     * Returns the count as text, or "0" when there is no entry; voterewards parses it back
	     * into an int.
	     */
	    public String totalvotes(Player pTo){
	    	String PlayerName = pTo.getName().toUpperCase().trim();
	    	if(Data.rewards.containsKey(PlayerName)){
	    		return ""+Data.rewards.get(PlayerName);
	    	}
	    	return "0";
	    }
	   /**
	    * Only Player senders are handled, and every path returns true, so Bukkit never prints a
	    * usage message.
	    */
	   public boolean onCommand(CommandSender sender,Command cmd, String label,String[] args){
	     	  if (sender instanceof Player){
	     		  Player player=(Player)sender;
	     		  String PlayerName = player.getName().toUpperCase().trim();
	     		  if (label.equalsIgnoreCase("votecollect")) {
	     			  if(Data.rewards.containsKey(PlayerName)){
	     				  int treward = Data.rewards.get(PlayerName);
	     		    	  int tvotes = treward;
	     				  // Each reward needs at least as many empty slots as there are commands,
	     				  // and icount is re-read on each pass, because the commands may fill
	     				  // slots. With 3 commands, 5 rewards and 7 empty slots, where each pass
	     				  // fills 3 slots, the loop runs at 7 and at 4 empty slots and stops at 1,
	     				  // leaving treward at 3.
	     				  int rewardcount = Data.execute.length;
	     				  int count = 1;
	     				  while(icount(player) >= rewardcount){
	     		     		  for (String s : Data.execute) {
	     		     			  // <name> is matched in any case and replaced by the upper-cased name;
	     		     			  // the rest of the command keeps its case.
	     		     			  s = s.replaceAll("(?i)<name>", PlayerName);
	     		     			  Bukkit.getServer().dispatchCommand( Bukkit.getServer().getConsoleSender(), s );
	     		     		  }
	     		     		  
	     		     		  this.SendAlert("Vote Reward " + count + " of " + tvotes + " has been collected.", player);
	     					  treward--;
	     					  count++;
	     					  // When every reward has been collected, the entry is removed and the
	     					  // method returns at once.
	     					  if(treward <= 0){
	     						  this.removeplayer(PlayerName);
	     						  return true;
	     					  }
	     				  }
	     				  // The entry is replaced with the remaining count; if the loop never ran,
	     				  // treward still equals the original count.
	     				  this.removeplayer(PlayerName);
	     				  Data.rewards.put(PlayerName, treward);
	     				  this.SendAlert("You have run out of bag space.\nYou have " + treward + " vote rewards still to collect.\nClear your inventory then type:\n/votecollect", player);
	     				  return true;
	     			  }else{
	     				  this.SendAlert("  You have no vote rewards to collect.", player);
	     				  return true;
	     			  }
	     		  }
	     		  if (label.equalsIgnoreCase("voterewards")) {
	     			 int tvotes = Integer.parseInt(this.totalvotes(player));
	     			  if(tvotes > 0){
	     				  this.SendAlert("You have " + tvotes + " vote rewards to collect\nClear your inventory then type:\n/votecollect", player);
	     			  }else{
	     				  this.SendAlert("You have " + tvotes + " vote rewards to collect", player);
	     			  }
	     			  
		 	    		return true;
		 	    	}
	     		  // Non-ops who send these commands get no reply, because the method falls through
	     		  // to return true.
	     		  if(player.isOp()){
	     			  if (label.equalsIgnoreCase("voteremove")) {
	     				  if (args.length < 1) {
	     					  sender.sendMessage(Data.header + "Usage: /voteremove <player|ip>");
	     					  return true;
	     				  }
	     				  // users is keyed by the named player's name upper-cased and trimmed, as in doComms.
	     				  if(Data.users.containsKey(args[0].toUpperCase().trim())){
	     					  player.sendMessage("voteremove");
	     					  Data.users.remove(args[0].toUpperCase().trim());
	     				  }
	     				  
	     				  	return true;
	     			  }
	     			  if (label.equalsIgnoreCase("voteadd")) {
	     				  if (args.length < 1) {
	     					  sender.sendMessage(Data.header + "Usage: /voteadd <player|ip>");
	     					  return true;
	     				  }
	     					  player.sendMessage("voteadd");
		     				  Calendar cal = Calendar.getInstance();
		     				  // Stores the current time under the argument as given, so any
		     				  // string, including an IP, can be added.
		     				  Data.users.put(args[0].toUpperCase().trim(),cal);
	     				  
	     				  	return true;
	     			  }
	     		  }
	     	  }
	 		return true;
	     }
		/**
		 * Removes every key that equals pTo, ignoring case, through the key-set iterator, which
		 * ConcurrentHashMap supports during concurrent updates.
		 */
		public void removeplayer(String pTo) {
			Iterator<String> i = Data.rewards.keySet().iterator();
		    
		    while(i.hasNext()){
		        String next = i.next();
		    
		        if(next.equalsIgnoreCase(pTo)){
		           System.out.println("Removing : " + next);
		           i.remove();
		    
		        }
		    }
		}
		public void SendAlert(String msg, Player player) {
	        player.sendMessage(ChatColor.GOLD + "*****************************************");
	        player.sendMessage(ChatColor.AQUA +  msg);
	        player.sendMessage(ChatColor.GOLD + "*****************************************");
		}
		/**
		 * A slot counts as empty when getContents returns null or an AIR stack for it.
		 */
		public static Integer icount(Player player) {
		    int count = 0;
		    for (ItemStack i : player.getInventory().getContents())
		        if (i == null)
		            count++;
		        else if (i.getType() == Material.AIR)
		            count++;
		    return count;
		}
		/**
		 * onEnable first calls getConfig() after this runs, so Bukkit loads the file as saved
		 * here, with the missing keys filled in.
		 */
		public void prepConfig() //Funciton called to prep config
		{
			//Prepare config file and check that its contents are correct
			Data.configFile = new File(this.getDataFolder(),"config.yml");
			try 
			{
				firstRun(Data.configFile,"config.yml"); //Creates File if it does not exist
			}catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			//Setup the Config
			Data.config = new YamlConfiguration(); 
			loadYaml(Data.configFile, Data.config);
			
			//Set the default config options
			Map<String,Object> configParams = new HashMap<String, Object>(); 
			//Set the options for config
			configParams.put("ip", "127.0.0.1");
			configParams.put("port", "8192");
			configParams.put("password", "My@w3s0m3pa55w0rd");
			configParams.put("protect", 0);
			configParams.put("debug", true);
			configParams.put("Sentury", 10);
			setDefaultValues(Data.config, configParams);
			saveYaml(Data.configFile, Data.config); //Save the config file
		}
		
		/**
		 * Copies the bundled resource only when the file is absent, so an existing config is never
		 * overwritten.
		 */
		private void firstRun(File file,String filename) throws Exception 
		{
			//Check if File exists, if not create it with getonResouce
			if(!file.exists()) 
			{
				file.getParentFile().mkdirs(); //Make diretories if required
				copy(getResource(filename),file); //get the file from resources and copy to new file
			}
		}
		
		/**
		 * Copies in 1024-byte chunks until read returns -1; the streams are closed only when no
		 * exception is thrown.
		 */
		private void copy(InputStream in,File file) 
		{
			try 
			{
				OutputStream out = new FileOutputStream(file); //Open a new file stream 
				byte[] buf = new byte[1024]; //Buffer to get and send data (1024 bytes at a time)
				int len; //Length of buffer
				
				while((len=in.read(buf)) > 0)
				{ //While there is data left in buffer
					out.write(buf, 0, len); //Write buffer to new file
				}
				out.close(); //Close file write
				in.close();	//Close file read
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		/**
		 * Besides writing the config, this extracts the bundled execute.ini when it is absent, so
		 * onEnable can read it right after prepConfig.
		 */
		public void saveYaml(File file,FileConfiguration configuration) //This function is called ot save config files, or any file usning a Filefig system
		{
			try 
			{
				configuration.save(file); //Saves the config to the choosen file
				File f = new File("plugins/Votifier2/execute.ini");
				if(!f.exists()){
					saveResource("execute.ini", false);
				}
			} catch (IOException e) 
			{
				e.printStackTrace();//If an exception is caught, this is printed to the console
			}
		}
		
		public void loadYaml(File file,FileConfiguration configuration) //This funciton is called to load yaml files
		{
			try 
			{
				configuration.load(file); //Loads the file into memory
			} catch (Exception e) {e.printStackTrace();//If an exception is caught, this is printed to the console
			}
		}
		//Funciton is for the settings to be set
		public void setDefaultValues(FileConfiguration config,Map<String,Object> configParams) 
		{
			if(config == null)
			{
				return;
			}
			
			for(Map.Entry<String, Object> e: configParams.entrySet()) 
			{
				if(!config.contains(e.getKey())) 
				{
					config.set(e.getKey(), e.getValue());
				}
			}
		}
		
		//Simple Generic object reading and writing via Object file streams.
		public static <DObject> void save(DObject obj,String SavePath) throws Exception
		{
			// The object comes first here, unlike save(String,Object); the calls above pass the
			// path first, and since the maps are not Strings they resolve to save(String,Object).
			ObjectOutputStream ObjectToSave = new ObjectOutputStream(new FileOutputStream(SavePath));
			ObjectToSave.writeObject(obj);
			
			//close any opened connection
			ObjectToSave.flush();
		    ObjectToSave.close();
		}
		
		@SuppressWarnings("unchecked")
		public static <DObject> DObject load(String SavePath) throws Exception
		{
			// The cast to DObject is unchecked, so a type mismatch only appears where the caller
			// assigns or uses the result.
			ObjectInputStream ObjectToLoad = new ObjectInputStream(new FileInputStream(SavePath));
			DObject result =  (DObject) ObjectToLoad.readObject();
			ObjectToLoad.close();
			return result;
		}

}
