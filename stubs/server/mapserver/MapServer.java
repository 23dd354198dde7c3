// Stand-in for the app's map server and for the online base-map tile server, neither of which can
// be had here. It serves, on this machine:
//   /maps.xml          the map list that CartoXmlParser reads, built from a folder of map packages
//                      (<filename>.properties with the map's attributes, beside <filename><i>.zip)
//   /packages/<file>   the package files of that folder
//   /login             the login for protected maps: a purchase check; this stand-in has no
//                      accounts and always answers "unknown user"
//   /tiles/<id>/z/x/y  a plain base-map tile for any tile
// Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=mapserver.MapServer
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

public class MapServer {
	public static final int PORT = 8642;
	/** The sample map packages shipped with the stand-in. */
	public static final File SAMPLE_MAPS = new File("stubs/server/maps");
	private static final String[] ATTRIBUTES = { "id", "name", "desc", "date", "copyright", "xmin",
			"xmax", "ymin", "ymax", "permission", "login" };

	private final HttpServer server;
	private final File folder;
	private final int port;

	public MapServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/maps.xml", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "text/xml", mapList().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/packages/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				File f = new File(MapServer.this.folder, new File(ex.getRequestURI().getPath()).getName());
				if (f.getName().endsWith(".zip") && f.isFile()) {
					send(ex, 200, "application/zip", Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.createContext("/login", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><login sucess=\"0\"/>".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/tiles/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "image/png", tile(ex.getRequestURI().getPath()));
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * One map element per package, its size and file count taken from the package files.
	 */
	String mapList() throws IOException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<maps>\n");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().endsWith(".properties")) {
				continue;
			}
			Properties p = new Properties();
			InputStream in = new FileInputStream(f);
			try {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
			String filename = f.getName().replace(".properties", "");
			long size = 0;
			int count = 0;
			for (File zip; (zip = new File(folder, filename + count + ".zip")).isFile(); count++) {
				size += zip.length();
			}
			xml.append("<map");
			for (String a : ATTRIBUTES) {
				xml.append(' ').append(a).append("=\"").append(escape(p.getProperty(a, ""))).append('"');
			}
			xml.append(" filename=\"").append(escape(filename)).append("\" files=\"").append(count)
					.append("\" size=\"").append(size).append("\">http://localhost:").append(port)
					.append("/packages/</map>\n");
		}
		return xml.append("</maps>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * A light tile with a darker border, tinted by the base map's id.
	 */
	private static byte[] tile(String path) throws IOException {
		String[] parts = path.split("/");
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(parts.length > 2 && parts[2].equals("topo") ? new Color(0xE8F0D8) : new Color(0xF2EFE9));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File folder = args.length > 0 ? new File(args[0]) : SAMPLE_MAPS;
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		new MapServer(folder, port).start();
		System.out.println("Map server stand-in on http://localhost:" + port + "/ serving " + folder);
	}
}
