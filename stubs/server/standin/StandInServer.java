/*
 * Stand-in for the two servers that API talks to, the style server and the upload relay, on one
 * port of 127.0.0.1, with the JDK alone. Written from API's requests and the replies that API reads:
 *   POST /styles {"codes":[...]}           the styles of those codes; image_url is /art/{model}.jpg
 *   POST /relay/upload/image (form)        the relay: field image (base64 JPEG) back as base64 JPEG
 *   POST /upload/image (raw JPEG)          stores the picture under a new id
 *   POST /process {"style":..,"id":..}     applies the model's transform to that upload
 *   GET  /status/{id}                      processing, then finished with the latest result_url
 *   GET  /art/{model}.jpg, /result/...     the pictures
 * Each model is a real picture transform. Processing takes about a second, so that clients poll.
 * API's api.url is http://127.0.0.1:PORT and its relay.url http://127.0.0.1:PORT/relay.
 * Run on its own: java stubs/server/standin/StandInServer.java 8080
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {

    private static final long PROCESSING_MS = 1000;

    /** code, artist, artwork, model; the model names a transform below. */
    private static final String[][] STYLES = {
            {"public", "Film lab", "Negative", "invert"},
            {"public", "Newsprint", "Grey morning", "grey"},
            {"public", "Old studio", "Sepia portrait", "sepia"},
            {"staff", "Darkroom", "Red light", "red"},
    };

    private final HttpServer server;
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, BufferedImage> uploads = new ConcurrentHashMap<>();
    /** Upload id to the path of its latest result. */
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Starts the stand-in on that port of 127.0.0.1; 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        worker.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("-Dapi.url=http://127.0.0.1:" + standIn.port()
                + " -Drelay.url=http://127.0.0.1:" + standIn.port() + "/relay");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        boolean post = "POST".equals(exchange.getRequestMethod());
        String art = path.startsWith("/art/") ? path.substring("/art/".length()).replace(".jpg", "") : null;
        if (post && path.equals("/styles")) {
            StringBuilder styles = new StringBuilder();
            Matcher codes = Pattern.compile("\"([^\"]*)\"").matcher(field(text, "codes", "\\[([^\\]]*)\\]"));
            while (codes.find()) {
                for (int i = 0; i < STYLES.length; i++) {
                    if (STYLES[i][0].equals(codes.group(1))) {
                        styles.append(styles.length() > 0 ? "," : "").append(String.format(
                                "{\"artist\":\"%s\",\"artwork\":\"%s\",\"id\":\"%d\",\"image_url\":\"%s/art/%s.jpg\",\"model\":\"%s\",\"order\":\"%d\"}",
                                STYLES[i][1], STYLES[i][2], i + 1, host, STYLES[i][3], STYLES[i][3], i));
                    }
                }
            }
            json(exchange, 200, "{\"styles\":[" + styles + "]}");
        } else if (post && path.equals("/relay/upload/image")) {
            BufferedImage image = null;
            String encoded = form(text).get("image");
            if (encoded != null) {
                image = read(Base64.getMimeDecoder().decode(encoded));
            }
            if (image == null) {
                reply(exchange, 400, "text/plain", "no picture".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "text/plain", Base64.getEncoder().encode(jpeg(image)));
            }
        } else if (post && path.equals("/upload/image")) {
            BufferedImage image = read(body);
            if (image == null) {
                json(exchange, 400, "{\"status\":\"error\",\"upload_status\":\"failed\"}");
            } else {
                String id = "img" + counter.incrementAndGet();
                uploads.put(id, image);
                json(exchange, 200, "{\"status\":\"ok\",\"upload_status\":\"received\",\"id\":\"" + id + "\"}");
            }
        } else if (post && path.equals("/process")) {
            String id = field(text, "id", "\"([^\"]*)\"");
            String model = field(text, "style", "\"([^\"]*)\"");
            BufferedImage image = uploads.get(id);
            if (image == null || transform(model, 0) < 0) {
                json(exchange, 400, "{\"status\":\"error\",\"upload_status\":\"failed\"}");
                return;
            }
            String result = "/result/" + id + "/" + counter.incrementAndGet() + ".jpg";
            latest.put(id, result);
            worker.schedule(() -> pictures.put(result, jpeg(apply(model, image))), PROCESSING_MS, TimeUnit.MILLISECONDS);
            json(exchange, 200, "{\"status\":\"ok\",\"upload_status\":\"processing\"}");
        } else if (path.startsWith("/status/")) {
            String id = path.substring("/status/".length());
            String result = latest.get(id);
            if (!uploads.containsKey(id)) {
                json(exchange, 404, "{\"status\":\"error\",\"upload_status\":\"unknown\"}");
            } else if (result == null) {
                json(exchange, 200, "{\"status\":\"ok\",\"upload_status\":\"received\"}");
            } else if (!pictures.containsKey(result)) {
                json(exchange, 200, "{\"status\":\"ok\",\"upload_status\":\"processing\"}");
            } else {
                json(exchange, 200, "{\"status\":\"ok\",\"upload_status\":\"finished\",\"result_url\":\"" + host + result + "\"}");
            }
        } else if (art != null && transform(art, 0) >= 0) {
            BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 48; x++) {
                for (int y = 0; y < 48; y++) {
                    picture.setRGB(x, y, x * 5 << 16 | y * 5 << 8 | 128);
                }
            }
            reply(exchange, 200, "image/jpeg", jpeg(apply(art, picture)));
        } else if (pictures.containsKey(path)) {
            reply(exchange, 200, "image/jpeg", pictures.get(path));
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The given transform of one RGB pixel, or -1 for a model that doesn't exist. */
    private static int transform(String model, int rgb) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        switch (String.valueOf(model)) {
            case "invert":
                return ~rgb & 0xFFFFFF;
            case "grey":
                int y = (r * 299 + g * 587 + b * 114) / 1000;
                return y << 16 | y << 8 | y;
            case "sepia":
                return Math.min(255, (r * 393 + g * 769 + b * 189) / 1000) << 16
                        | Math.min(255, (r * 349 + g * 686 + b * 168) / 1000) << 8
                        | Math.min(255, (r * 272 + g * 534 + b * 131) / 1000);
            case "red":
                return r << 16;
            default:
                return -1;
        }
    }

    private static BufferedImage apply(String model, BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                result.setRGB(x, y, transform(model, image.getRGB(x, y)));
            }
        }
        return result;
    }

    private static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The first group of the pattern that follows "name": in a JSON text, or "" where there is none. */
    private static String field(String json, String name, String value) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*" + value).matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void json(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
