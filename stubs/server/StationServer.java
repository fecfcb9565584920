// Stand-in for the station-data server (Helpers.API_URL) and the geocoding server
// (StationsSearch_Fragment.findLocation), which can't be reached here. It serves, on a free
// loopback port, the current contents of a station JSON file, read on each request, and answers a
// geocoding request with one result that holds the typed address (none for an empty one).
// start() points the URL settings, the system properties valenbisi.api_url and
// valenbisi.geocode_url, at it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.json.JSONObject;

public class StationServer {

	public static HttpServer start(final File stations) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/stations/now/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, new String(Files.readAllBytes(stations.toPath()), "UTF-8"));
			}
		});
		server.createContext("/maps/api/geocode/json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String address = "";
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("address=")) address = URLDecoder.decode(pair.substring(8), "UTF-8");
				}
				String component = "{\"long_name\":" + JSONObject.quote(address) + ",\"short_name\":"
						+ JSONObject.quote(address) + ",\"types\":[\"route\"]}";
				reply(exchange, "{\"results\":[" + (address.isEmpty() ? "" : "{\"address_components\":[" + component + "]}")
						+ "],\"status\":\"" + (address.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}");
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("valenbisi.api_url", base + "/api/stations/now/");
		System.setProperty("valenbisi.geocode_url", base + "/maps/api/geocode/json?address=");
		return server;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
