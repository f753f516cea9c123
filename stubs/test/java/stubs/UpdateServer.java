/*
 * Stand-in for the vendor's update server (update-cn.example, update-tw.example): a small HTTP
 * file server for a folder, on 127.0.0.1. GET answers 200 with the file, or 206 with the part a
 * Range asks for; POST answers with the file at that path; a missing file is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class UpdateServer {
    private final File mRoot;
    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    /** Port 0 takes a free port. */
    public UpdateServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** The server's URL for a path under its folder. */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
    }

    /** "METHOD /path" of each request so far. */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            mRequests.add(method + " " + path);
            exchange.getRequestBody().readAllBytes();
            File file = new File(mRoot, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            int from = 0, to = data.length - 1, code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if ("GET".equals(method) && range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                from = Integer.parseInt(bounds[0].trim());
                if (!bounds[1].trim().isEmpty()) to = Math.min(Integer.parseInt(bounds[1].trim()), to);
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            int length = Math.max(0, to - from + 1);
            exchange.sendResponseHeaders(code, length > 0 ? length : -1);
            if (length > 0) exchange.getResponseBody().write(data, from, length);
        } catch (IOException ignored) {
            // The client closed the connection before reading the answer.
        } finally {
            exchange.close();
        }
    }
}
