package me.evlavio.Votifier2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class MainSocket implements Runnable{
	public void run() {
		try
		{
			int port = Integer.parseInt(Data.port);
			InetAddress ip = InetAddress.getByName(Data.ip);
			   int i = 0, maxConnections = 0;
			   // Backlog of 50, bound only to the configured address.
			   // Closed when accept fails, so a restarted listener can bind the port again.
			   try (ServerSocket listener = new ServerSocket(port, 50 , ip))
			   {
			   System.out.println("Vote listening on " + Data.ip + ":" + Data.port);
			   // With maxConnections at 0 this accepts forever, one thread per connection.
			   while(i++ < maxConnections || maxConnections == 0)
			   {
			      new Thread(new doComms(listener.accept())).start();
			   }
			   }
		}catch(IOException ioe)
		{
			System.out.println("Vote listener stopped on " + Data.ip + ":" + Data.port + " : " + ioe.getMessage());
		}
	}
}
