// Stand-in for the app's catalogue server, which can't be had here.
// It answers /search, /list and /key from the catalogue file, in the XML that the app reads.
// Run it by hand with: java stubs/server/catalog/CatalogServer.java <port> [catalogue file, stubs/catalog.tsv if left out]
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogServer {

	static class VideoList {
		String id, name, src, icon;
		final List<String[]> episodes = new ArrayList<>();
	}

	final List<VideoList> lists = new ArrayList<>();
	String key = "";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/catalog.tsv"));
		System.out.println("Catalogue server on port " + args[0]);
	}

	public static HttpServer start(int port, Path catalogue) throws IOException {
		CatalogServer catalog = new CatalogServer();
		for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
			String[] field = line.split("\t");
			if (field[0].equals("key")) {
				catalog.key = field[1];
			} else if (field[0].equals("list")) {
				VideoList list = new VideoList();
				list.id = field[1];
				list.name = field[2];
				list.src = field[3];
				list.icon = field[4];
				catalog.lists.add(list);
			} else if (field[0].equals("episode")) {
				catalog.lists.get(catalog.lists.size() - 1).episodes.add(field);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/search", exchange -> answer(exchange, catalog.search(query(exchange).getOrDefault("q", ""))));
		server.createContext("/list", exchange -> answer(exchange, catalog.list(catalog.find(query(exchange).get("id")))));
		server.createContext("/key", exchange -> answer(exchange, catalog.find(query(exchange).get("id")) == null ? null : element("key", catalog.key)));
		server.start();
		return server;
	}

	// One result a list whose name holds the query, case ignored; most_popular: every list; none: one result named null
	String search(String q) {
		StringBuilder xml = new StringBuilder("<results>");
		for (VideoList list : lists)
			if (q.equals("most_popular") || list.name.toLowerCase().contains(q.toLowerCase()))
				xml.append(result(list.name, list.id, list.src));
		if (xml.length() == "<results>".length())
			xml.append(result("null", "0", "0"));
		return xml.append("</results>").toString();
	}

	// The list's icon, then each episode's name, image and, for YouTube (src 1), its video id
	String list(VideoList list) {
		if (list == null)
			return null;
		StringBuilder xml = new StringBuilder("<list>").append(element("video_img_icon", list.icon));
		for (String[] episode : list.episodes) {
			xml.append("<episode>").append(element("video_name", episode[1])).append(element("video_img", episode[2]));
			if (list.src.equals("1"))
				xml.append(element("video_id", episode[3]));
			xml.append("</episode>");
		}
		return xml.append("</list>").toString();
	}

	VideoList find(String id) {
		for (VideoList list : lists)
			if (list.id.equals(id))
				return list;
		return null;
	}

	static String result(String name, String id, String src) {
		return "<video>" + element("name", name) + element("id", id) + element("src", src) + "</video>";
	}

	static String element(String name, String text) {
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		return parameters;
	}

	// Sends the XML, or 404 when there is none for the request
	static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
