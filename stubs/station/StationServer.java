/*
 * Stand-in for the internet radio stations that the player screens talk to: a SHOUTcast v1 style
 * server with its stream and its status page, and the web server beside it that holds the audio
 * files and the remote playlists. Those stations can't be had here, so this one runs on localhost.
 *
 *   java stubs/station/StationServer.java [port]      (from the project folder; port 8930 by default)
 *
 *   /stream          the first audio file of stubs/station/media, looped at its bitrate, with ICY headers
 *   /7.html          the status page: current listeners,status,peak,max,unique listeners,bitrate,song title
 *   /files/<name>    the audio files of stubs/station/media
 *   /playlist.pls    a remote playlist: the stream (Length1=-1) and a file (its length in seconds)
 *
 * Tests start it with new StationServer(port, mediaDir).start() (port 0: any free port) and stop().
 */
package com.mivorio.dev130378.app146353;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small radio station: one stream that loops an Ogg Vorbis file, the status page of that stream
 * with the live counts of its own listeners, and the files and playlist beside it.
 */
public class StationServer {
    public static final int DEFAULT_PORT = 8930;
    static final String NAME = "Mivorio Stand-in Station";
    static final int MAX_LISTENERS = 32;

    private final int port;
    private final File[] files;
    private final byte[] streamData;
    /** Nominal bitrate of the streamed file, in kbit/s. */
    private final int bitrate;
    private final String songTitle;
    private final String genre;

    /** The address of each listener connected to the stream, once per connection. */
    private final List<InetAddress> listeners = new ArrayList<InetAddress>();
    private int peakListeners;

    private HttpServer server;
    private ExecutorService executor;

    public StationServer(int port, File mediaDir) throws IOException {
        this.port = port;
        files = mediaDir.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new IOException("No audio files in " + mediaDir);
        }
        Arrays.sort(files);
        streamData = Files.readAllBytes(files[0].toPath());
        Map<String, String> tags = vorbisComments(streamData);
        int nominal = vorbisNominalBitrate(streamData);
        bitrate = nominal > 0 ? nominal / 1000 : 128;
        String title = tags.containsKey("TITLE") ? tags.get("TITLE") : files[0].getName();
        songTitle = tags.containsKey("ARTIST") ? tags.get("ARTIST") + " - " + title : title;
        genre = tags.containsKey("GENRE") ? tags.get("GENRE") : "Various";
    }

    public StationServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/stream")) {
                    stream(exchange);
                } else if (path.equals("/7.html")) {
                    send(exchange, 200, "text/html; charset=utf-8", statusPage().getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/files/")) {
                    file(exchange, path.substring("/files/".length()));
                } else if (path.equals("/playlist.pls")) {
                    send(exchange, 200, "audio/x-scpls", playlist(exchange).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on (the one it was given, or the free one it took for 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    synchronized String statusPage() {
        int unique = new HashSet<InetAddress>(listeners).size();
        // The second field, the stream status, is always 1 here; a SHOUTcast v1 server reports 0
        // when no source is connected.
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size()
                + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + "," + bitrate + "," + songTitle
                + "</body></html>";
    }

    private synchronized void join(InetAddress address) {
        // Joins are never refused, even past MAX_LISTENERS; a SHOUTcast server turns listeners
        // away once it is full.
        listeners.add(address);
        peakListeners = Math.max(peakListeners, listeners.size());
    }

    private synchronized void leave(InetAddress address) {
        listeners.remove(address);
    }

    /** Sends the streamed file over and over, a quarter second's worth at a time, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "audio/ogg");
        headers.set("icy-name", NAME);
        headers.set("icy-genre", genre);
        headers.set("icy-br", String.valueOf(bitrate));
        headers.set("icy-pub", "0");
        headers.set("icy-url", "http://localhost:" + getPort() + "/");
        InetAddress address = exchange.getRemoteAddress().getAddress();
        join(address);
        try (OutputStream out = exchange.getResponseBody()) {
            // The reply starts with an HTTP/1.1 status line and never sets icy-metaint or
            // interleaves title blocks, even when asked with Icy-MetaData: 1. A SHOUTcast v1
            // server answers ICY 200 OK and, when asked, sends metadata inside the stream.
            exchange.sendResponseHeaders(200, 0);
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            while (true) {
                for (int at = 0; at < streamData.length; at += chunk) {
                    out.write(streamData, at, Math.min(chunk, streamData.length - at));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the station stopped.
        } finally {
            leave(address);
        }
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        for (File file : files) {
            if (file.getName().equals(name)) {
                String type = name.toLowerCase(Locale.US).endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
                send(exchange, 200, type, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** The stream, then a file with its length in seconds (the last file, the first when there is one). */
    private String playlist(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + getPort());
        File file = files[files.length - 1];
        byte[] data = Files.readAllBytes(file.toPath());
        Map<String, String> tags = vorbisComments(data);
        int nominal = vorbisNominalBitrate(data);
        long seconds = Math.max(1, Math.round(data.length * 8.0 / (nominal > 0 ? nominal : 128000)));
        return "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + base + "/stream\nTitle1=" + NAME + "\nLength1=-1\n"
                + "File2=" + base + "/files/" + file.getName() + "\nTitle2="
                + (tags.containsKey("TITLE") ? tags.get("TITLE") : file.getName()) + "\nLength2=" + seconds + "\n"
                + "Version=2\n";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The start of the Vorbis header packet of this type (1 identification, 3 comments), or -1. */
    private static int vorbisHeader(byte[] data, int type) {
        byte[] magic = {(byte) type, 'v', 'o', 'r', 'b', 'i', 's'};
        for (int at = 0; at + magic.length <= data.length; at++) {
            int i = 0;
            while (i < magic.length && data[at + i] == magic[i]) i++;
            if (i == magic.length) return at;
        }
        return -1;
    }

    private static int int32(byte[] data, int at) {
        return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    /** The nominal bitrate in bit/s from the identification header, or 0. */
    private static int vorbisNominalBitrate(byte[] data) {
        int at = vorbisHeader(data, 1);
        return at < 0 || at + 24 > data.length ? 0 : int32(data, at + 20);
    }

    /** The comments (TITLE, ARTIST, ...) of the comment header, keys in upper case. */
    private static Map<String, String> vorbisComments(byte[] data) {
        Map<String, String> tags = new HashMap<String, String>();
        int at = vorbisHeader(data, 3);
        if (at < 0) return tags;
        at += 7;
        at += 4 + int32(data, at);
        int count = int32(data, at);
        at += 4;
        for (int i = 0; i < count && at + 4 <= data.length; i++) {
            int length = int32(data, at);
            String comment = new String(data, at + 4, length, StandardCharsets.UTF_8);
            at += 4 + length;
            int equals = comment.indexOf('=');
            if (equals > 0) {
                tags.put(comment.substring(0, equals).toUpperCase(Locale.US), comment.substring(equals + 1));
            }
        }
        return tags;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StationServer station = new StationServer(port, new File("stubs/station/media")).start();
        System.out.println(NAME + ": http://localhost:" + station.getPort() + "/stream, /7.html, /files/, /playlist.pls");
    }
}
