package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's content server, which can't be had here. It serves the files of a folder
 * over HTTP on this machine, with byte ranges: "Range: bytes=N-" gets 206 and the bytes from N on,
 * N at or past the end gets 416 with no body and no Content-Length, no Range gets 200 and the
 * whole file, a missing file 404. pack() makes the content archive, My+Yoga.zip, from a folder.
 *
 * Started alone: java stubs/server/contentserver/ContentServer.java [content folder] [port]
 */
public class ContentServer {
	HttpServer server;
	File root;

	public ContentServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long start = 0;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			start = Long.parseLong(range.substring(6, range.length() - 1));
			if (start >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				// a length of 0 sends no Content-Length (an empty chunked body)
				exchange.sendResponseHeaders(416, 0);
				exchange.close();
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + start + "-" + (length - 1) + "/" + length);
		}
		exchange.sendResponseHeaders(code, length == start ? -1 : length - start);
		// closing the body ends the exchange
		try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
			in.skip(start);
			in.transferTo(out);
		}
	}

	/** Zips every file under content into zip, named by its path below content. */
	public static void pack(File content, File zip) throws IOException {
		Path base = content.toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(base)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		File content = new File(args.length > 0 ? args[0] : "stubs/content");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File served = Files.createTempDirectory("content-server").toFile();
		pack(content, new File(served, "My+Yoga.zip"));
		ContentServer server = new ContentServer(served, port);
		System.out.println("Content server stand-in: http://127.0.0.1:" + server.getPort() + "/My+Yoga.zip");
	}
}
