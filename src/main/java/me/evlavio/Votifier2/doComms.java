/*
 * Handles one vote connection: it reads a single colon-separated line of mode, site, player and
 * password, checks it, and sends back a status line for each outcome it handles before the socket
 * is closed. It first restarts the Sentury thread held in Data if that thread has stopped. Test
 * mode replies once the password matches. Normal mode finds the player online or offline, applies
 * the hour-based vote window kept in Data.users, and then either runs each command in Data.execute
 * for an online player with enough free space or adds to a pending count in Data.rewards.
 */
package me.evlavio.Votifier2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Owns the socket passed to its constructor; run closes it in its finally block whatever path the
 * vote takes.
 */
class doComms implements Runnable {

    private Socket socket;
    public static final long HOUR = 3600*1000; // in milli-seconds.

    /*
     *
     * Handle votes from all sites
     *
     * 
     */
    doComms (Socket socket) {
        this.socket = socket;
    }

    @Override

    public void run() {
        try {

            // Declare Variables

            final InetAddress inetAddress = this.socket.getInetAddress();
            System.out.println("New connection made from " + inetAddress.getHostAddress() + '\n');
            String mode = "";
            String vsite = "";
            String playern = "";
            String password = "";

            // Autoflush is on, so each println reaches the client at once without an explicit
            // flush.
            final PrintWriter out = new PrintWriter(this.socket.getOutputStream(), true);
            final BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

            // Make sure the Sentury thread is running

            System.out.println("********* VoteListener CHECKING SENTURY");

            // Data.SenturyThread must already hold a Thread. A finished one is replaced and stored
            // back in Data, so later connections check the new thread.
            if (!Data.SenturyThread.isAlive()) {
                System.out.println("********* SENTURY STARTING");

                Data.SenturyThread = new Thread(new Sentury());
                Data.SenturyThread.start();
            } else {
                System.out.println("********* SENTURY is RUNNING");
            }

            // Begin reading data input stream from port

            try {

                String inputLine;
                // Only the first line is read; it is null if the client closes without sending
                // anything.
                inputLine = in.readLine();

                // Log the vote line with the password field masked
                final String loggedLine = inputLine == null ? null : inputLine.replaceFirst("^((?:[^:]*:){3}).*$", "$1****");
                // The mask keeps the first three colon-ended fields, so "normal:site:Steve:secret"
                // is logged as "normal:site:Steve:****". A line with fewer than three colons
                // doesn't match and is printed as it is.
                System.out.println(loggedLine);

                // Done with reading stream

                System.out.println("New Vote: " + loggedLine + "\r\n");

                // A null line throws NullPointerException here. Fewer than four fields, including
                // a trailing empty password, throws ArrayIndexOutOfBoundsException when the fields
                // are read. Both land in the general handler, which logs the error and sends no
                // reply. Any fields after the fourth are ignored.
                final String[] vote = inputLine.split(":");

                mode = vote[0].trim();
                vsite = vote[1].trim();
                playern = vote[2].trim();
                password = vote[3].trim();

                // Check for packet integrity

                if (mode == null || vsite == null || playern == null || password == null) {

                    inputLine = "Bad Packet";
                    out.println(inputLine + "\r\n");

                    if (Data.debug) {
                      System.out.println("Respose '" + inputLine + "' sent\r\n");
                    }

                    return;
                }

                // Check vote mode

                if (!(mode.equalsIgnoreCase("normal") || mode.equalsIgnoreCase("test"))) {
                    // Only "normal" or "test", in any letter case, are accepted.
                    inputLine = "Bad Vote Mode";
                    out.println(inputLine + "\r\n");

                    if (Data.debug) {
                        System.out.println("Respose '" + inputLine + "' sent\r\n");
                    }

                    return;
                }

                // Test if password matches

                if (!TestPassword(password)) {
                    inputLine =  "Bad Password";
                    out.println(inputLine + "\r\n");

                    if (Data.debug) {
                      System.out.println("Respose '" + inputLine + "' sent\r\n");
                    }

                    return;
                }

            // If test mode, do not continue

                if (mode.equalsIgnoreCase("test")) {

                    // Test mode stops here, so a test touches no player data and grants no reward.
                    inputLine =  "Test success";
                    out.println(inputLine + "\r\n");
                    if (Data.debug) {
                      System.out.println("Respose '" + inputLine + "' sent\r\n");
                    }

                return;
                }

                // Test if player is online

                OfflinePlayer player = Bukkit.getPlayer(playern);
                // inputLine doubles as a marker: its text later chooses between the online and the
                // offline reward branch.
                inputLine = "Success Player found online";
                // Player is offline, lets test if they exist

                if (player == null) {

                  // Retrieve offline player
                  player = Bukkit.getOfflinePlayer(playern);
                  inputLine = "Success Player found offline";
                }

                // Player must have joined the server before

                if (player == null || !player.hasPlayedBefore()) {

                    // A name that has never joined the server is rejected before any vote state
                    // changes.
                    inputLine =  "No Such Player";
                    out.println(inputLine + "\r\n");

                    if (Data.debug) {
                        System.out.println("Unknown Player");
                    }

                    return;
                }

                // Use the player's upper-cased name as the key

                final String PlayerName = player.getName().trim().toUpperCase();

                // Initialise the vote reward counter

                int treward = 0;
                // This time becomes the player's stored last vote when protection is on.
                final Calendar now = Calendar.getInstance();

                // A protect value of zero or less skips the window, and Data.users is then never
                // updated.
                if (Data.protect > 0) {
                    if (Data.debug) {
                    System.out.println("Protection mode is ON! : " + Data.protect + " hours between votes.");
                    }

                    if (Data.users.containsKey(PlayerName)) {
                        if (Data.debug) {
                            System.out.println("Player found in protection.");
                        }
                        final Calendar Lastvote = Data.users.get(PlayerName);

                        // Hours are truncated. With protect 24, a vote 23h59m after the last gives
                        // 23, which is rejected; a vote at 24h gives 24, which is accepted.
                        if (getTimeDiff(Lastvote.getTime(), now.getTime()) < Data.protect) {
                            inputLine =  "User Already Voted";
                            out.println(inputLine + "\r\n");

                            if (Data.debug) {
                              System.out.println("Respose '" + inputLine + "' sent\r\n");
                            }

                        return;
                        }

                    }

                    // Clearing every key that matches while ignoring case, before the put, leaves
                    // one entry per player under the upper-cased name.
                    this.removesecure(PlayerName);
                    Data.users.put(PlayerName, now);

                }

                if (inputLine.equalsIgnoreCase("Success Player found online")) {
                    final Player player1 = Bukkit.getPlayer(PlayerName);
                    treward = 1;
                    // The player needs at least one free slot per configured command, as counted
                    // by Votifier2.icount, or nothing is run.
                    final int rewardcount = Data.execute.length;

                    // treward starts at 1, so this loop body runs exactly once.
                    do {

                        int invspace=Votifier2.icount(player1);

                    if (invspace >= rewardcount) {

                        for (String s: Data.execute) {
                            // <name> is replaced in any letter case with the upper-cased player
                            // name.
                            s = s.replaceAll("(?i)<name>", PlayerName);
                            Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), s);

                        }

                        // Pending rewards are cleared once this vote's commands have run.
                        removeplayer(PlayerName);
                    } else {
                        // This stores 1 and replaces any count already held for the player.
                        Data.rewards.put(PlayerName, 1);
                        SendAlert("You have run out of bag space.\nYou still have a vote reward to collect.\nClear your inventory then type:\n/votecollect" ,player1);
                    }
                    treward--;
                    } while (treward >0);

                    inputLine = "Vote processed okay";
                    out.println(inputLine + "\r\n");

                    if (Data.debug) {
                      System.out.println("Respose '" + inputLine + "' sent\r\n");
                    }

                    return;
                }

                // The offline branch adds to the pending count. A stored 2 is read, the entry is
                // removed (along with any key that differs only in case), and 3 is put back.
                if (inputLine.equalsIgnoreCase("Success Player found offline")) {

                    // Check to see if the user already voted, and add to it
                    if (Data.rewards.containsKey(PlayerName)) {
                        treward = Data.rewards.get(PlayerName);
                        if (Data.debug) {
                        System.out.println(PlayerName + " already has " + treward + " votes.");
                        }
                        removeplayer(PlayerName);
                    }

                    treward++;

                    Data.rewards.put(PlayerName, treward);

                }

                System.out.println("Vote processed okay.\r\n");

                /*
                 *
                 * Send response to server
                 *
                 */

                inputLine = "Vote processed okay";
                out.println(inputLine + "\r\n");

                if (Data.debug) {
                  System.out.println("Respose '" + inputLine + "' sent\r\n");
                }

            return;

            } catch (IOException e) {
                // Neither error path sends a reply; the client only sees the socket close.
                System.out.println("IOE Oh no, something went very wrong : " + e.getMessage());
                return;
            } catch (Exception e) {
                System.out.println("General Oh no, something went very wrong : " + e.getMessage());
                return;
            } finally {
                // Closing the socket closes its streams too, on every path.
                this.socket.close();
            }

        } catch (IOException e) {
            // Catches IOExceptions from opening the streams and from closing the socket.
            System.out.println(e.toString() + '\n');
        }

    }

// Returns the absolute difference between two dates in whole hours

    public Integer getTimeDiff(final Date dateOne, final Date dateTwo) {
    // The absolute value makes the order of the two dates irrelevant.
    final long timeDiff = Math.abs(dateOne.getTime() - dateTwo.getTime());
    // toHours truncates: 7,200,000 ms gives 2, and 5,399,999 ms (just under 1.5 hours) gives 1.
    return (int) TimeUnit.MILLISECONDS.toHours(timeDiff);

    }

    public boolean TestPassword(final String password) {
        // Both sides are trimmed and compared ignoring case; Data.password must not be null.
        if (password.trim().equalsIgnoreCase(Data.password.trim())) { return true; }
        return false;
    }

    /**
     * The player must be non-null; the message is framed by two gold lines.
     */
    public void SendAlert(final String msg, final Player player) {
        player.sendMessage(ChatColor.GOLD + "*****************************************");
        player.sendMessage(ChatColor.AQUA + msg);
        player.sendMessage(ChatColor.GOLD + "*****************************************");

    }
    //Removes the player from the rewards list, using the iterator so entries can be removed while looping
    public void removeplayer(final String pTo) {

        // Removing through the iterator avoids a ConcurrentModificationException. Because matching
        // ignores case, every case variant of the name is removed.
        final Iterator<String> i = Data.rewards.keySet().iterator();

        while (i.hasNext()) {

            final String next = i.next();

            if (next.equalsIgnoreCase(pTo)) {

                System.out.println("Removing : " + next);

                i.remove();
            }
        }

    }
    //repeating the removeplayer but for the "secure" list
    public void removesecure(final String pTo) {

        // Same case-insensitive removal as removeplayer, applied to the last-vote times in
        // Data.users.
        final Iterator<String> i = Data.users.keySet().iterator();

        while (i.hasNext()) {

            final String next = i.next();

            if (next.equalsIgnoreCase(pTo)) {

                System.out.println("Removing : " + next);

                i.remove();
            }
        }

    }

    /**
     * Unlike the removal methods, this lookup uses the exact key, so pTo must be in the stored
     * upper-case form to be found.
     */
    public void totalvotes(final String pTo) {
        if (Data.rewards.containsKey(pTo)) {
            System.out.println(pTo + " now has " +Data.rewards.get(pTo) + " to collect.");
            } else {
            System.out.println(pTo + " has no vote rewards to collect.");
            }
    }

}
