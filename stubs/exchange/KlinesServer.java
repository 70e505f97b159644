/*
 * Stand-in for the Binance and MEXC klines servers, which can't be reached here: a plain HTTP
 * server on this machine that answers GET /api/v3/klines?symbol=&interval=&limit= as the exchanges
 * do, with a JSON array of klines (element 4 is the close), the last `limit` of those it is given.
 * It serves a folder with one file per symbol and interval, named SYMBOL_interval in the exchange's
 * own interval names (BTCUSDT_1h for Binance, BTCUSDT_60m for MEXC), one kline per line as the
 * exchange writes it. An unknown symbol or interval gets a 400 with an error body.
 * Start one per exchange: java -cp target/classes exchange.KlinesServer FOLDER PORT
 */
package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class KlinesServer {

    private final File folder;
    private final HttpServer server;

    public KlinesServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v3/klines", this::answer);
        server.start();
    }

    /** The base address to give the app, for instance http://127.0.0.1:8081. */
    public String address() {
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String symbol = query.getOrDefault("symbol", "");
        File candles = new File(folder, symbol + "_" + query.getOrDefault("interval", ""));
        String[] symbolFiles = folder.list((dir, name) -> name.startsWith(symbol + "_"));
        int status = 400;
        String body;
        if (symbol.isEmpty() || symbolFiles == null || symbolFiles.length == 0) {
            body = "{\"code\":-1121,\"msg\":\"Invalid symbol.\"}";
        } else if (!candles.isFile()) {
            body = "{\"code\":-1120,\"msg\":\"Invalid interval.\"}";
        } else {
            List<String> lines = Files.readAllLines(candles.toPath()).stream()
                    .filter(line -> !line.isBlank()).collect(Collectors.toList());
            int limit = Integer.parseInt(query.getOrDefault("limit", "500"));
            body = "[" + String.join(",", lines.subList(Math.max(0, lines.size() - limit), lines.size())) + "]";
            status = 200;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new KlinesServer(new File(args[0]), Integer.parseInt(args[1])).address());
    }
}
