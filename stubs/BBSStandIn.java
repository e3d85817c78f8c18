/*
 * STAND-IN, NOT THE REAL GAME: a small fake telnet BBS that plays a Galactic Empire style game, so
 * that GECP (the client in src/) can be run and tested on this machine without a real BBS.
 *
 * It listens on 127.0.0.1 only and plays one ship for each connection in a small fixed galaxy. It
 * sends the texts GECP's matchers parse and accepts the commands GECP sends; any other line gets a
 * short reply. The `download` command sends a file by XModem or YModem, by default a starmap
 * file in the format ImportMap reads, describing this galaxy.
 *
 * Run (JDK 17, no other library):  java stubs/BBSStandIn.java --port 2323
 * Then in GECP:                    telnet 127.0.0.1 2323
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BBSStandIn {

	static final int SECTOR = 10000;
	/** Sectors -RADIUS..RADIUS exist; flying past them stops at the galactic perimeter. */
	static final int RADIUS = 5;
	static final String GE_VERSION = "Stand-in 1.0";
	static final String REGNO = "STANDIN-BBS-0001";
	static final String MAP_NAME = "STARMAP.GEM";

	static final String RESET = "\033[0m", RED = "\033[1;31m", GREEN = "\033[1;32m", YELLOW = "\033[1;33m", CYAN = "\033[1;36m",
			WHITE = "\033[1;37m";

	/** A planet (type 2) or a wormhole (type 3, with the sector and coordinates it leads to). */
	record Body(int sx, int sy, int num, int cx, int cy, String name, String owner, String env, String res,
			String pop, int men, int troops, boolean fighters, int[] dest) {
		boolean worm() { return dest != null; }
		double x() { return sx * (double) SECTOR + cx; }
		double y() { return sy * (double) SECTOR + cy; }
		double destX() { return dest[0] * (double) SECTOR + dest[2]; }
		double destY() { return dest[1] * (double) SECTOR + dest[3]; }
	}

	/** The fixed galaxy. The commander of every connection is Tester, who owns Arrakis. */
	static final List<Body> GALAXY = List.of(
			new Body(0, 0, 1, 5000, 5000, "Enforcer", "The Empire", "Very Good", "Very Good", "Heavily", 0, 0, true, null),
			new Body(0, 0, 2, 2000, 8000, "Haven", null, "Good", "Poor", "Lightly", 0, 0, false, null),
			new Body(1, 0, 1, 3000, 6500, "Arrakis", "Tester", "Marginal", "Very Good", null, 15000, 400, true, null),
			new Body(1, 0, 2, 8000, 2000, null, null, null, null, null, 0, 0, false, new int[] {-2, 1, 4000, 4000}),
			new Body(1, 0, 3, 6000, 8500, "Caladan", "Leto", "Good", "Good", "Moderately", 0, 0, false, null),
			new Body(0, 1, 1, 5000, 3000, "Vulcan", "Spock", "Poor", "Good", "Widely", 0, 0, true, null),
			new Body(-2, 1, 1, 4000, 4000, null, null, null, null, null, 0, 0, false, new int[] {1, 0, 8000, 2000}),
			new Body(-2, 1, 2, 7000, 7000, "Tatooine", null, "Poor", "Marginal", "Sparsely", 0, 0, false, null));
	/** Sectors listed in the starmap file, planets or not. */
	static final int[][] MAP_SECTORS = {{0, 0}, {1, 0}, {0, 1}, {-2, 1}, {1, 1}, {-1, 0}};

	/** Cargo items in GE's order, as GECP's Item lists them. */
	static final String[] ITEMS = {"men", "missiles", "torpedos", "ion cannons", "flux pods", "food cases", "fighters",
			"decoys", "troops", "zippers", "jammers", "mines", "gold", "spy"};
	static final String[] ABBR = {"men", "mis", "tor", "ion", "flu", "foo", "fig", "dec", "tro", "zip", "jam", "min", "gol", "spy"};

	static final int FLU = 4;
	static byte[] starmap;

	public static void main(String[] args) throws IOException {
		int port = 2323;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
		}
		starmap = starmapFile();
		Path mapFile = Paths.get(System.getProperty("java.io.tmpdir"), MAP_NAME);
		Files.write(mapFile, starmap);
		try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
			System.out.println("BBS stand-in listening on 127.0.0.1:" + server.getLocalPort() + " (starmap also written to " + mapFile + ")");
			while (true) {
				Socket socket = server.accept();
				System.out.println("Connection from " + socket.getRemoteSocketAddress());
				Thread t = new Thread(new Session(socket));
				t.setDaemon(true);
				t.start();
			}
		}
	}

	static int sectorOf(double v) { return (int) Math.floor(v / SECTOR); }
	static int coordOf(double v) { return (int) Math.min(SECTOR - 1, Math.floor(v - sectorOf(v) * (double) SECTOR)); }
	static int norm(int h) { return ((h % 360) + 360) % 360; }
	static List<Body> bodiesIn(int sx, int sy) { return GALAXY.stream().filter(b -> b.sx == sx && b.sy == sy).toList(); }

	/** Absolute bearing from (x, y) to (x2, y2): 0 is toward -y, 90 toward +x (as GECP's Location). */
	static int bearing(double x, double y, double x2, double y2) {
		return norm((int) Math.round(Math.toDegrees(Math.atan2(x2 - x, -(y2 - y)))));
	}

	static String speedText(double speed) {
		if (speed >= 1) return String.valueOf((int) speed);
		return String.format(Locale.ROOT, "%.2f", speed);
	}

	// ---------------------------------------------------------------------------------------------
	// The starmap file, in the format ImportMap reads.

	static byte[] starmapFile() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = ("Galactic Empire Planet Extract File\r\nBBS stand-in galaxy, 127.0.0.1\r\nVersion: 1.0\r\n").getBytes(StandardCharsets.US_ASCII);
		out.writeBytes(head);
		record(out, REGNO, "10293847");
		record(out, "MaRkEr " + REGNO, REGNO);
		for (int[] s : MAP_SECTORS) {
			int n = bodiesIn(s[0], s[1]).size();
			record(out, "SECTOR|" + s[0] + "|" + s[1] + "|" + n + "|*", REGNO);
		}
		for (Body b : GALAXY) {
			String x = String.format(Locale.ROOT, "%.4f", b.x() / SECTOR), y = String.format(Locale.ROOT, "%.4f", b.y() / SECTOR);
			if (b.worm()) {
				String dx = String.format(Locale.ROOT, "%.4f", b.destX() / SECTOR);
				String dy = String.format(Locale.ROOT, "%.4f", b.destY() / SECTOR);
				record(out, "WORM|" + b.sx + "|" + b.sy + "|" + x + "|" + y + "|" + b.num + "|" + b.dest[0] + " " + b.dest[1] + "|" + dx + "|" + dy + "|*", REGNO);
			} else {
				record(out, "PLANET|" + b.sx + "|" + b.sy + "|" + x + "|" + y + "|" + b.num + "|" + b.name + "|*", REGNO);
			}
		}
		return out.toByteArray();
	}

	/** One record: "$$$", the payload length as 16-bit little-endian, the payload encoded with key. */
	static void record(ByteArrayOutputStream out, String payload, String key) {
		byte[] buf = payload.getBytes(StandardCharsets.US_ASCII);
		byte keymask = 121;
		for (char ch : key.toCharArray()) keymask += ((ch * ch) + ch);
		for (int i = 0; i < buf.length; i++) buf[i] ^= (keymask * (i + 7)) & 255;
		out.writeBytes("$$$".getBytes(StandardCharsets.US_ASCII));
		out.write(buf.length & 0xff);
		out.write(buf.length >> 8);
		out.writeBytes(buf);
	}

	// ---------------------------------------------------------------------------------------------
	// Telnet connection: option negotiation is read and answered once, 0xFF in data is doubled.

	static final class Conn {
		static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		final boolean[] sentWill = new boolean[256], sentDo = new boolean[256];

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		synchronized void command(int verb, int option) {
			if (verb == WILL || verb == WONT) sentWill[option] = true;
			if (verb == DO || verb == DONT) sentDo[option] = true;
			try {
				out.write(new byte[] {(byte) IAC, (byte) verb, (byte) option});
				out.flush();
			} catch (IOException e) { /* closed */ }
		}

		synchronized void write(byte[] data) {
			ByteArrayOutputStream b = new ByteArrayOutputStream(data.length + 8);
			for (byte d : data) {
				b.write(d);
				if (d == (byte) IAC) b.write(d);
			}
			try {
				out.write(b.toByteArray());
				out.flush();
			} catch (IOException e) { /* closed */ }
		}

		void send(String s) { write(s.getBytes(StandardCharsets.ISO_8859_1)); }

		/** Next data byte, -1 at end of stream, -2 after timeoutMs (0 waits for ever). */
		int read(int timeoutMs) throws IOException {
			socket.setSoTimeout(timeoutMs);
			try {
				while (true) {
					int b = in.read();
					if (b != IAC) return b;
					int verb = in.read();
					if (verb == IAC) return IAC;
					if (verb == SB) {
						int p = 0, c;
						while ((c = in.read()) >= 0 && !(p == IAC && c == SE)) p = c;
					} else if (verb >= WILL && verb <= DONT) {
						int opt = in.read();
						if (opt < 0) return -1;
						// Only binary, echo and suppress-go-ahead are agreed to, and every other
						// option is refused. Because sentWill and sentDo are set once and never
						// cleared, each option gets at most one answer per connection, whereas a
						// Telnet peer normally answers any later request that would change an
						// option's state.
						boolean ok = opt == 0 || opt == 1 || opt == 3;   // binary, echo, suppress go-ahead
						if (verb == DO && !sentWill[opt]) command(ok ? WILL : WONT, opt);
						if (verb == WILL && !sentDo[opt]) command(ok && opt != 1 ? DO : DONT, opt);
					} else if (verb < 0) {
						return -1;
					}
				}
			} catch (SocketTimeoutException e) {
				return -2;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// A ship seen on the scanners.

	static final class Other {
		final char letter;
		final String name, cls, commander;
		final int classNo;
		double x, y, speed;
		int heading;

		Other(char letter, String name, String cls, int classNo, String commander, double x, double y, double speed, int heading) {
			this.letter = letter; this.name = name; this.cls = cls; this.classNo = classNo; this.commander = commander;
			this.x = x; this.y = y; this.speed = speed; this.heading = heading;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// One connection: the menu, then one ship in the galaxy.

	static final class Session implements Runnable {
		final Conn conn;
		final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		final StringBuilder line = new StringBuilder();
		boolean lastCR, playing, busy;
		List<String> paused;		// rest of a long report waiting at the pause prompt
		long ticks;

		// The ship
		final String commander = "Tester";
		String shipName = "Zephyr", shipClass = "Frigate";
		final int classNo = 3;
		double x, y, speed;
		int heading, orbiting, gravity, flux, mineDelay, shipsNear, emerging;
		boolean shields, cloak, jammed;
		char lock = ' ';
		final long[] cargo = new long[ITEMS.length];
		Other[] others;

		Session(Socket socket) throws IOException {
			conn = new Conn(socket);
		}

		@Override
		public void run() {
			try {
				conn.command(Conn.WILL, 3);
				conn.command(Conn.WILL, 1);
				menu();
				timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
				int b;
				while ((b = conn.read(0)) >= 0) onByte(b);
			} catch (IOException e) {
				// connection gone
			} finally {
				timer.shutdownNow();
				try {
					conn.socket.close();
				} catch (IOException e) { /* ignore */ }
				System.out.println("Connection closed");
			}
		}

		synchronized void onByte(int b) throws IOException {
			if (paused != null) {
				// A key alone (or with CR) answers the pause prompt; a longer burst ending in CR
				// is a command GECP sent on its own (its timed scans), and is skipped.
				StringBuilder burst = new StringBuilder().append((char) b);
				for (int n = b; n != '\r' && (n = conn.read(150)) >= 0; ) burst.append((char) n);
				String answer = burst.toString().trim();
				if (answer.length() <= 1) answerPause(answer.isEmpty() ? 'C' : Character.toUpperCase(answer.charAt(0)));
				return;
			}
			if ((b == '\n' || b == 0) && lastCR) {
				lastCR = false;
				return;
			}
			lastCR = b == '\r';
			if (b == '\r' || b == '\n') {
				conn.send("\r\n");
				String text = line.toString().trim();
				line.setLength(0);
				System.out.println("< " + text);
				if (admin) adminChoice(text); else if (playing) command(text); else menuChoice(text);
			} else if (b == 8 || b == 127) {
				if (line.length() > 0) {
					line.setLength(line.length() - 1);
					conn.send("\b \b");
				}
			} else if (b >= 32) {
				line.append((char) b);
				conn.write(new byte[] {(byte) b});
			}
		}

		void send(String... lines) {
			StringBuilder sb = new StringBuilder();
			for (String l : lines) sb.append(l).append("\r\n");
			conn.send(sb.toString());
		}

		void prompt() {
			conn.send(">");
		}

		/** A message that arrives by itself: "***" then its lines, then the prompt again. */
		void event(String... lines) {
			StringBuilder sb = new StringBuilder("***\r\n");
			for (String l : lines) sb.append(l).append("\r\n");
			conn.send(sb.append('>').toString());
		}

		// --- The BBS menu ------------------------------------------------------------------------

		void menu() {
			playing = false;
			send("", CYAN + "    Galactic Empire (" + GE_VERSION + ") " + RESET, "",
					YELLOW + "   Galactic Empire Menu" + RESET, "",
					"   (P) Play Galactic Empire",
					"   (D) Download the starmap file (XModem; \"D Y\" for YModem)",
					"   (X) Exit to the BBS", "");
			conn.send("Your choice: ");
		}

		void menuChoice(String text) throws IOException {
			String c = text.toUpperCase(Locale.ROOT);
			if (c.isEmpty()) {
				conn.send("Your choice: ");
			} else if (c.startsWith("P")) {
				play();
			} else if (c.startsWith("D")) {
				download(text.length() > 1 ? text.substring(1).trim() : "");
				conn.send("Your choice: ");
			} else if (c.startsWith("X") || c.startsWith("Q")) {
				send("", "Goodbye, Commander. Fly safe!");
				conn.socket.close();
			} else if (c.startsWith("M") || c.startsWith("?")) {
				menu();
			} else {
				conn.send("Your choice (P, D, X, or M for the menu): ");
			}
		}

		void play() {
			x = 1 * SECTOR + 1500;
			y = 0 * SECTOR + 5000;
			speed = 0;
			heading = 90;
			orbiting = 0;
			gravity = 0;
			flux = 40000;
			mineDelay = 10;
			shields = cloak = jammed = false;
			lock = ' ';
			long[] start = {500, 20, 30, 2, 3, 1000, 50, 10, 100, 2, 3, 5, 250, 1};
			System.arraycopy(start, 0, cargo, 0, start.length);
			others = new Other[] {
					new Other('A', "Defiant", "Cruiser", 4, "Sulu", 1 * SECTOR + 7000, 3000, 0, 180),
					new Other('B', "Swift", "Scout", 1, "Chekov", 3000, 3000, 0.5, 90)};
			send("", "Your private shuttle is waiting Sir!", "",
					"You are being transported to your waiting ship, Commander " + commander,
					"You are being transported to your " + shipClass + " The " + shipName + "...", "",
					GREEN + "Welcome aboard Commander " + commander + ", the con is yours.  Type ? if you need assistance." + RESET);
			playing = true;
			ticks = 0;
			shipsNear = 1;
			prompt();
		}

		// --- Commands in the game ----------------------------------------------------------------

		static boolean is(String word, String c) {
			return c.length() >= 3 ? word.startsWith(c) : word.equals(c);
		}

		static int num(String[] w, int i, int dflt) {
			try {
				return i < w.length ? Integer.parseInt(w[i].replace(",", "")) : dflt;
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		boolean neutral() { return sectorOf(x) == 0 && sectorOf(y) == 0; }
		Body body(int num) {
			return bodiesIn(sectorOf(x), sectorOf(y)).stream().filter(b -> b.num == num).findFirst().orElse(null);
		}
		Other other(char letter) {
			for (Other o : others) if (o.letter == letter && dist(o) < 3 * SECTOR) return o;
			return null;
		}
		double dist(Other o) { return Math.hypot(o.x - x, o.y - y); }
		/** Bearing of a point relative to the ship's heading, -179..180. */
		int relBearing(double x2, double y2) {
			int b = norm(bearing(x, y, x2, y2) - heading);
			return b > 180 ? b - 360 : b;
		}

		void command(String text) throws IOException {
			String[] w = text.toLowerCase(Locale.ROOT).split("\\s+");
			String c = w[0];
			if (text.isEmpty()) {
				// nothing
			} else if (c.matches("\\d")) {
				planetScan(Integer.parseInt(c));
			} else if (c.matches("[a-z]") && text.length() == 1) {
				shipScan(Character.toUpperCase(c.charAt(0)));
			} else if (c.equals("?") || is("help", c)) {
				help();
				return;
			} else if (is("data", c) && w.length > 2 && w[1].equals("qazwsx")) {
				data(w[2]);
			} else if ((is("warp", c) || is("impulse", c) || is("rotate", c)) && repeated(text)) {
				// the helm has that order already
			} else if (is("warp", c)) {
				warp(num(w, 1, -1), num(w, 2, 0));
			} else if (is("impulse", c)) {
				impulse(num(w, 1, -1), num(w, 2, 0));
			} else if (is("rotate", c)) {
				rotate(num(w, 1, 0));
			} else if (is("orbit", c)) {
				orbit(num(w, 1, 0));
			} else if (is("scan", c)) {
				scan(w);
			} else if (is("shields", c)) {
				shields(w.length < 2 || !w[1].startsWith("d"));
			} else if (is("cloak", c)) {
				cloak(w.length < 2 || !w[1].startsWith("of"));
			} else if (is("lock", c)) {
				lock(w.length > 1 ? Character.toUpperCase(w[1].charAt(0)) : ' ');
			} else if (is("phaser", c)) {
				phaser(num(w, 1, 0), w.length > 2 ? num(w, 2, 0) : -1);
			} else if (is("hyper", c)) {
				phaser(num(w, 1, 0), -1);
			} else if (is("torpedo", c) || is("missile", c) || is("mine", c) || is("decoy", c) || is("jammer", c) || is("zipper", c)) {
				weapon(c.substring(0, 3), num(w, 1, 0));
			} else if (is("flux", c) || is("load", c) || is("pod", c)) {
				loadPod();
			} else if (is("report", c)) {
				report(w.length > 1 ? w[1] : "n");
				return;
			} else if (is("buy", c) || is("sell", c) || is("jettison", c) || is("transfer", c)) {
				cargo(c.substring(0, 3), w);
			} else if (is("send", c) || is("radio", c) || is("yell", c)) {
				radio(text);
			} else if (is("name", c) && w.length > 1) {
				shipName = text.substring(text.indexOf(' ') + 1).trim();
				send("Your ship is now named The " + shipName + ".");
			} else if (is("admin", c)) {
				admin();
				return;
			} else if (is("download", c)) {
				download(text.indexOf(' ') > 0 ? text.substring(text.indexOf(' ') + 1).trim() : "");
			} else if (is("quit", c)) {
				send("", "Returning you to the BBS...");
				menu();
				return;
			} else {
				send("Sorry Sir, I don't understand \"" + text + "\".  Type ? for a list of commands.");
			}
			prompt();
		}

		void help() {
			List<String> l = new ArrayList<>(List.of("", WHITE + "Commands of the stand-in game" + RESET, "-----------------------------",
					"war <speed> <turn>       warp speed, turn in degrees",
					"imp <percent> <turn>     impulse speed, turn in degrees",
					"rot <turn>               rotate while stopped",
					"orb <planet>             orbit a planet",
					"sca se                   sector scan",
					"sca ra <1-9>             range scan",
					"sca lo                   long range scan",
					"sca pl <n>  (or <n>)     planet scan",
					"sca sh <x>  (or <x>)     ship scan",
					"shi up|down              shields",
					"clo on|off               cloaking device",
					"lock <x>                 fire control lock on ship x",
					"pha <bearing> <spread>   phasers (without spread: hyper-phaser)",
					"tor, mis <flux>          torpedoes, missile at the locked ship",
					"sca lock                 scan the locked ship",
					"min <delay>, dec, jam, zip   mine, decoy, jammer, zipper",
					"flu                      load a flux pod",
					"rep nav|inv|acc|sys      reports",
					"buy|sell|jet <n> <item>  cargo (in orbit for buy and sell)",
					"tra u|d <n> <item>       transfer up from or down to your planet",
					"send <a-c> <text>        radio message",
					"nam <name>               rename the ship",
					"adm                      planet administration (in orbit of your own planet)",
					"download [y|k] [file]    send a file (the starmap by default) by XModem, YModem (y), XModem-1K (k)",
					"quit                     back to the BBS menu",
					"",
					"Items: " + String.join(", ", ABBR), ""));
			page(l);
		}

		/** Sends a long text with the BBS pause prompt after each 15 lines. */
		void page(List<String> lines) {
			if (lines.size() <= 15) {
				send(lines.toArray(new String[0]));
				prompt();
				return;
			}
			send(lines.subList(0, 15).toArray(new String[0]));
			paused = new ArrayList<>(lines.subList(15, lines.size()));
			conn.send("(N)onstop, (Q)uit, or (C)ontinue?");
		}

		void answerPause(char c) {
			List<String> rest = paused;
			paused = null;
			conn.send("\r\n");
			if (c == 'Q') {
				prompt();
			} else if (c == 'N') {
				send(rest.toArray(new String[0]));
				prompt();
			} else {
				page(rest);
			}
		}

		// --- Helm --------------------------------------------------------------------------------

		void leaveOrbit() {
			if (orbiting > 0) {
				orbiting = 0;
				send("Leaving orbit Sir!");
			}
		}

		String lastTurn = "";
		long lastTurnAt;

		/**
		 * GECP sends a helm order with a turn relative to the heading it last heard of, and sends
		 * it again on each message it reads until it hears of the new course. The same order
		 * within 3 s is therefore not carried out again, and gets no reply but the prompt.
		 */
		boolean repeated(String text) {
			long now = System.currentTimeMillis();
			boolean again = text.equals(lastTurn) && now - lastTurnAt < 3000;
			lastTurn = text;
			lastTurnAt = now;
			return again;
		}

		long turnedAt;

		/**
		 * Turns by the given degrees and reports the new heading (before any speed report). A turn
		 * ordered within 0.5 s of the last one was reckoned before GECP heard of that one (a
		 * datascan asked for earlier still shows the old heading), so it is left out; GECP orders
		 * it again on its next update.
		 */
		void turn(int by, boolean firing) {
			if (by == 0 || System.currentTimeMillis() - turnedAt < 500) return;
			turnedAt = System.currentTimeMillis();
			heading = norm(heading + by);
			if (firing) send("Helm Reports Engines Firing - Ship coming to " + heading + " degrees");
			send("***", "Helm reports we are now heading " + heading + " degrees.");
		}

		void warp(int n, int by) {
			if (n < 0 || n > 50) {
				send("Warp 0 to 50, Sir?  (war <speed> <turn>)");
			} else if (n > 0 && flux < 500) {
				send("We don't have enough power for warp, Sir!");
			} else {
				if (n > 0) leaveOrbit();
				turn(by, false);
				if (n > 0 && speed < 1) send("***", "HELM reports we are entering HYPERSPACE now, Sir!");
				speed = n;
				shields = shields && n == 0;
				cloak = cloak && n == 0;
				send("***", n == 0 ? "Helm reports we are at a dead stop, Sir." : "Helm reports speed is now Warp " + n + ", Sir!");
			}
		}

		void impulse(int n, int by) {
			if (n < 0 || n > 99) {
				send("Impulse 0 to 99 percent, Sir?  (imp <percent> <turn>)");
			} else if (speed >= 1) {
				send("Sorry Sir! Impulse drives would be useless in Hyperspace!");
			} else {
				if (n > 0) leaveOrbit();
				turn(by, true);
				speed = n / 100.0;
				send("***", n == 0 ? "Helm reports we are at a dead stop, Sir." : "Helm reports speed is now warp 0 point " + (n * 10) + ", Sir!");
			}
		}

		void rotate(int by) {
			if (speed >= 1) {
				send("We cannot rotate at warp, Sir!  Use the warp command to turn.");
				return;
			}
			if (by == 0) send("***", "Helm reports we are now heading " + heading + " degrees.");
			turn(by, false);
		}

		void orbit(int n) {
			Body b = body(n);
			if (speed >= 1) {
				send("We cannot obtain an orbit from hyperspace Sir!");
			} else if (orbiting == n && n > 0) {
				send("We are already in orbit, Sir!");
			} else if (b == null || b.worm()) {
				send("There is no planet " + n + " in this sector, Sir!");
			} else if (Math.hypot(b.x() - x, b.y() - y) > 1000) {
				send("We are too far from planet " + n + " to orbit, Sir!");
			} else {
				orbiting = n;
				speed = 0;
				x = b.x();
				y = b.y();
				send("We are now in stationary orbit around planet " + n + " " + b.name + " SIR!.");
			}
		}

		// --- Defense and weapons -----------------------------------------------------------------

		void shields(boolean up) {
			if (!up) {
				shields = false;
				send("Shields are now down, Sir!");
			} else if (shields) {
				send("Shields are already up, Sir!");
			} else if (speed >= 1) {
				send("Shields are not functional in Hyper space, Sir!");
			} else if (flux < 1000) {
				send("We don't have enough power to raise the shields, Sir!");
			} else {
				shields = true;
				send("Shields are now up, Sir!");
			}
		}

		void cloak(boolean on) {
			if (!on) {
				if (!cloak) {
					send("The Cloaking Device is already down, Sir!");
				} else {
					cloak = false;
					send("Cloaking device is now off, Sir!");
				}
			} else if (cloak) {
				send("We are already cloaked, Sir!");
			} else if (speed >= 1) {
				send("We cannot operate the Cloaking device in hyperspace Sir!");
			} else if (flux < 2000) {
				send("We don't have enough power for cloaking, Sir!");
			} else {
				cloak = true;
				send("Cloaking device is now on, Sir!");
			}
		}

		void lock(char letter) {
			Other o = letter == ' ' ? null : other(letter);
			if (o == null) {
				lock = ' ';
				send("***", letter == ' ' ? "Fire control Lock removed!" : "Fire Control has no lock set.");
			} else {
				lock = letter;
				send("Fire Control locked on ship " + letter + ", the " + o.name + ", Sir!");
			}
		}

		boolean noWeapons() {
			if (neutral()) {
				send(RED + "The Enforcer forbids the use of weapons in the Neutral Zone, Sir!" + RESET);
				return true;
			}
			if (cloak) {
				send("We cannot fire while cloaked, Sir!");
				return true;
			}
			return false;
		}

		/** Phasers at a bearing with a spread, or the hyper-phaser when spread is -1. */
		void phaser(int bearing, int spread) {
			if (noWeapons()) return;
			if (flux < 1000) {
				send("There is insufficient power in the Neutron Flux to fire, Sir!");
				return;
			}
			if (shields) {
				shields = false;
				send("Shields are now down, Sir!");
			}
			flux -= spread < 0 ? 5000 : 1000;
			if (spread < 0) {
				send("Hyper-Phaser fired at bearing " + bearing + ", Sir!");
			} else {
				send("Phasers fired at " + Math.max(10, 100 - spread * 15) + " percent power - focus " + spread);
			}
			for (Other o : others) {
				if (dist(o) < 8000 && Math.abs(relBearing(o.x, o.y) - bearing) <= Math.max(3, spread * 5)) {
					send(YELLOW + "Direct hit on the " + o.name + ", Sir!" + RESET);
				}
			}
		}

		void weapon(String w, int n) {
			if (speed >= 1 && (w.equals("dec") || w.equals("tor"))) {
				send(w.equals("dec") ? "We would simply waste the decoy while in hyperspace Sir!" : "That would simply waste a torpedo in hyperspace Sir!");
				return;
			}
			if (noWeapons()) return;
			int item = Arrays.asList(ABBR).indexOf(w);
			if (cargo[item] < 1) {
				send("We are out of " + ITEMS[item] + ", Sir!");
				return;
			}
			Other o = lock == ' ' ? null : other(lock);
			if ((w.equals("tor") || w.equals("mis")) && o == null) {
				send("***", "Fire Control has no lock set.");
				return;
			}
			cargo[item]--;
			switch (w) {
				case "tor" -> send("Torpedoes fired sir!");
				case "mis" -> {
					flux = Math.max(0, flux - n / 20);
					send("Missile fired sir!");
				}
				case "min" -> send("Mine deployed, it will detonate in " + (n > 0 ? n : mineDelay) + " centocks, Sir!");
				case "dec" -> send("Decoy launched, Sir!");
				case "jam" -> send("Jammer fired, the enemy scanners are blinded, Sir!");
				default -> send("Zipper fired, Sir!");
			}
		}

		void loadPod() {
			if (cargo[FLU] < 1) {
				send("We are out of Flux Pods Sir!, we will have to \"limp\" to a base on", "minimal power only!");
				return;
			}
			cargo[FLU]--;
			flux = 50000;
			send("***", "Flux Pod loaded sir, Neutron Flux levels back to normal.");
			if (cargo[FLU] == 0) send("That was our last Flux Pod Sir!. I suggest we find a base soon.");
		}

		// --- Reports, cargo, radio, planet administration ----------------------------------------

		void report(String which) {
			List<String> l = new ArrayList<>();
			String title = which.startsWith("i") ? "Inventory Report" : which.startsWith("a") ? "Accounting Division report"
					: which.startsWith("s") ? "Systems Report" : "Navigational Report";
			l.add(shipClass + ": The " + shipName);
			l.add("--------------------------------------");
			l.add(title);
			if (title.startsWith("Nav")) {
				l.add("Galactic Pos. Xsect:" + sectorOf(x) + " Ysect:" + sectorOf(y));
				l.add("Sector Pos. X:" + coordOf(x) + " Y:" + coordOf(y));
				l.add("Heading.................... " + heading);
				l.add("Speed..................Warp " + speedText(speed));
				l.add(orbiting > 0 ? "Orbiting Planet........  " + orbiting + " SS# " + sectorOf(x) + "  " + sectorOf(y)
						: "Navigating SS# " + sectorOf(x) + " " + sectorOf(y));
			} else if (title.startsWith("Sys")) {
				l.add("Shields (Mark-2)...... " + (shields ? "UP" : "DOWN"));
				l.add("Cloak.................. " + (cloak ? "ON" : "OFF"));
				l.add("Neutron Flux............ " + flux);
				l.add("Flux Pods............... " + cargo[FLU]);
				l.add("Phasers................. Ready");
				l.add("Hyper-Phaser............ Ready");
			} else if (title.startsWith("Inv")) {
				for (int i = 0; i < ITEMS.length; i++) l.add(String.format(Locale.ROOT, "%-24s %d", ITEMS[i], cargo[i]));
				l.add(String.format(Locale.ROOT, "%-24s %d", "cargo capacity", 100000));
			} else {
				l.add("Credits................. 125000");
				l.add("Taxes due............... 0");
			}
			l.add("");
			page(l);
		}

		void cargo(String verb, String[] w) {
			int i = 1;
			String dir = "";
			if (verb.equals("tra")) dir = i < w.length ? w[i++] : "";
			long qty = num(w, i++, -1);
			int item = i < w.length ? Arrays.asList(ABBR).indexOf(w[i].length() >= 3 ? w[i].substring(0, 3) : w[i]) : -1;
			if (qty < 0 || item < 0) {
				send("Sorry Sir, that's " + verb + " <quantity> <item>, with one of: " + String.join(" ", ABBR));
				return;
			}
			Body b = orbiting > 0 ? body(orbiting) : null;
			switch (verb) {
				case "buy" -> {
					if (b == null) {
						send("We must be in orbit to buy anything, Sir!");
						return;
					}
					cargo[item] += qty;
					send("Bought " + qty + " " + ITEMS[item] + " from " + b.name + ", Sir.");
				}
				case "sel", "jet" -> {
					if (verb.equals("sel") && b == null) {
						send("We must be in orbit to sell anything, Sir!");
						return;
					}
					qty = Math.min(qty, cargo[item]);
					cargo[item] -= qty;
					send((verb.equals("sel") ? "Sold " : "Jettisoned ") + qty + " " + ITEMS[item] + ", Sir.");
				}
				default -> {
					if (b == null || !commander.equals(b.owner)) {
						send("We must be in orbit of one of our own planets to transfer cargo, Sir!");
					} else if (dir.startsWith("u")) {
						cargo[item] += qty;
						send("Transferred " + qty + " " + ITEMS[item] + " up from " + b.name + ", Sir.");
					} else {
						qty = Math.min(qty, cargo[item]);
						cargo[item] -= qty;
						send("Transferred " + qty + " " + ITEMS[item] + " down to " + b.name + ", Sir.");
					}
				}
			}
		}

		/** "send <channel A-C> <text>": another ship answers on the same channel a little later. */
		void radio(String text) {
			String[] w = text.split("\\s+", 3);
			String channel = w.length > 1 && w[1].matches("[a-cA-C]") ? w[1].toUpperCase(Locale.ROOT) : "A";
			send("Message sent on radio channel " + channel + ", Sir.");
			timer.schedule(() -> later("Radio message on channel " + channel + " from Commander " + others[0].commander + ": Copy that, "
					+ commander + "."), 3, TimeUnit.SECONDS);
		}

		boolean admin;

		void admin() {
			Body b = orbiting > 0 ? body(orbiting) : null;
			if (b == null || !commander.equals(b.owner)) {
				send("We must be in orbit of one of our own planets for that, Sir!");
				prompt();
				return;
			}
			admin = true;
			send("", YELLOW + "  Planet Administration Menu" + RESET, "  Planet " + b.num + " " + b.name,
					"  (T) Tax rate", "  (R) Report", "  (X) Exit", "");
			conn.send("Choice: ");
		}

		void adminChoice(String text) {
			if (text.toUpperCase(Locale.ROOT).startsWith("X")) {
				admin = false;
				send("Returning to command mode...");
				prompt();
			} else if (text.toUpperCase(Locale.ROOT).startsWith("R")) {
				Body b = body(orbiting);
				send("Planet " + b.name + ": " + b.men + " men, " + b.troops + " troops.", "");
				conn.send("Choice: ");
			} else {
				send("The tax rate stays at 10 percent, Sir.", "");
				conn.send("Choice: ");
			}
		}

		// --- Time: the ship and the others move, events arrive -----------------------------------

		/**
		 * Sector units flown per second: 100 per unit of speed (warp 10 crosses a sector in 10 s).
		 * GECP's autopilot flies at 10 times the distance left (in sectors) and hears of the
		 * ship's position every few seconds, so faster ships would overshoot their targets.
		 */
		static double unitsPerSecond(double speed) {
			return speed * 100;
		}

		/** Playing, and not in a menu, a transfer or a pause: time runs and events may arrive. */
		boolean quiet() { return playing && !busy && !admin && paused == null; }

		synchronized void tick() {
			if (!quiet()) return;
			ticks++;
			for (Other o : others) {
				if (o.speed > 0) {
					if (ticks % 20 == 0) o.heading = norm(o.heading + 90);
					o.x += unitsPerSecond(o.speed) * Math.sin(Math.toRadians(o.heading));
					o.y -= unitsPerSecond(o.speed) * Math.cos(Math.toRadians(o.heading));
				}
			}
			flux -= (int) (speed >= 1 ? speed * 20 : speed * 10) + (shields ? 5 : 0) + (cloak ? 20 : 0);
			if (flux < 0) flux = 0;
			if (shields && flux < 500) {
				shields = false;
				event("Shields have come down due to lack of power, Sir!!!");
			}
			if (cloak && flux < 500) {
				cloak = false;
				event("Cloaking device has shut down due to lack of power, Sir!!!");
			}
			if (speed > 0 && flux < 200) {
				speed = 0;
				event("Neutron Flux levels are too low. Engines shut down!");
			}
			if (emerging > 0) emerging--;
			else if (speed > 0 && orbiting == 0) move();
			int near = 0;
			for (Other o : others) if (sectorOf(o.x) == sectorOf(x) && sectorOf(o.y) == sectorOf(y)) near++;
			if (near != shipsNear) {
				event(near > shipsNear ? "A ship has entered the sector, Sir!" : "A ship has left the sector, Sir!");
				shipsNear = near;
			}
			if (ticks % 60 == 40) {
				event(ticks % 120 == 40 ? "Planet Caladan in sector 1 0 is under attack, help!!"
						: "You have a new message, see your mail for details.");
			}
			if (ticks % 30 == 10) {
				event("Beacon Message from Planet # 1", "The Enforcer reminds all ships: no weapons in the Neutral Zone!");
			} else if (ticks % 30 == 25) {
				Other o = others[ticks % 60 < 30 ? 0 : 1];
				event("Hail from The " + o.name + ": Greetings Commander " + commander + ", this is Commander " + o.commander + ".");
			} else if (ticks % 90 == 50) {
				jammed = true;
				event("Our scanners are being jammed Sir!");
			} else if (ticks % 90 == 60 && jammed) {
				jammed = false;
				event("The jamming has stopped Sir!");
			}
		}

		double exitX = Double.NaN, exitY;

		void move() {
			int sx = sectorOf(x), sy = sectorOf(y);
			double d = unitsPerSecond(speed);
			double nx = x + d * Math.sin(Math.toRadians(heading)), ny = y - d * Math.cos(Math.toRadians(heading));
			int nsx = sectorOf(nx), nsy = sectorOf(ny);
			if (Math.abs(nsx) > RADIUS || Math.abs(nsy) > RADIUS) {
				speed = 0;
				event("WARNING! Navagation beyond the Galactic Perimeter is not permitted. Engines", "have been stopped, Sir!");
				return;
			}
			double ox = x, oy = y;
			x = nx;
			y = ny;
			if (nsx != sx || nsy != sy) {
				gravity = 0;
				event("Helm reports leaving Sector " + sx + " " + sy + " and entering Sector " + nsx + " " + nsy);
			}
			for (Body b : GALAXY) {
				if ((b.sx != nsx || b.sy != nsy) && (b.sx != sx || b.sy != sy)) continue;
				double dist = Math.hypot(b.x() - x, b.y() - y);
				// the wormhole just come out of pulls again only once the ship has been 1000 away
				if (b.x() == exitX && b.y() == exitY) {
					if (dist < 1000) continue;
					exitX = Double.NaN;
				}
				// the distance to the whole path of this second, so that warp does not jump over it
				double t = Math.max(0, Math.min(1, ((b.x() - ox) * (x - ox) + (b.y() - oy) * (y - oy)) / (d * d)));
				if (b.worm() && Math.hypot(b.x() - ox - t * (x - ox), b.y() - oy - t * (y - oy)) < 150) {
					send("***", "", "", "WARNING! WARNING! WARNING!", "We are being pulled into Wormhole " + b.num + "...");
					x = b.destX() + 200 * Math.sin(Math.toRadians(heading));
					y = b.destY() - 200 * Math.cos(Math.toRadians(heading));
					gravity = 0;
					emerging = 2;	// hold still a moment, so the client's datascan finds the exit wormhole near
					exitX = b.destX();
					exitY = b.destY();
					send("We have emerged from the wormhole in Sector " + sectorOf(x) + " " + sectorOf(y) + ", Sir!");
					prompt();
					return;
				}
				if (!b.worm() && b.sx == nsx && b.sy == nsy && dist < 300 && speed < 1 && gravity != b.num) {
					gravity = b.num;
					event("", "Entering gravity pull of planet " + b.num + ", Helm compensating, Sir!");
				}
			}
		}

		/** An event from the timer, unless the session is in a menu, a transfer or a pause. */
		synchronized void later(String... lines) {
			if (quiet()) event(lines);
		}

		// --- File download by XModem / YModem ----------------------------------------------------

		static final int SOH = 1, STX = 2, EOT = 4, ACK = 6, NAK = 0x15, CAN = 0x18;

		/** "download [y|k] [file]": XModem (128-byte blocks), YModem (y) or XModem-1K (k). */
		void download(String args) throws IOException {
			String[] a = args.isEmpty() ? new String[0] : args.split("\\s+", 2);
			boolean ymodem = a.length > 0 && a[0].equalsIgnoreCase("y"), k1 = a.length > 0 && a[0].equalsIgnoreCase("k");
			String file = a.length > (ymodem || k1 ? 1 : 0) ? a[a.length - 1] : null;
			byte[] data = starmap;
			String name = MAP_NAME;
			if (file != null) {
				try {
					data = Files.readAllBytes(Paths.get(file));
					name = Paths.get(file).getFileName().toString();
				} catch (IOException e) {
					send("Cannot read " + file + ".");
					return;
				}
			}
			String proto = ymodem ? "YModem" : k1 ? "XModem-1K" : "XModem";
			send("Sending " + name + " (" + data.length + " bytes) by " + proto + ".",
					"Start your " + proto + " download now (in GECP: Alt-G, S).  Ctrl-X twice cancels.");
			busy = true;
			try {
				String result = transfer(data, name, ymodem, ymodem || k1);
				System.out.println("download " + name + ": " + result);
				send("", "Transfer " + result + ".");
			} finally {
				busy = false;
			}
		}

		String transfer(byte[] data, String name, boolean ymodem, boolean k1) throws IOException {
			int start = waitStart();
			if (start < 0) return start == -3 ? "cancelled" : "timed out";
			boolean crc = start == 'C';
			if (ymodem) {
				// Block 0 here carries only the file name and the decimal length, each ended by
				// NUL; the optional modification time and mode fields of a YModem header are left
				// out, and the rest of the 128 bytes is NUL padding.
				byte[] head = (name + "\0" + data.length + "\0").getBytes(StandardCharsets.ISO_8859_1);
				if (!sendBlock(0, head, 128, crc, (byte) 0)) return "failed";
				start = waitStart();
				if (start < 0) return "failed";
			}
			int size = k1 ? 1024 : 128, seq = 1;
			for (int off = 0; off < data.length; off += size, seq++) {
				byte[] chunk = Arrays.copyOfRange(data, off, Math.min(data.length, off + size));
				if (!sendBlock(seq, chunk, size, crc, (byte) 0x1A)) return "failed";
			}
			boolean done = false;
			for (int i = 0; i < 10 && !done; i++) {
				conn.write(new byte[] {EOT});
				done = awaitReply() == ACK;
			}
			if (!done) return "failed at the end";
			if (ymodem) {
				if (waitStart() < 0) return "complete (no end of batch)";
				sendBlock(0, new byte[0], 128, crc, (byte) 0);
			}
			return "complete";
		}

		/** Waits up to 60 s for the receiver's 'C' (CRC) or NAK (checksum); -3 when cancelled. */
		int waitStart() throws IOException {
			long end = System.currentTimeMillis() + 60_000;
			int cans = 0;
			while (System.currentTimeMillis() < end) {
				int b = conn.read(1000);
				if (b == -1) throw new IOException("closed");
				if (b == 'C' || b == NAK) return b;
				if (b == CAN && ++cans >= 2) return -3;
			}
			return -1;
		}

		/** ACK, NAK, CAN, or -2 after 10 s; other bytes are skipped. */
		int awaitReply() throws IOException {
			long end = System.currentTimeMillis() + 10_000;
			while (System.currentTimeMillis() < end) {
				int b = conn.read(1000);
				if (b == -1) throw new IOException("closed");
				if (b == ACK || b == NAK || b == CAN) return b;
			}
			return -2;
		}

		boolean sendBlock(int seq, byte[] chunk, int size, boolean crc, byte pad) throws IOException {
			byte[] block = new byte[3 + size + (crc ? 2 : 1)];
			// With the k option every block, including the last, is a 1024-byte STX block padded
			// with 0x1A, even when the receiver started with NAK, so the 1K blocks then go out
			// with a one-byte checksum; XModem-1K as commonly specified uses 1024-byte blocks only
			// in CRC mode.
			block[0] = (byte) (size == 1024 ? STX : SOH);
			block[1] = (byte) seq;
			block[2] = (byte) (255 - (seq & 0xff));
			Arrays.fill(block, 3, 3 + size, pad);
			System.arraycopy(chunk, 0, block, 3, chunk.length);
			if (crc) {
				int c = 0;
				for (int i = 3; i < 3 + size; i++) {
					c ^= (block[i] & 0xff) << 8;
					for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1) & 0xffff;
				}
				block[3 + size] = (byte) (c >> 8);
				block[4 + size] = (byte) c;
			} else {
				int sum = 0;
				for (int i = 3; i < 3 + size; i++) sum += block[i] & 0xff;
				block[3 + size] = (byte) sum;
			}
			for (int tries = 0; tries < 10; tries++) {
				conn.write(block);
				int r = awaitReply();
				if (r == ACK) return true;
				if (r == CAN) return false;
			}
			return false;
		}

		// --- Scans -------------------------------------------------------------------------------

		void scan(String[] w) {
			String what = w.length > 1 ? w[1] : "se";
			if (what.startsWith("se")) {
				mapScan("Sector Scan", 0);
			} else if (what.startsWith("ra")) {
				mapScan("Range Scan", Math.max(1, Math.min(9, num(w, 2, 9))));
			} else if (what.startsWith("loc")) {
				if (lock == ' ') send("***", "Fire Control has no lock set.");
				else shipScan(lock);
			} else if (what.startsWith("lo") || what.startsWith("hy")) {
				longScan();
			} else if (what.startsWith("pl") || what.matches("\\d")) {
				planetScan(what.matches("\\d") ? Integer.parseInt(what) : num(w, 2, 1));
			} else if (what.startsWith("sh") || what.matches("[a-z]")) {
				String s = what.matches("[a-z]") ? what : w.length > 2 ? w[2] : "a";
				shipScan(Character.toUpperCase(s.charAt(0)));
			} else {
				send("Scan what, Sir?  (sca se, sca ra <1-9>, sca lo, sca pl <n>, sca sh <x>)");
			}
		}

		/** Marks for a map scan: planets by number, wormholes W, the ship *, others by letter. */
		void mapScan(String title, int range) {
			int sx = sectorOf(x), sy = sectorOf(y);
			double half = range == 0 ? SECTOR / 2.0 : range * 1000;
			double cx = range == 0 ? sx * (double) SECTOR + SECTOR / 2.0 : x, cy = range == 0 ? sy * (double) SECTOR + SECTOR / 2.0 : y;
			char[][] grid = new char[15][30];
			for (char[] row : grid) Arrays.fill(row, ' ');
			for (Body b : GALAXY) mark(grid, cx, cy, half, b.x(), b.y(), b.worm() ? 'W' : (char) ('0' + b.num));
			List<String> info = new ArrayList<>();
			for (Other o : others) {
				if (Math.abs(o.x - cx) <= half && Math.abs(o.y - cy) <= half && !(jammed && range > 0)) {
					mark(grid, cx, cy, half, o.x, o.y, o.letter);
					info.add(shipInfo(o));
				}
			}
			mark(grid, cx, cy, half, x, y, '*');
			String head = range == 0 ? title : title + " Dist:" + (range * 1000);
			List<String> l = new ArrayList<>();
			l.add("   " + head + "  (s:" + sx + " " + sy + ")");
			l.add("   +------------------------------+  Shp Distance Bearing Heading Speed");
			for (int r = 0; r < 15; r++) l.add("   |" + new String(grid[r]) + "|" + (r < info.size() ? info.get(r) : ""));
			l.add("   +------------------------------+ ");
			send(l.toArray(new String[0]));
		}

		static void mark(char[][] grid, double cx, double cy, double half, double px, double py, char c) {
			int col = (int) Math.floor((px - (cx - half)) / (2 * half) * 30), row = (int) Math.floor((py - (cy - half)) / (2 * half) * 15);
			if (col >= 0 && col < 30 && row >= 0 && row < 15) grid[row][col] = c;
		}

		String shipInfo(Other o) {
			int b = relBearing(o.x, o.y);
			return String.format(Locale.ROOT, "%3s %8d %7d %7d %5s", o.letter, Math.round(dist(o)), b, relHeading(o, b), speedText(o.speed));
		}

		/** The heading column GECP reads for another ship: own heading + bearing + 180 - its heading. */
		int relHeading(Other o, int bearing) {
			return norm(heading + bearing + 180 - o.heading);
		}

		void longScan() {
			int sx = sectorOf(x), sy = sectorOf(y);
			List<String> l = new ArrayList<>();
			l.add("   Hyperspace Scan mag:1x  (s:" + sx + " " + sy + ")");
			l.add("   +------------------------------+ ");
			for (int r = -7; r <= 7; r++) { // 15 rows fill the scan window
				StringBuilder row = new StringBuilder();
				for (int c = -2; c <= 2; c++) {
					final int tx = sx + c, ty = sy + r;
					int n = bodiesIn(tx, ty).size();
					boolean ships = Arrays.stream(others).anyMatch(o -> sectorOf(o.x) == tx && sectorOf(o.y) == ty);
					row.append(String.format(Locale.ROOT, " %s%s%s ", c == 0 && r == 0 ? "*" : " ", n > 0 ? String.valueOf(n) : ".", ships ? "s" : " "));
				}
				l.add("   |" + String.format("%-30s", row) + "|" + String.format(Locale.ROOT, "  sectors at Y %d", sy + r));
			}
			l.add("   +------------------------------+ ");
			send(l.toArray(new String[0]));
		}

		void planetScan(int n) {
			Body b = body(n);
			if (b == null) {
				send("There is no planet " + n + " in this sector, Sir!");
				return;
			}
			if (b.worm()) {
				send("Planet " + n + " is a wormhole, Sir!  It leads to Sector " + b.dest[0] + " " + b.dest[1] + ".");
				return;
			}
			List<String> l = new ArrayList<>();
			l.add("Scanning Planet " + n + " " + b.name);
			l.add("--------------------------------------");
			if (b.owner != null) l.add("Commanded by: " + b.owner);
			l.add("Environment: " + b.env);
			l.add("Resources: " + b.res);
			if (b.pop != null) l.add(b.pop + " Populated");
			if (commander.equals(b.owner)) {
				l.add("Men: " + b.men);
				l.add("Troops: " + b.troops);
			}
			l.add(!b.fighters ? "No sign of fighters anywhere." : commander.equals(b.owner) ? "Fighters are guarding the planet."
					: "There are indications of fighters.");
			l.add("------------ End of Scan ------------");
			send(l.toArray(new String[0]));
		}

		void shipScan(char letter) {
			Other o = other(letter);
			if (o == null) {
				send("There is no ship " + letter + " in range, Sir!");
				return;
			}
			if (jammed) {
				send("***", "Sorry Sir, All scanners systems are being jammed!");
				return;
			}
			send("Scanning The " + o.name, "--------------------------------------",
					"Class: " + o.cls, "Commander: " + o.commander,
					"Sector " + sectorOf(o.x) + " " + sectorOf(o.y) + ", Distance " + Math.round(dist(o)) + ", Bearing " + relBearing(o.x, o.y),
					"Shields are up, Sir.", "--------------------------------------");
		}

		// --- The hidden data reports GECP asks for ("data qazwsx scan|report|sector") ------------

		void data(String what) {
			int sx = sectorOf(x), sy = sectorOf(y);
			String ship = "%s %5d %5d %6d %6d %6d %6d %6d %6s %3d %s";
			if (what.startsWith("sc")) {
				send("DataScan: Range: 9", "Shp Xsect Ysect Xcoord Ycoord Distance Bearing Heading Speed Class");
				send(ship.formatted("*", sx, sy, coordOf(x), coordOf(y), 0, 0, heading, speedText(speed), classNo, shipClass));
				for (Other o : others) {
					if (dist(o) > 30000) continue;
					if (jammed) {
						send("** Jammed **");
						break;
					}
					int b = relBearing(o.x, o.y);
					send(ship.formatted(String.valueOf(o.letter), sectorOf(o.x), sectorOf(o.y), coordOf(o.x), coordOf(o.y),
							Math.round(dist(o)), b, relHeading(o, b), speedText(o.speed), o.classNo, o.cls));
				}
			} else if (what.startsWith("re")) {
				StringBuilder inv = new StringBuilder(), planets = new StringBuilder();
				for (long n : cargo) inv.append(n).append(',');
				for (Body b : GALAXY) if (commander.equals(b.owner)) planets.append(b.sx + " " + b.sy + " " + b.num).append(',');
				send("Commander: " + commander + "*", "Score: 1234*", "Ship: " + shipName + "*",
						"Nav: Heading:" + heading + " Speed:" + Math.round(speed * 1000) + " Xsect:" + sx + " Ysect:" + sy + " Xcoord:" + coordOf(x)
								+ " Ycoord:" + coordOf(y) + " Energy:100 Flux:" + flux + "*",
						"Cash: 125000*", "Inventory: " + inv + "*", "Damage: 0,0,0,0,0,*", "Planets: " + (planets.length() == 0 ? "," : planets) + "*", "Team: *");
			} else if (what.startsWith("se")) {
				List<Body> planets = bodiesIn(sx, sy);
				send("Datascan: Sector X:" + sx + " Y:" + sy, "Datascan: Planets:" + planets.size());
				for (Body b : planets) {
					send("Pl#" + b.num + ": Xcoord:" + b.cx + ", Ycoord:" + b.cy + ", Type:" + (b.worm() ? 3 : 2));
				}
				send("Datascan: Mines:0");
			}
		}
	}
}
