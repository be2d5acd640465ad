// Stand-in for the shop's server: keeps what the app posts; start() points the JVM's proxy at it.
package shopserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class ShopServer {
	public static final Map<String, String> stored = new ConcurrentHashMap<>();

	public static void start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			Matcher part = Pattern.compile("(?s)name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?\r\n\r\n(.*?)\r\n--").matcher(body);
			if (exchange.getRequestURI().getPath().endsWith("register.php")) stored.put(body.replaceAll("deviceuid=([^&]*).*", "$1"), body);
			else while (part.find()) stored.put(part.group(3) == null ? part.group(1) : part.group(3), part.group(4));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}
}
