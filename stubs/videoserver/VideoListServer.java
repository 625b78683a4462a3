/*
 * Stand-in for the video list server, which cannot be had here. It serves a folder that it is given:
 * every NAME.mp4 in it is a video, NAME.png its thumbnail, and the names listed one a line in
 * inactive.txt are inactive (all others are active).
 *
 *   GET /<small|large>/yes/<key>  one line, <GetVideosListResult>{"Table":[{"VideoName":..,
 *                                 "VideoLink":..,"ThumbnailLink":..,"IsActive":"True"|"False"}]}
 *                                 </GetVideosListResult>, built from the folder when asked; the key
 *                                 is not checked
 *   GET /files/<file>             that file of the folder, with its Content-Length
 *
 * Start: java stubs/videoserver/VideoListServer.java <folder> [port]   (port 8080 by default)
 */
package videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class VideoListServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(new File(args[0]), port);
		System.out.println("Video list server on http://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Serves folder on the loopback address; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(folder, exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(File folder, HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		if (parts.length == 4 && (parts[1].equals("small") || parts[1].equals("large")) && parts[2].equals("yes")) {
			send(exchange, 200, listing(folder, exchange.getRequestHeaders().getFirst("Host")));
		} else if (parts.length == 3 && parts[1].equals("files") && new File(folder, parts[2]).isFile()) {
			send(exchange, 200, Files.readAllBytes(new File(folder, parts[2]).toPath()));
		} else {
			send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] listing(File folder, String host) throws IOException {
		File inactiveFile = new File(folder, "inactive.txt");
		List<String> inactive = inactiveFile.isFile() ? Files.readAllLines(inactiveFile.toPath()) : List.of();
		String[] names = folder.list();
		Arrays.sort(names);
		StringBuilder table = new StringBuilder();
		for (String name : names) {
			if (!name.endsWith(".mp4"))
				continue;
			String videoName = name.substring(0, name.length() - ".mp4".length());
			table.append(table.length() == 0 ? "" : ",")
					.append("{\"VideoName\":").append(quote(videoName))
					.append(",\"VideoLink\":").append(quote(link(host, name)))
					.append(",\"ThumbnailLink\":").append(quote(link(host, videoName + ".png")))
					.append(",\"IsActive\":\"").append(inactive.contains(videoName) ? "False" : "True").append("\"}");
		}
		String line = "<GetVideosListResult>{\"Table\":[" + table + "]}</GetVideosListResult>\n";
		return line.getBytes(StandardCharsets.UTF_8);
	}

	private static String link(String host, String fileName) throws IOException {
		try {
			return new URI("http", host, "/files/" + fileName, null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}
}
