/*
 * Tests the Votifier2 plug-in end to end by loading it into the server from stubs, then driving it
 * with console lines and with vote lines sent over a socket. The two @BeforeEach methods capture
 * System.out and reset the data folder, the saved maps and the port. Each test then calls start
 * once, before console or vote, and stop needs the server that start made. Assertions read the
 * printed output, the static maps of Data and the files written to disk.
 */
package me.evlavio.Votifier2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in in the stand-in server of stubs/, loaded from plugin.yml as at start, in
 * target/server.
 */
class Votifier2Test {
	/**
	 * Must match the data folder the server builds from plugins/ and the plug-in's name.
	 */
	static final File folder = new File("plugins/Votifier2");
	static final PrintStream realOut = System.out;
	/**
	 * Collects everything printed, player messages and issued commands included, since the server
	 * prints both to System.out.
	 */
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	Server server;
	int port;

	@BeforeEach
	void emptyOutput() throws Exception {
		System.setOut(new PrintStream(output, true));
	}

	@BeforeEach
	void emptyFiles() throws Exception {
		folder.mkdirs();
		// Deleting it makes each start write the file fresh from the lines given there.
		new File(folder, "config.yml").delete();
		// Empty maps are saved so the plug-in starts with no rewards or vote times left by an
		// earlier test.
		Votifier2.save("rewards.bin", new ConcurrentHashMap<String, Integer>());
		Votifier2.save("users.bin", new ConcurrentHashMap<String, Object>());
		// Port 0 asks the system for a free port, and the socket is closed at once so that the
		// listener can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
	}

	@AfterEach
	void stop() throws Exception {
		// The save loop is ended first, so that only onDisable saves the maps it clears.
		Data.Monitor = false;
		// The interrupt ends the thread if it is waiting, and join then waits until it has
		// finished.
		Data.SenturyThread.interrupt();
		Data.SenturyThread.join();
		server.stop();
		System.setOut(realOut);
	}

	/** Writes config.yml with the test's port and the lines given, then enables the plug-in. */
	void start(String config) throws Exception {
		// The port is quoted, so getString("port") reads it back as text; any extra lines, such as
		// "protect: 2\n", come after the fixed ones.
		Files.writeString(new File(folder, "config.yml").toPath(), "port: '" + port + "'\ndebug: false\nSentury: 1\n" + config);
		// The constructor sets Bukkit.server to this instance, so the plug-in's static Bukkit
		// calls reach it.
		server = new Server();
		// The test class loader holds plugin.yml and the plug-in's classes, so no jar is needed.
		server.load(getClass().getClassLoader());
	}

	/** Console lines, as typed into the server; returns what they printed. */
	String console(String... lines) throws Exception {
		// Reset first, so the result holds only what these lines printed.
		output.reset();
		for (String line : lines) {
			server.console(line);
		}
		return output.toString();
	}

	/**
	 * Sends one vote line to the listener, as a server-list site does; returns the answer's first
	 * line. Reads to the end, so a connection that the listener leaves open times out.
	 */
	String vote(String line) throws Exception {
		// Up to 51 connects, 100 ms apart, because the listener may bind after start returns or
		// while it is being restarted.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket(Data.ip, port)) {
				// A listener that never closes the connection makes readAllBytes fail after 5 s
				// instead of hanging the test.
				socket.setSoTimeout(5000);
				new PrintWriter(socket.getOutputStream(), true).println(line);
				return new String(socket.getInputStream().readAllBytes()).lines().findFirst().orElse(null);
			} catch (ConnectException notListeningYet) {
				if (tries == 50) {
					throw notListeningYet;
				}
				Thread.sleep(100);
			}
		}
	}

	static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty strings, so a match at the end counts:
		// "a/x/x" split on "/x" gives three parts, that is 2 matches.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void enableWritesMissingKeysAndKeepsEditedOnes() throws Exception {
		new File("rewards.bin").delete();
		new File("users.bin").delete();
		start("password: secret\n");
		YamlConfiguration config = new YamlConfiguration();
		config.load(new File(folder, "config.yml"));
		assertEquals("secret", config.getString("password"));
		assertFalse(config.getBoolean("debug"));
		assertEquals("127.0.0.1", config.getString("ip"));
		assertEquals(0, config.getInt("protect"));
		assertEquals(1, config.getInt("Sentury"));
		assertEquals(String.valueOf(port), config.getString("port"));
		assertTrue(new File(folder, "execute.ini").exists());
		assertTrue(new File("rewards.bin").exists() && new File("users.bin").exists());
	}

	@Test
	void joinTellsHowManyRewardsWait() throws Exception {
		start("");
		// Keys are upper-cased names, so joining as Alex finds ALEX.
		Data.rewards.put("ALEX", 2);
		assertTrue(console("join Alex").contains("[to Alex] You have 2 vote rewards to collect"));
		assertTrue(console("join Steve").contains("[to Steve]   You have no vote rewards to collect."));
	}

	@Test
	void voterewardsTellsTheCount() throws Exception {
		start("");
		Data.rewards.put("STEVE", 3);
		console("join Steve");
		assertTrue(console("Steve /voterewards").contains("[to Steve] You have 3 vote rewards to collect"));
	}

	@Test
	void votecollectRunsExecuteIniPerRewardUntilTheBagIsFull() throws Exception {
		start("");
		Data.rewards.put("STEVE", 2);
		console("join Steve");
		// Each reward taken issues one give through execute.ini, so 2 rewards give 2 matches.
		assertEquals(2, count(console("Steve /votecollect"), "CONSOLE issued server command: /give STEVE diamond 1"));
		assertFalse(Data.rewards.containsKey("STEVE"));
		assertTrue(console("Steve /votecollect").contains("[to Steve]   You have no vote rewards to collect."));
		// The 2 diamonds plus 33 dirt fill 35 of the 36 slots, so of the next 3 rewards only 1
		// fits and 2 stay.
		for (int i = 0; i < 33; i++) {
			console("give Steve dirt");
		}
		Data.rewards.put("STEVE", 3);
		String collected = console("Steve /votecollect");
		assertEquals(1, count(collected, "/give STEVE diamond 1"));
		assertTrue(collected.contains("You have 2 vote rewards still to collect."));
		assertEquals(2, Data.rewards.get("STEVE"));
	}

	@Test
	void commandsFromTheConsoleChangeNothing() throws Exception {
		start("");
		Data.rewards.put("STEVE", 2);
		console("join Steve");
		// Sent by the console rather than by a player, so no give runs and the count stays 2.
		assertFalse(console("votecollect", "voterewards").contains("/give"));
		assertEquals(2, Data.rewards.get("STEVE"));
	}

	@Test
	void senturySavesAndRestartsTheListenerAndStopSavesForTheNextStart() throws Exception {
		// Holding the port makes the listener fail to bind at start, which the save loop should
		// report.
		ServerSocket taken = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		start("");
		Data.rewards.put("STEVE", 2);
		Integer saved = null;
		// Polls for up to 5 s; read errors are ignored because the file may be caught half
		// written.
		for (int i = 0; i < 50 && !Integer.valueOf(2).equals(saved); i++) {
			Thread.sleep(100);
			try {
				saved = Votifier2.loadSI("rewards.bin").get("STEVE");
			} catch (Exception partlyWritten) {
			}
		}
		assertEquals(2, saved);
		assertTrue(output.toString().contains("Vote listener stopped on 127.0.0.1:" + port + " : "));
		// Once the port is free, vote keeps retrying until the listener has bound again.
		taken.close();
		assertEquals("Test success", vote("test:site:Steve:" + Data.password));
		Data.rewards.put("STEVE", 3);
		// The 3 is set after the last check, so finding it after the restart shows the save made
		// when the plug-in is disabled.
		stop();
		emptyOutput();
		start("");
		assertTrue(console("join Steve").contains("You have 3 vote rewards to collect"));
	}

	@Test
	void voteLinesAreCheckedBeforeAnyReward() throws Exception {
		start("");
		assertEquals("Test success", vote("test:site:Steve:" + Data.password));
		// Only the modes test and normal are accepted.
		assertEquals("Bad Vote Mode", vote("fake:site:Steve:" + Data.password));
		assertEquals("Bad Password", vote("normal:site:Steve:wrong"));
		// A name that never joined has not played before, so the vote is refused.
		assertEquals("No Such Player", vote("normal:site:Nobody:" + Data.password));
		assertTrue(Data.rewards.isEmpty());
	}

	@Test
	void votesForAnOfflinePlayerWaitUnderTheUpperCasedName() throws Exception {
		start("");
		// Join then quit leaves Alice known but offline.
		console("join Alice", "quit Alice");
		assertEquals("Vote processed okay", vote("normal:site:Alice:" + Data.password));
		// The lower-case name adds to the same ALICE entry.
		assertEquals("Vote processed okay", vote("normal:site:alice:" + Data.password));
		assertEquals(2, Data.rewards.get("ALICE"));
		assertTrue(console("join Alice").contains("You have 2 vote rewards to collect"));
		assertEquals(2, count(console("Alice /votecollect"), "/give ALICE diamond 1"));
	}

	@Test
	void aVoteForAnOnlinePlayerRunsExecuteIniOnceOrWaitsWhenTheBagIsFull() throws Exception {
		start("");
		console("join Bob");
		output.reset();
		assertEquals("Vote processed okay", vote("normal:site:Bob:" + Data.password));
		assertEquals(1, count(output.toString(), "/give BOB diamond 1"));
		// 1 diamond plus 35 dirt fill all 36 slots, so the second vote is stored instead of given.
		for (int i = 0; i < 35; i++) {
			console("give Bob dirt");
		}
		output.reset();
		assertEquals("Vote processed okay", vote("normal:site:Bob:" + Data.password));
		assertEquals(0, count(output.toString(), "/give BOB diamond 1"));
		assertEquals(1, count(output.toString(), "You still have a vote reward to collect."));
		assertEquals(1, Data.rewards.get("BOB"));
	}

	@Test
	void protectionRefusesASecondVoteWithinProtectHoursOnly() throws Exception {
		start("protect: 2\n");
		console("join Carl", "quit Carl");
		assertEquals("Vote processed okay", vote("normal:site:Carl:" + Data.password));
		assertEquals("User Already Voted", vote("normal:site:Carl:" + Data.password));
		assertEquals(1, Data.rewards.get("CARL"));
		Calendar longAgo = Calendar.getInstance();
		// 150 minutes is past the 2 protect hours, so the next vote is accepted and renews the
		// time.
		longAgo.add(Calendar.MINUTE, -150);
		Data.users.put("CARL", longAgo);
		assertEquals("Vote processed okay", vote("normal:site:Carl:" + Data.password));
		assertEquals(2, Data.rewards.get("CARL"));
		assertTrue(Data.users.get("CARL").after(longAgo));
	}

	@Test
	void opsRemoveOrRenewTheNamedPlayersProtectionEntry() throws Exception {
		start("");
		Calendar longAgo = Calendar.getInstance();
		longAgo.add(Calendar.DATE, -3);
		Data.users.put("ALICE", longAgo);
		Data.users.put("BOB", longAgo);
		// Only Steve is made op.
		console("join Dan", "join Steve", "op Steve");
		// Commands from a player who is not op print nothing to him and leave both entries as they
		// were.
		assertFalse(console("Dan /voteremove Alice", "Dan /voteadd Bob").contains("[to Dan]"));
		assertEquals(longAgo, Data.users.get("ALICE"));
		assertEquals(longAgo, Data.users.get("BOB"));
		assertTrue(console("Steve /voteremove").contains("Usage: /voteremove <player|ip>"));
		assertTrue(console("Steve /voteadd").contains("Usage: /voteadd <player|ip>"));
		// The lower-case bob still renews BOB.
		console("Steve /voteremove Alice", "Steve /voteadd bob");
		assertFalse(Data.users.containsKey("ALICE"));
		assertTrue(Data.users.get("BOB").after(longAgo));
	}
}
