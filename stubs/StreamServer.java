/*
 * STAND-IN SERVER. The app's remote tracks live on real content servers (a plain web server for
 * downloadable files and a SHOUTcast v1 server for the live stream) that cannot be had here. This
 * program stands in for both, on 127.0.0.1 only, so the app and its tests have something real to
 * talk to. It is not part of the app.
 *
 * Run from the project folder:   java stubs/StreamServer.java [port] [directory]
 *   port       default: system property stream.server.port, else env STREAM_SERVER_PORT, else 8000
 *   directory  the files to serve, default src/main/assets
 * Settings (system properties, e.g. java -Dstream.title="My Song" stubs/StreamServer.java):
 *   stream.title         song title on the stats page, default "Stand-in Stream"
 *   stream.maxListeners  listener limit, default 32 (further listeners get 503)
 *   stream.bitrate       kbit/s on the stats page and the pace of a non-WAV stream, default 128
 *
 * Paths:
 *   GET/HEAD /<file>   a file of the directory; Content-Type from its extension (.mp3 audio/mpeg,
 *                      .wav audio/wav, .ogg audio/ogg, else application/octet-stream); single
 *                      byte ranges ("Range: bytes=a-b") are honoured.
 *   GET /stream        a live stream: the stream file's bytes sent in a loop at its own pace, for
 *                      as long as the listener stays. The stream file is the directory's first
 *                      .mp3, else first .ogg, else first .wav (by name). A WAV stream sends the
 *                      header once (sizes set to "unknown") and then loops the samples.
 *   GET /7.html        SHOUTcast v1 stats from the server's own state:
 *                      <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 *                      (STATUS is 1 while there is a stream file, UNIQUE counts the distinct
 *                      addresses of the listeners connected now).
 *
 * Tests can start it in-process: StreamServer.start(0, dir) picks a free port
 * (server.getAddress().getPort()); server.stop(0) ends it. Only the JDK is needed.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StreamServer {
    private static final int DEFAULT_PORT = 8000;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private StreamServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : defaultPort();
        File dir = new File(args.length > 1 ? args[1] : "src/main/assets");
        HttpServer server = start(port, dir);
        File source = Station.findSource(dir);
        System.out.println("Stand-in stream server on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ serving " + dir.getAbsolutePath()
                + (source != null ? "; /stream plays " + source.getName() : "; no stream file, /stream is offline"));
    }

    /**
     * Starts the server on 127.0.0.1 and returns it running. Port 0 picks a free port.
     */
    public static HttpServer start(int port, File dir) throws IOException {
        final Station station = new Station(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exactPath(exchange, "/7.html")) {
                    station.serveStats(exchange);
                }
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exactPath(exchange, "/stream")) {
                    station.serveStream(exchange);
                }
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, station.dir);
            }
        });
        // Every listener holds a thread for as long as it listens; daemon threads let a test's
        // JVM end while a listener is still connected.
        ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "stream-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
        return server;
    }

    private static int defaultPort() {
        String value = System.getProperty("stream.server.port");
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv("STREAM_SERVER_PORT");
        }
        return (value == null || value.trim().isEmpty()) ? DEFAULT_PORT : Integer.parseInt(value.trim());
    }

    private static int intSetting(String name, int fallback) {
        String value = System.getProperty(name);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Answers 404 (and returns false) unless the request is for exactly this path; a context
     * also receives the paths it is a prefix of.
     */
    private static boolean exactPath(HttpExchange exchange, String path) throws IOException {
        if (path.equals(exchange.getRequestURI().getPath())) {
            return true;
        }
        sendText(exchange, 404, "Not found");
        return false;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (head == false) {
                out.write(body);
            }
        }
    }

    private static boolean isGetOrHead(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            return true;
        }
        exchange.getResponseHeaders().set("Allow", "GET, HEAD");
        sendText(exchange, 405, "Method not allowed");
        return false;
    }

    /**
     * A file of the directory; paths leading outside it are not found.
     */
    private static void serveFile(HttpExchange exchange, File dir) throws IOException {
        if (isGetOrHead(exchange) == false) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        File root = dir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (file.isFile() == false || file.toPath().startsWith(root.toPath()) == false) {
            sendText(exchange, 404, "Not found");
            return;
        }
        long length = file.length();
        long first = 0;
        long last = length - 1;
        int code = 200;
        Headers headers = exchange.getResponseHeaders();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher matcher = RANGE.matcher(range.trim());
            if (matcher.matches() && (matcher.group(1).length() > 0 || matcher.group(2).length() > 0)) {
                if (matcher.group(1).length() == 0) {
                    // "bytes=-n": the last n bytes
                    first = Math.max(0, length - Long.parseLong(matcher.group(2)));
                } else {
                    first = Long.parseLong(matcher.group(1));
                    if (matcher.group(2).length() > 0) {
                        last = Math.min(last, Long.parseLong(matcher.group(2)));
                    }
                }
                if (first > last || first >= length) {
                    headers.set("Content-Range", "bytes */" + length);
                    sendText(exchange, 416, "Range not satisfiable");
                    return;
                }
                code = 206;
                headers.set("Content-Range", "bytes " + first + "-" + last + "/" + length);
            }
        }
        long count = last - first + 1;
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
            return;
        }
        // An empty file is sent with length -1 ("no body"); 0 would mean chunked.
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        try (OutputStream out = exchange.getResponseBody(); RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(first);
            byte[] buffer = new byte[16 * 1024];
            long left = count;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * The live stream and the listener figures the stats page reports.
     */
    private static final class Station {
        final File dir;
        final File source;
        final String title;
        final int maxListeners;
        final int bitrate;
        private int currentListeners;
        private int peakListeners;
        /** Listeners connected now, by address. */
        private final Map<String, Integer> addresses = new HashMap<>();

        Station(File dir) {
            this.dir = dir;
            this.source = findSource(dir);
            String configuredTitle = System.getProperty("stream.title");
            this.title = configuredTitle != null ? configuredTitle : "Stand-in Stream";
            this.maxListeners = intSetting("stream.maxListeners", 32);
            this.bitrate = intSetting("stream.bitrate", 128);
        }

        private static File findSource(File dir) {
            File[] files = dir.listFiles();
            if (files == null) {
                return null;
            }
            Arrays.sort(files);
            for (String extension : new String[]{".mp3", ".ogg", ".wav"}) {
                for (File file : files) {
                    if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(extension)) {
                        return file;
                    }
                }
            }
            return null;
        }

        /**
         * Counts a new listener in, or refuses it when the station is full.
         */
        synchronized boolean join(String address) {
            if (currentListeners >= maxListeners) {
                return false;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            addresses.merge(address, 1, Integer::sum);
            return true;
        }

        synchronized void leave(String address) {
            currentListeners--;
            Integer count = addresses.get(address);
            if (count != null && count > 1) {
                addresses.put(address, count - 1);
            } else {
                addresses.remove(address);
            }
        }

        synchronized String statsLine() {
            int status = source != null ? 1 : 0;
            return currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                    + addresses.size() + "," + bitrate + "," + escape(title);
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        void serveStats(HttpExchange exchange) throws IOException {
            if (isGetOrHead(exchange) == false) {
                return;
            }
            byte[] body = ("<html><body>" + statsLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (head == false) {
                    out.write(body);
                }
            }
        }

        void serveStream(HttpExchange exchange) throws IOException {
            if (isGetOrHead(exchange) == false) {
                return;
            }
            if (source == null || source.isFile() == false) {
                sendText(exchange, 503, "Stream offline: no audio file in " + dir);
                return;
            }
            byte[] bytes = Files.readAllBytes(source.toPath());
            byte[] header = new byte[0];
            byte[] loop = bytes;
            long bytesPerSecond = Math.max(1, bitrate) * 1000L / 8;
            String type = contentType(source.getName());
            if ("audio/wav".equals(type)) {
                WavParts wav = WavParts.split(bytes);
                if (wav != null) {
                    header = wav.header;
                    loop = wav.samples;
                    bytesPerSecond = wav.bytesPerSecond;
                }
            }
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", type);
            headers.set("Cache-Control", "no-cache");
            headers.set("icy-name", title);
            headers.set("icy-br", String.valueOf(bitrate));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            if (loop.length == 0) {
                sendText(exchange, 503, "Stream offline: " + source.getName() + " holds no audio");
                return;
            }
            String address = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (join(address) == false) {
                sendText(exchange, 503, "Server full");
                return;
            }
            try {
                // Length 0: chunked, the body never ends while the listener stays.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write(header);
                pace(out, loop, bytesPerSecond);
            } catch (IOException | InterruptedException e) {
                // The listener went away (or the server is stopping).
            } finally {
                leave(address);
                exchange.close();
            }
        }

        /**
         * Sends the bytes in a loop, about as fast as a player consumes them, after two seconds'
         * worth at once to fill the player's buffer.
         */
        private static void pace(OutputStream out, byte[] loop, long bytesPerSecond) throws IOException, InterruptedException {
            int chunk = (int) Math.max(512, Math.min(64 * 1024, bytesPerSecond / 10));
            long start = System.nanoTime();
            long sent = 0;
            long ahead = 2 * bytesPerSecond;
            int position = 0;
            while (true) {
                int count = Math.min(chunk, loop.length - position);
                out.write(loop, position, count);
                out.flush();
                sent += count;
                position = (position + count) % loop.length;
                long dueNanos = (sent - ahead) * 1000000000L / bytesPerSecond;
                long waitMillis = (dueNanos - (System.nanoTime() - start)) / 1000000L;
                if (waitMillis > 0) {
                    Thread.sleep(waitMillis);
                }
            }
        }
    }

    /**
     * A WAV file split for streaming: the header up to the samples, with the RIFF and data sizes
     * set to 0xFFFFFFFF (unknown length), and the samples themselves.
     */
    private static final class WavParts {
        final byte[] header;
        final byte[] samples;
        final long bytesPerSecond;

        private WavParts(byte[] header, byte[] samples, long bytesPerSecond) {
            this.header = header;
            this.samples = samples;
            this.bytesPerSecond = bytesPerSecond;
        }

        /**
         * Null when the bytes are not a WAV file with a format and a data chunk.
         */
        static WavParts split(byte[] bytes) {
            if (bytes.length < 12 || "RIFF".equals(new String(bytes, 0, 4, StandardCharsets.US_ASCII)) == false
                    || "WAVE".equals(new String(bytes, 8, 4, StandardCharsets.US_ASCII)) == false) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            long byteRate = 0;
            int offset = 12;
            while (offset + 8 <= bytes.length) {
                String id = new String(bytes, offset, 4, StandardCharsets.US_ASCII);
                long size = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
                int body = offset + 8;
                if ("fmt ".equals(id) && body + 12 <= bytes.length) {
                    byteRate = buffer.getInt(body + 8) & 0xFFFFFFFFL;
                } else if ("data".equals(id)) {
                    if (byteRate <= 0) {
                        return null;
                    }
                    int end = (int) Math.min(bytes.length, body + size);
                    byte[] header = Arrays.copyOfRange(bytes, 0, body);
                    ByteBuffer patch = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    patch.putInt(4, 0xFFFFFFFF);
                    patch.putInt(offset + 4, 0xFFFFFFFF);
                    return new WavParts(header, Arrays.copyOfRange(bytes, body, end), byteRate);
                }
                // Chunks are padded to an even size.
                long next = body + size + (size & 1);
                if (next > bytes.length) {
                    break;
                }
                offset = (int) next;
            }
            return null;
        }
    }
}
