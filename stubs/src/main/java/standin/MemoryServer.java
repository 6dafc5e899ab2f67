/*
 * Stand-in for the remote memory server that the plug-in's HTTP classes talk to: a small HTTP
 * server on this machine that keeps the entries in memory, per memory name (the first path
 * segment), and computes every answer from what was stored. Protocol: see README.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MemoryServer {

	/** The dates of the line format, the client's default pattern. */
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSSSS";

	/** The least similarity of a fuzzy match, as pg_trgm's default threshold. */
	static final double FUZZY_THRESHOLD = 0.3;

	static class Entry {
		String src, tra, author, changer, note, context;
		long date, changeDate;
		Map<String, String> props = new LinkedHashMap<>();
	}

	private final Map<String, List<Entry>> memories = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** Starts the server on localhost; port 0 takes a free one. */
	public MemoryServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		MemoryServer server = new MemoryServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Memory server at http://localhost:" + server.getPort() + "/<memory>/meta/info");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			if (path.length < 3) {
				respond(exchange, 404, "; ERROR no memory in " + exchange.getRequestURI());
				return;
			}
			String mem = path[1];
			List<Entry> entries = memories.computeIfAbsent(mem, name -> new ArrayList<>());
			String body;
			synchronized (entries) {
				if (path[2].equals("meta")) {
					body = "; server-time: " + System.currentTimeMillis() + "\n; url.find: /" + mem + "/tu/:cmd\n; url.save: /" + mem
							+ "/tu\n; default-format: line\n";
				} else if (path[2].equals("tu") && method.equals("GET") && path.length == 4) {
					body = find(entries, path[3], query);
				} else if (path[2].equals("tu") && method.equals("POST")) {
					body = save(entries, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				} else if (path[2].equals("tu") && method.equals("DELETE")) {
					body = remove(entries, query);
				} else {
					body = null;
				}
			}
			if (body == null) {
				respond(exchange, 404, "; ERROR unknown request " + method + " " + exchange.getRequestURI());
			} else {
				respond(exchange, 200, body);
			}
		} catch (Exception e) {
			respond(exchange, 500, "; ERROR " + e);
		}
	}

	/** The matching entries, a line each, with the fields that "cols" asks for; null for an unknown command. */
	private static String find(List<Entry> entries, String command, Map<String, String> query) {
		String cols = query.getOrDefault("cols", "$ot").replace("$", "");
		String text = query.getOrDefault("query", "");
		List<Entry> found;
		if (command.equals("all")) {
			long since = text.isEmpty() ? Long.MIN_VALUE : Timestamp.valueOf(text).getTime();
			found = entries.stream().filter(e -> e.date >= since || e.changeDate >= since).collect(Collectors.toList());
		} else if (command.equals("search")) {
			String lower = text.toLowerCase();
			found = entries.stream().filter(e -> contains(e.src, lower) || contains(e.tra, lower)).collect(Collectors.toList());
		} else if (command.equals("fuzzy")) {
			Map<Entry, Double> scores = new HashMap<>();
			for (Entry e : entries) {
				double score = similarity(text, e.src);
				if (score >= FUZZY_THRESHOLD) {
					scores.put(e, score);
				}
			}
			found = new ArrayList<>(scores.keySet());
			found.sort(Comparator.comparing(scores::get).reversed());
		} else {
			return null;
		}
		SimpleDateFormat dates = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		StringBuilder res = new StringBuilder();
		for (Entry e : found) {
			List<String> fields = new ArrayList<>();
			for (char col : cols.toCharArray()) {
				fields.add(field(e, col, dates));
			}
			res.append(String.join("\t", fields)).append('\n');
		}
		return res.toString();
	}

	private static boolean contains(String text, String lowerQuery) {
		return text != null && text.toLowerCase().contains(lowerQuery);
	}

	/** Shared words over all the words of both texts (Dice coefficient), ignoring case. */
	static double similarity(String a, String b) {
		// pg_trgm, whose default threshold FUZZY_THRESHOLD copies, scores differently. It splits
		// text into three-letter groups and divides the shared groups by all distinct groups, so
		// the same pair of texts can score above the threshold here and below it there, or the
		// other way round.
		Set<String> wordsA = words(a), wordsB = words(b);
		if (wordsA.isEmpty() || wordsB.isEmpty()) {
			return 0;
		}
		Set<String> shared = new HashSet<>(wordsA);
		shared.retainAll(wordsB);
		return 2.0 * shared.size() / (wordsA.size() + wordsB.size());
	}

	private static Set<String> words(String text) {
		Set<String> res = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
		res.remove("");
		return res;
	}

	private static String field(Entry e, char col, SimpleDateFormat dates) {
		switch (col) {
		case 'o': return escape(e.src);
		case 't': return escape(e.tra);
		case 'a': return escape(e.author);
		case 'd': return e.date == 0 ? "" : dates.format(e.date);
		case 'c': return escape(e.changer);
		case 'u': return e.changeDate == 0 ? "" : dates.format(e.changeDate);
		case 'p': return e.props.entrySet().stream().map(p -> encode(p.getKey()) + "=" + encode(p.getValue())).collect(Collectors.joining("&"));
		case 'n': return escape(e.note);
		case 'i': return escape(e.context);
		default: throw new IllegalArgumentException("unknown column " + col);
		}
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static String encode(String text) {
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}

	/**
	 * Stores the posted entry. When a context is posted (a project memory), it replaces the entry with
	 * the same context and source; an entry without one (a translation memory) is added.
	 */
	private static String save(List<Entry> entries, Map<String, String> form) {
		if (form.get("src") == null) {
			return "; ERROR no src given\n";
		}
		long now = System.currentTimeMillis();
		Entry entry = form.get("context") == null ? null
				: entries.stream().filter(e -> e.src.equals(form.get("src")) && form.get("context").equals(e.context)).findFirst().orElse(null);
		if (entry == null) {
			entry = new Entry();
			entry.src = form.get("src");
			entry.context = form.get("context");
			entry.author = form.get("author");
			entry.date = now;
			entries.add(entry);
		} else {
			entry.changer = form.get("author");
			entry.changeDate = now;
			entry.props.clear();
		}
		entry.tra = form.get("tra");
		entry.note = form.get("note");
		for (Map.Entry<String, String> f : form.entrySet()) {
			if (f.getKey().startsWith("props.")) {
				entry.props.put(f.getKey().substring(6), f.getValue());
			}
		}
		return "; OK\n";
	}

	/** Clears the translation of the entries with the given context (and source, when given). */
	private static String remove(List<Entry> entries, Map<String, String> query) {
		String context = query.get("context"), src = query.get("src");
		if (context == null) {
			return "; ERROR no context given\n";
		}
		for (Entry e : entries) {
			if (context.equals(e.context) && (src == null || src.equals(e.src))) {
				e.tra = null;
				e.changeDate = System.currentTimeMillis();
			}
		}
		return "; OK\n";
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> res = new LinkedHashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					res.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return res;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
