// Stand-in for the game's ranking server (it can't be had here), reached by RankingActivity through the
// URL strings rankingsetname, rankingset and rankingget. It keeps, per game, each device's name and best
// score in memory, answers set-name and set-score with HTTP 200 and serves the ranking page, best first.
// Start: java stubs/cn/solrelin/ranking/RankingServer.java [port]   (port 18087 by default, as the strings say)
package cn.solrelin.ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

	private static class Entry {
		String name;
		int score;
	}

	// game id -> device id -> entry
	private final Map<String, Map<String, Entry>> games = new HashMap<String, Map<String, Entry>>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18087;
		start(port);
		System.out.println("ranking stand-in on http://localhost:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		final RankingServer rs = new RankingServer();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> rs.handle(exchange));
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, Entry> game = games.computeIfAbsent(String.valueOf(q.get("gameid")), k -> new HashMap<String, Entry>());
		String body;
		int code = 200;
		try {
			if (path.equals("/setname") || path.equals("/setscore")) {
				Entry e = game.computeIfAbsent(String.valueOf(q.get("devid")), k -> new Entry());
				e.name = q.get("player");
				if (path.equals("/setscore")) {
					e.score = Math.max(e.score, Integer.parseInt(q.get("score")));
				}
				body = "ok";
			} else if (path.equals("/ranking")) {
				body = page(game, q);
			} else {
				code = 404;
				body = "not found";
			}
		} catch (RuntimeException e) {
			code = 400;
			body = "bad request";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String page(Map<String, Entry> game, Map<String, String> q) {
		List<Entry> list = new ArrayList<Entry>(game.values());
		list.sort((a, b) -> b.score - a.score);
		int display = Integer.parseInt(q.getOrDefault("display", "100"));
		int from = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * display;
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table>\n");
		for (int i = Math.max(from, 0); i < Math.min(from + display, list.size()); i++) {
			Entry e = list.get(i);
			sb.append("<tr><td>").append(i + 1).append("</td><td>").append(escape(e.name)).append("</td><td>")
					.append(e.score).append("</td></tr>\n");
		}
		return sb.append("</table></body></html>\n").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
