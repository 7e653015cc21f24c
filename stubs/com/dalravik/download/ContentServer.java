// Stand-in for the content server that Downloader fetches from (http://192.168.1.108, folder
// /_TEST/86010/Android): serves a folder over HTTP on 127.0.0.1, with download.txt listing its
// folders and files in the format Downloader parses.
// Start: java -cp target/classes com.dalravik.download.ContentServer FOLDER [PORT]
package com.dalravik.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ContentServer {
    static final String BASE = "/_TEST/86010/Android";
    final File folder;
    final HttpServer server;

    /** Starts serving folder; port 0 takes a free port. */
    public ContentServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The value for the download.server property. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(BASE.length());
        File file = new File(folder, name).getCanonicalFile();
        byte[] body = null;
        if (name.equals("/download.txt")) {
            StringBuilder list = new StringBuilder();
            listFolder(folder, "", list);
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
            body = Files.readAllBytes(file.toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** One "type=T,/name%N" line per entry, each folder before its contents. */
    private static void listFolder(File dir, String prefix, StringBuilder list) {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            String name = prefix + "/" + f.getName();
            list.append("type=").append(f.isDirectory() ? 1 : 0).append(',').append(name).append("%N\n");
            if (f.isDirectory()) {
                listFolder(f, name, list);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8086);
        System.out.println("Serving " + args[0] + " at " + server.address() + BASE
                + "; run the game with -Ddownload.server=" + server.address());
    }
}
