/*
 * Stand-in for the online ringtone library's web server (http://www.media-host.example/), which
 * cannot be had here. A static file server, built on the JDK's com.sun.net.httpserver, that serves
 * the folder stubs/library on 127.0.0.1 port 80; stubs/hosts points the library's host name at
 * this machine.
 */
package androidhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public final class LibraryServer {
	public static final File ROOT = new File("stubs/library");

	private LibraryServer() {
	}

	/**
	 * Starts the server once for this JVM; later calls find it running. The mark is a system
	 * property, since each Robolectric sandbox loads this class anew.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperties().putIfAbsent("androidhost.LibraryServer", "started") != null) {
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", LibraryServer::serve);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "library-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		File root = ROOT.getCanonicalFile();
		File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)
				&& exchange.getRequestMethod().equals("GET");
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
