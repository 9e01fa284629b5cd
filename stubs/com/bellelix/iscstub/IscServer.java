// Stand-in for the game's own server (ISC): a small HTTP server on 127.0.0.1 that answers the
// requests UtilityManager sends (chatter/pingme.php, request_messages.php, request_apps.php,
// request_rewards.php) with <BelleLixResponse> documents built from the files in one folder.
// The files are read at each request (UTF-8, one entry a line, blank lines skipped):
//   apps.txt      one app name a line. request_apps.php answers <RequestAppsSuccess>count</...>
//                 then an <AppEntry> for each name.
//   messages.txt  one message a line, "::"-separated:
//                 ref::active(not 0)::0::unused::title::details::url::button::cancel
//                 request_messages.php answers a <MessageEntry> for each line.
//   rewards.txt   one reward a line, "::"-separated:
//                 ref::unused::claimed(1 = already claimed)::title::details::unused::tokens
//                 request_rewards.php answers a <RewardEntry> for each line.
// A request whose file is missing (and every ping) gets an empty <BelleLixResponse/>; any other
// path gets 404. Each request is logged with its query.
package com.bellelix.iscstub;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class IscServer {
	/**
	 * Starts the server on a free port of 127.0.0.1, serving from folder, and returns its base
	 * URL ("http://127.0.0.1:PORT/"), the value for system property isc.url.
	 */
	public static String start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String strPath = exchange.getRequestURI().getPath();
				Log.d("FZ", "ISC stand-in: " + strPath + "?" + exchange.getRequestURI().getRawQuery());
				String strBody = answer(folder, strPath);
				byte[] body = (strBody == null ? "" : strBody).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(strBody == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		String strURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Log.d("FZ", "ISC stand-in: serving " + folder + " at " + strURL);
		return strURL;
	}

	/** The document for a path, or null for a path the server does not serve. */
	static String answer(File folder, String strPath) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (strPath.equals("/chatter/pingme.php")) {
			// Nothing to report back to a ping.
		}
		else if (strPath.equals("/chatter/request_apps.php")) {
			List<String> apps = readEntries(new File(folder, "apps.txt"));
			if (apps != null) {
				element(sb, "RequestAppsSuccess", "" + apps.size());
				for (String strApp : apps) {
					element(sb, "AppEntry", strApp);
				}
			}
		}
		else if (strPath.equals("/chatter/request_messages.php")) {
			entries(sb, new File(folder, "messages.txt"), "MessageEntry");
		}
		else if (strPath.equals("/chatter/request_rewards.php")) {
			entries(sb, new File(folder, "rewards.txt"), "RewardEntry");
		}
		else {
			return null;
		}
		if (sb.length() == 0) {
			return "<BelleLixResponse/>";
		}
		return "<BelleLixResponse>" + sb + "</BelleLixResponse>";
	}

	private static void entries(StringBuilder sb, File file, String strName) throws IOException {
		List<String> lines = readEntries(file);
		if (lines != null) {
			for (String strLine : lines) {
				element(sb, strName, strLine);
			}
		}
	}

	/** The non-blank lines of file, or null when it does not exist. */
	private static List<String> readEntries(File file) throws IOException {
		if (!file.isFile()) {
			return null;
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		lines.removeIf(strLine -> strLine.trim().isEmpty());
		lines.replaceAll(String::trim);
		return lines;
	}

	private static void element(StringBuilder sb, String strName, String strText) {
		sb.append('<').append(strName).append('>');
		sb.append(strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		sb.append("</").append(strName).append('>');
	}
}
