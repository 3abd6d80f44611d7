/*
 * The HttpServer routes each request to the context with the longest matching path, so
 * /services/library goes to library and every other path goes to serveFile. serveFile answers 404
 * when the path resolves to something that is not a file or lies outside the content folder.
 * videos.json is read again on every library request, so edits to it apply without a restart. If
 * the catalogue cannot be parsed, the answer is a 500 with an "error" object. An unknown command
 * gets a 200 with an "error" object. find_video_by_id answers JSON null when no video matches and
 * the last match when ids repeat.
 */
package com.quaranix.pma.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's content server and for the media API's library endpoint, which can't be
 * had here. Listens on loopback only. It serves the files of the content folder (stubs/content
 * under the working directory) and answers /services/library (search_videos, find_videos_by_tags,
 * find_video_by_id) by filtering the video catalogue videos.json of that folder, which maps each
 * token to its videos. Requests
 * for the media API's own host reach it through the JVM's http.proxyHost / http.proxyPort.
 */
public class ContentServer {

	private final File root = new File("stubs/content");
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;

	private ContentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/services/library", this::library);
		server.setExecutor(executor);
		server.start();
	}

	public static ContentServer start(int port) {
		try {
			return new ContentServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private void library(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		String command = String.valueOf(query.get("command"));
		try {
			String catalogue = new String(Files.readAllBytes(new File(root, "videos.json").toPath()), UTF_8);
			JSONArray videos = new JSONObject(catalogue).optJSONArray(String.valueOf(query.get("token")));
			if (videos == null) {
				videos = new JSONArray();
			}
			Object answer;
			if (command.equals("find_video_by_id")) {
				answer = JSONObject.NULL;
				for (int i = 0; i < videos.length(); i++) {
					if (videos.getJSONObject(i).optString("id").equals(query.get("video_id"))) {
						answer = videos.getJSONObject(i);
					}
				}
			} else if (command.equals("search_videos") || command.equals("find_videos_by_tags")) {
				JSONArray items = new JSONArray();
				for (int i = 0; i < videos.length(); i++) {
					if (matches(command, videos.getJSONObject(i), query)) {
						items.put(videos.getJSONObject(i));
					}
				}
				answer = new JSONObject().put("items", items);
			} else {
				answer = new JSONObject().put("error", "unknown command: " + command);
			}
			send(exchange, 200, "application/json", answer.toString().getBytes(UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, "application/json", ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(UTF_8));
		}
	}

	/** search_videos: every word of "any=search_text:<words>" is in the name or a description;
	 * find_videos_by_tags: the video has every tag of "and_tags" (comma-separated). */
	private static boolean matches(String command, JSONObject video, Map<String, String> query) throws JSONException {
		if (command.equals("search_videos")) {
			String text = query.getOrDefault("any", "").replaceFirst("^search_text:", "").toLowerCase().trim();
			String haystack = (video.optString("name") + " " + video.optString("shortDescription") + " "
					+ video.optString("longDescription")).toLowerCase();
			return Arrays.stream(text.split("\\s+")).allMatch(haystack::contains);
		}
		List<String> tags = new ArrayList<String>();
		JSONArray array = video.getJSONArray("tags");
		for (int i = 0; i < array.length(); i++) {
			tags.add(array.getString(i).toLowerCase());
		}
		return Arrays.stream(query.getOrDefault("and_tags", "").toLowerCase().split(","))
				.allMatch(tag -> tags.contains(tag.trim()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
