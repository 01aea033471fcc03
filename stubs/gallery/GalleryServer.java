/*
 * Stand-in for the online clock gallery's server, which cannot be had here. It serves, over plain
 * HTTP (any method), what OnlineListAdapter and OnlineGalleryActivity ask for, from a folder
 * holding one numbered folder per clock (1, 2, ...), each with icon.png, bg.png, h.png, m.png and
 * s.png:
 *   /Watch/upload/kiek.php                          the number of clocks, as text
 *   /Watch/upload/uzkraut_laikrodi.php?nr=N         clock N's icon
 *   /Watch/upload/uzkraut_visa.php?nr=N&vardas=X    clock N's image X (bg, h, m or s)
 * Anything else is 404. The folder is read on every request.
 *
 * Run: java stubs/gallery/GalleryServer.java FOLDER [PORT]   (port 80 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GalleryServer {
	private static final String UPLOAD = "/Watch/upload/";

	public static void main(String[] args) throws IOException {
		final File root = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		System.out.println("Gallery stand-in on port " + port + ", serving " + root);
	}

	private static void answer(HttpExchange exchange, File root) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		String type = "image/png";
		if (path.equals(UPLOAD + "kiek.php")) {
			body = String.valueOf(count(root)).getBytes(StandardCharsets.US_ASCII);
			type = "text/plain";
		} else if (path.equals(UPLOAD + "uzkraut_laikrodi.php")) {
			body = image(root, query.get("nr"), "icon");
		} else if (path.equals(UPLOAD + "uzkraut_visa.php")) {
			String name = query.get("vardas");
			if (name != null && name.matches("bg|h|m|s")) {
				body = image(root, query.get("nr"), name);
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static int count(File root) {
		int count = 0;
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && file.getName().matches("[1-9][0-9]*")) {
					count++;
				}
			}
		}
		return count;
	}

	private static byte[] image(File root, String number, String name) throws IOException {
		if (number == null || !number.matches("[1-9][0-9]*")) {
			return null;
		}
		File file = new File(new File(root, number), name + ".png");
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return query;
	}
}
