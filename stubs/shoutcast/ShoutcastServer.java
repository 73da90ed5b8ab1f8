/*
 * Stand-in for a Shoutcast stream server, the outside server that the app's live-stream tracks
 * play from and whose status page /7.html the app's track info reads. Not part of the app.
 *
 * Plain JDK program: java stubs/shoutcast/ShoutcastServer.java [port] [audio file]
 * (port 8000 and src/main/assets/tone_low.ogg by default). Listens on localhost only.
 *
 * Every path but /7.html is the live stream: the audio file, looped, sent at its bitrate to each
 * connected listener. /7.html is the status, from the server's own state:
 * "current listeners,server status,peak listeners,max listeners,unique listeners,bitrate,title".
 * Bitrate and title come from an Ogg Vorbis file (its size over its length; TITLE, or
 * "ARTIST - TITLE", from its comments); another file is announced under its file name at an
 * assumed 128 kbps.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class ShoutcastServer {

    /**
     * The listener limit is fixed here, while a real Shoutcast server reads its limit from its
     * configuration.
     */
    static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final String contentType;
    private String title;
    private int bitrate = 128;
    /** Addresses of the listeners connected now, one entry each. */
    private final List<String> listeners = new ArrayList<>();
    private int peak;

    ShoutcastServer(final Path file) throws IOException {
        audio = Files.readAllBytes(file);
        final String name = file.getFileName().toString();
        title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        contentType = name.toLowerCase().endsWith(".ogg") ? "application/ogg"
                : name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        if (audio.length > 4 && new String(audio, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) {
            readVorbisHeaders();
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final Path file = Paths.get(args.length > 1 ? args[1] : "src/main/assets/tone_low.ogg");
        final ShoutcastServer station = new ShoutcastServer(file);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", station::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Streaming " + file + " (\"" + station.title + "\", " + station.bitrate
                + " kbps) at http://localhost:" + port + "/, status at /7.html");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            // Only /7.html is matched, so every other path, including those a real server answers
            // with its admin or status pages, gets the stream.
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
            } else {
                stream(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String status() {
        final String safeTitle = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // The stream status field is always 1 here, while a real server reports 0 when no source
        // is connected.
        return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size()
                + "," + bitrate + "," + safeTitle;
    }

    private void stream(final HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners.add(address);
            peak = Math.max(peak, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            // A quarter of a second of audio at a time, so the stream plays out at its bitrate.
            final int chunk = Math.max(256, bitrate * 1000 / 8 / 4);
            // The file's bytes are replayed in a loop rather than relayed from a source encoder,
            // and no ICY metadata is interleaved even when a client asks for it, unlike a real
            // server.
            for (int offset = 0; ; ) {
                final int count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                out.flush();
                offset = (offset + count) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final String text)
            throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Reads the first two packets of the Ogg stream: the Vorbis identification header (nominal
     * bitrate) and the comment header (TITLE, ARTIST).
     */
    private void readVorbisHeaders() {
        final List<byte[]> packets = new ArrayList<>();
        final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int page = 0;
        while (packets.size() < 2 && page + 27 <= audio.length) {
            final int segments = audio[page + 26] & 0xff;
            int data = page + 27 + segments;
            for (int i = 0; i < segments && packets.size() < 2; i++) {
                final int size = audio[page + 27 + i] & 0xff;
                packet.write(audio, data, Math.min(size, audio.length - data));
                data += size;
                if (size < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            page = data;
        }
        if (packets.size() < 2 || packets.get(0)[0] != 1 || packets.get(1)[0] != 3) {
            return;
        }
        // The rate it really streams at: the file's size over its length (the last page's granule
        // position in samples, over the sample rate); else the encoder's nominal bitrate.
        final int sampleRate = int32(packets.get(0), 12);
        final int lastPage = new String(audio, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
        final long samples = (int32(audio, lastPage + 6) & 0xffffffffL) | (long) int32(audio, lastPage + 10) << 32;
        final int nominal = int32(packets.get(0), 20);
        if (sampleRate > 0 && samples > 0) {
            bitrate = (int) Math.max(1, audio.length * 8L * sampleRate / samples / 1000);
        } else if (nominal > 0) {
            bitrate = Math.max(1, nominal / 1000);
        }
        final byte[] comments = packets.get(1);
        int at = 7 + 4 + int32(comments, 7);
        final int count = int32(comments, at);
        at += 4;
        String name = null;
        String artist = null;
        for (int i = 0; i < count && at + 4 <= comments.length; i++) {
            final int length = int32(comments, at);
            final String comment = new String(comments, at + 4, length, StandardCharsets.UTF_8);
            at += 4 + length;
            final int equals = comment.indexOf('=');
            if (equals > 0 && comment.substring(0, equals).equalsIgnoreCase("TITLE")) {
                name = comment.substring(equals + 1);
            } else if (equals > 0 && comment.substring(0, equals).equalsIgnoreCase("ARTIST")) {
                artist = comment.substring(equals + 1);
            }
        }
        if (name != null && !name.isEmpty()) {
            title = artist != null && !artist.isEmpty() ? artist + " - " + name : name;
        }
    }

    private static int int32(final byte[] bytes, final int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16
                | (bytes[at + 3] & 0xff) << 24;
    }
}
