/*
 * Stand-in for the servers that ObMap names, which can't be reached here. Runs and tests reach it
 * through the JVM's HTTP proxy (proxy() points http.proxyHost and http.proxyPort at it), so no URL
 * in the code changes. It answers by the request's host:
 * - groups.example, the friends-group server: GET /req.php?sql= runs the query and answers
 *   {"rows":[[...],...]}, POST /exec.php with form field sql runs the statement; fields p, in
 *   order, are bound to the statement's ? parameters. The SQL runs in an embedded H2 database in
 *   MySQL mode (schema in stubs/groups.sql); a failing statement answers {"error":"..."}.
 * - shipfinder.co, AIS ship positions: the ships of stubs/ships.csv, by bounds or by mmsi; an
 *   unknown mmsi answers 404.
 * - any other host is a tile server: a 256x256 PNG in one solid colour per host (digits left out,
 *   so that mt1 and mt2 look alike). A tile server is a renderer and is not rebuilt.
 * https (a CONNECT through the proxy) is not answered.
 */
package no.ob.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer {
	private static final String[] SHIP_COLUMNS = { "mmsi", "lat", "lng", "speed", "bearing", "type", "status",
			"time", "name", "draft", "width", "len", "callsign", "dest", "eta" };
	private static int mDatabases = 0;

	private final ServerSocket mSocket;
	private final Connection mDb;
	private final List<Map<String, String>> mShips = new ArrayList<Map<String, String>>();
	private final Map<String, byte[]> mTiles = new HashMap<String, byte[]>();
	private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stand-in");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Starts on a free port of this machine, with a new group database, reading its data files from
	 * the folder stubs.
	 */
	public StandInServer(File stubs) throws Exception {
		mDb = DriverManager.getConnection("jdbc:h2:mem:groups" + (mDatabases++) + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
		mDb.createStatement().execute("RUNSCRIPT FROM '" + new File(stubs, "groups.sql").getAbsolutePath() + "'");
		BufferedReader in = new BufferedReader(new FileReader(new File(stubs, "ships.csv")));
		in.readLine();
		String line;
		while ((line = in.readLine()) != null) {
			String[] s = line.split(",", -1);
			Map<String, String> ship = new HashMap<String, String>();
			for (int i = 0; i < SHIP_COLUMNS.length; i++)
				ship.put(SHIP_COLUMNS[i], s[i]);
			mShips.add(ship);
		}
		in.close();
		mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!mSocket.isClosed()) {
				try {
					Socket s = mSocket.accept();
					mPool.execute(() -> handle(s));
				} catch (IOException e) {
					// closed
				}
			}
		}, "stand-in accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return mSocket.getLocalPort();
	}

	/**
	 * Points this JVM's HTTP proxy at the server.
	 */
	public StandInServer proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void close() throws Exception {
		mSocket.close();
		mPool.shutdownNow();
		mDb.close();
	}

	private void handle(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while (!(line = readLine(in)).isEmpty()) {
				int idx = line.indexOf(':');
				headers.put(line.substring(0, idx).trim().toLowerCase(), line.substring(idx + 1).trim());
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			in.readFully(body);
			OutputStream out = s.getOutputStream();
			if (request[0].equals("CONNECT")) {
				respond(out, 501, "text/plain", "no https".getBytes());
				return;
			}
			// The request line holds the whole URL when it comes through a proxy.
			String target = request[1];
			int start = target.startsWith("http://") ? target.indexOf('/', 7) : 0;
			String host = start > 0 ? target.substring(7, start) : headers.get("host");
			String path = start < 0 ? "/" : target.substring(start);
			String query = "";
			if (path.indexOf('?') >= 0) {
				query = path.substring(path.indexOf('?') + 1);
				path = path.substring(0, path.indexOf('?'));
			}
			if (host.equals("groups.example"))
				groups(out, path, query, new String(body, "UTF-8"));
			else if (host.equals("shipfinder.co"))
				ships(out, path, param(query, "bounds"), param(query, "mmsi"));
			else
				respond(out, 200, "image/png", tile(host));
		} catch (Exception e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	private static String param(String query, String name) throws IOException {
		List<String> values = params(query, name);
		return values.isEmpty() ? null : values.get(0);
	}

	private static List<String> params(String query, String name) throws IOException {
		List<String> values = new ArrayList<String>();
		for (String p : query.split("&")) {
			if (p.startsWith(name + "="))
				values.add(URLDecoder.decode(p.substring(name.length() + 1), "UTF-8"));
		}
		return values;
	}

	/**
	 * The statement in field sql of the form, with fields p bound to its parameters.
	 */
	private PreparedStatement statement(String form) throws IOException, SQLException {
		PreparedStatement st = mDb.prepareStatement(param(form, "sql"));
		List<String> values = params(form, "p");
		for (int i = 0; i < values.size(); i++)
			st.setString(i + 1, values.get(i));
		return st;
	}

	private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private static void json(OutputStream out, int status, String json) throws IOException {
		respond(out, status, "application/json", json.getBytes("UTF-8"));
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < ' ')
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private void groups(OutputStream out, String path, String query, String body) throws IOException {
		String answer;
		try {
			if (path.equals("/req.php")) {
				StringBuilder rows = new StringBuilder();
				try (PreparedStatement st = statement(query)) {
					ResultSet rs = st.executeQuery();
					int columns = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						rows.append(rows.length() == 0 ? "[" : ",[");
						for (int i = 1; i <= columns; i++)
							rows.append(i > 1 ? "," : "").append(quote(rs.getString(i)));
						rows.append("]");
					}
				}
				answer = "{\"rows\":[" + rows + "]}";
			} else if (path.equals("/exec.php")) {
				try (PreparedStatement st = statement(body)) {
					st.execute();
				}
				answer = "{\"rows\":[]}";
			} else {
				json(out, 404, "{}");
				return;
			}
		} catch (SQLException e) {
			answer = "{\"error\":" + quote(e.getMessage()) + "}";
		}
		json(out, 200, answer);
	}

	private void ships(OutputStream out, String path, String bounds, String mmsi) throws IOException {
		if (path.endsWith("/shipDeltaUpdate.php") && bounds != null) {
			String[] b = bounds.split(",");
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> ship : mShips) {
				double lat = Double.parseDouble(ship.get("lat"));
				double lng = Double.parseDouble(ship.get("lng"));
				if (lat >= Double.parseDouble(b[0]) && lng >= Double.parseDouble(b[1])
						&& lat <= Double.parseDouble(b[2]) && lng <= Double.parseDouble(b[3])) {
					sb.append(sb.length() == 0 ? "" : ",").append(quote(ship.get("mmsi"))).append(":[");
					for (int i = 1; i < 8; i++)
						sb.append(i > 1 ? "," : "").append(quote(ship.get(SHIP_COLUMNS[i])));
					sb.append("]");
				}
			}
			json(out, 200, "{\"ships\":{" + sb + "}}");
			return;
		}
		for (Map<String, String> ship : mShips) {
			if (!ship.get("mmsi").equals(mmsi))
				continue;
			if (path.endsWith("/shipName.php")) {
				json(out, 200, "{\"name\":" + quote(ship.get("name")) + "}");
				return;
			}
			// A ship whose metadata is not known has no call sign in the data file.
			if (path.endsWith("/shipMetaData.php") && !ship.get("callsign").isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 8; i < SHIP_COLUMNS.length; i++)
					sb.append(i > 8 ? "," : "").append(quote(SHIP_COLUMNS[i])).append(":").append(quote(ship.get(SHIP_COLUMNS[i])));
				json(out, 200, "{\"ship\":{" + sb + "}}");
				return;
			}
		}
		json(out, 404, "{}");
	}

	private synchronized byte[] tile(String host) throws IOException {
		String name = host.replaceAll("[0-9]", "");
		byte[] png = mTiles.get(name);
		if (png == null) {
			BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(tileColour(host)));
			g.fillRect(0, 0, 256, 256);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			png = bos.toByteArray();
			mTiles.put(name, png);
		}
		return png;
	}

	/**
	 * The solid colour of the tiles of this host, as 0xRRGGBB.
	 */
	public static int tileColour(String host) {
		return host.replaceAll("[0-9]", "").hashCode() & 0xffffff;
	}
}
