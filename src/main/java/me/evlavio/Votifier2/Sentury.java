/*
 * Runs in the background and saves the rewards and users maps to rewards.bin and users.bin in the
 * server's working directory, then restarts the vote listener thread if it has ended, then sleeps.
 * Because the loop is a do-while, one full pass always runs, and Data.Monitor is re-checked only
 * after each sleep.
 */
package me.evlavio.Votifier2;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class Sentury implements Runnable{
	public void run() {
	do{
		if(Data.debug)System.out.println("Sentury Working");
		if(Data.debug)System.out.println("Sentury Running @ "+System.currentTimeMillis());
		if(Data.debug)System.out.println(System.currentTimeMillis() + " TASK Sentury Running");
		if(Data.debug)System.out.println("** [Saving] Rewards.bin");
		try {
			save("rewards.bin", Data.rewards);
		} catch (Exception e) {
			if(Data.debug)System.out.println("Rewards write failed.");
			e.printStackTrace();
		}
		if(Data.debug)System.out.println("** [Saving] Rewards.bin - SAVED");
		
		if(Data.debug)System.out.println("** [Saving] Users.bin");
		try {
			save("users.bin", Data.users);
		} catch (Exception e) {
			if(Data.debug)System.out.println("Usres write failed.");
			e.printStackTrace();
		}
		if(Data.debug)System.out.println("** [Saving] Users.bin - SAVED");
		// When the listener thread has died, for example because binding or accept failed, a fresh
		// MainSocket thread replaces it, so the listener is retried once per save interval.
		if(!Data.VoteThread.isAlive()){
			Data.VoteThread.interrupt();
	    	Data.VoteThread = new Thread(new MainSocket());
	    	Data.VoteThread.start();
		}
		if(Data.debug)System.out.println(System.currentTimeMillis() + " Scheduling " + Data.savetime + " seconds from now");
		try {
			// savetime is in seconds, so the config default of 10 sleeps 10000 ms; an interrupt
			// only cuts the sleep short.
			Thread.sleep(Data.savetime*1000);
		} catch (InterruptedException e) {
			if(Data.debug)System.out.println("Sleep failed.");
			e.printStackTrace();
		}
		
	}while(Data.Monitor);
	}
	public static void save(String path, Object obj) throws Exception{
	    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(path))) {
	    oos.writeObject(obj);
	    oos.flush();
	    }
	}
}
