// Stand-in for the LN Markets venue (futures API v3), for local runs and tests; it is not the venue.
// It serves the calls LnMarketsClient makes on 127.0.0.1, checks their signatures, and keeps a last
// price, a balance and the trades it opened, closing them at their stop, target or liquidation when
// its price is moved with its own call POST /stub/price {"price": n}.
//
// Run: java stubs/LnMarketsStub.java PORT PRICE BALANCE_SATS SECRET
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LnMarketsStub {

    static double price;
    static long balance;
    static String secret;
    static final Map<String, Trade> running = new LinkedHashMap<>();
    static final List<Trade> closed = new ArrayList<>();
    static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)");

    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Trade {
        String id = UUID.randomUUID().toString();
        String side;
        long quantity;
        int leverage;
        long margin;
        long openingFee;
        long closingFee;
        long pl;
        double entry;
        Double stoploss;
        Double takeprofit;
        Double liquidation;
        Double exitPrice;

        boolean buy() {
            return side.equals("buy");
        }

        String json() {
            return "{\"id\":\"" + id + "\",\"side\":\"" + side + "\",\"quantity\":" + quantity
                    + ",\"leverage\":" + leverage + ",\"price\":" + n(entry) + ",\"stoploss\":" + n(stoploss)
                    + ",\"takeprofit\":" + n(takeprofit) + ",\"margin\":" + margin + ",\"openingFee\":" + openingFee
                    + ",\"closingFee\":" + closingFee + ",\"liquidation\":" + n(liquidation)
                    + ",\"exitPrice\":" + n(exitPrice) + ",\"pl\":" + pl + "}";
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        price = Double.parseDouble(args[1]);
        balance = Long.parseLong(args[2]);
        secret = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LnMarketsStub::handle);
        server.start();
        System.out.println("LN Markets stand-in on 127.0.0.1:" + port + ", price " + price + ", balance " + balance);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String route = method + " " + path;
        int status = 200;
        String out;
        try {
            Map<String, String> in = parse(method.equals("GET") ? "" : body);
            if (route.equals("GET /v3/futures/ticker")) {
                out = "{\"lastPrice\":" + n(price) + "}";
            } else if (route.equals("POST /stub/price")) {
                out = "{\"lastPrice\":" + n(move(num(in, "price"))) + "}";
            } else {
                checkSignature(ex, method, path, method.equals("GET") ? query : body);
                out = switch (route) {
                    case "GET /v3/account" -> "{\"balance\":" + balance + "}";
                    case "GET /v3/futures/isolated/trades/running" -> list(new ArrayList<>(running.values()));
                    case "GET /v3/futures/isolated/trades/closed" ->
                            "{\"data\":" + list(newestClosed(query)) + ",\"nextCursor\":null}";
                    case "POST /v3/futures/isolated/trade" -> open(in).json();
                    case "POST /v3/futures/isolated/trade/close" -> close(find(in.get("id")), price).json();
                    case "PUT /v3/futures/isolated/trade/stoploss" -> updateStop(find(in.get("id")), num(in, "value")).json();
                    default -> throw new Refusal(404, "no such call: " + route);
                };
            }
        } catch (Refusal r) {
            status = r.status;
            out = "{\"message\":\"" + r.getMessage() + "\"}";
        } catch (RuntimeException e) {
            status = 400;
            out = "{\"message\":\"bad request: " + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}";
        }
        byte[] bytes = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    static void checkSignature(HttpExchange ex, String method, String path, String data) {
        var headers = ex.getRequestHeaders();
        String timestamp = headers.getFirst("LNM-ACCESS-TIMESTAMP");
        String signature = headers.getFirst("LNM-ACCESS-SIGNATURE");
        // Only the presence of the key and passphrase is checked here; their values are never
        // compared and all callers share one balance and trade book, whereas the venue ties the
        // key to an account.
        if (headers.getFirst("LNM-ACCESS-KEY") == null || headers.getFirst("LNM-ACCESS-PASSPHRASE") == null
                || timestamp == null || signature == null) {
            throw new Refusal(401, "missing authentication headers");
        }
        byte[] expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
            expected = mac.doFinal((timestamp + method.toLowerCase() + path + data).getBytes(UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature))) {
            throw new Refusal(401, "signature does not match");
        }
    }

    static Trade open(Map<String, String> in) {
        Trade t = new Trade();
        t.side = in.get("side");
        if (!"buy".equals(t.side) && !"sell".equals(t.side)) {
            throw new Refusal(400, "side must be buy or sell");
        }
        t.quantity = (long) num(in, "quantity");
        t.leverage = (int) num(in, "leverage");
        if (t.quantity < 1) {
            throw new Refusal(400, "quantity must be at least 1");
        }
        if (t.leverage < 1 || t.leverage > 100) {
            throw new Refusal(400, "leverage must be within 1..100");
        }
        t.stoploss = optional(in, "stoploss");
        t.takeprofit = optional(in, "takeprofit");
        if (t.stoploss != null && (t.buy() ? t.stoploss >= price : t.stoploss <= price)) {
            throw new Refusal(400, "stoploss is on the wrong side of the price");
        }
        if (t.takeprofit != null && (t.buy() ? t.takeprofit <= price : t.takeprofit >= price)) {
            throw new Refusal(400, "takeprofit is on the wrong side of the price");
        }
        t.entry = price;
        t.margin = Math.round(t.quantity * 1e8 / (price * t.leverage));
        t.openingFee = fee(t.quantity, price);
        if (balance < t.margin + t.openingFee) {
            throw new Refusal(400, "balance " + balance + " is short of margin and fee " + (t.margin + t.openingFee));
        }
        if (t.leverage > 1) {
            t.liquidation = price * t.leverage / (t.buy() ? t.leverage + 1.0 : t.leverage - 1.0);
        }
        balance -= t.margin + t.openingFee;
        running.put(t.id, t);
        return t;
    }

    static Trade close(Trade t, double at) {
        double pl = t.quantity * 1e8 * (1 / t.entry - 1 / at);
        t.pl = Math.round(t.buy() ? pl : -pl);
        t.closingFee = fee(t.quantity, at);
        t.exitPrice = at;
        balance += t.margin + t.pl - t.closingFee;
        running.remove(t.id);
        closed.add(t);
        return t;
    }

    static Trade updateStop(Trade t, double stop) {
        if (t.buy() ? stop >= price : stop <= price) {
            throw new Refusal(400, "stoploss is on the wrong side of the price");
        }
        t.stoploss = stop;
        return t;
    }

    /** Sets the last price and closes every running trade whose stop, target or liquidation it reached. */
    static double move(double to) {
        price = to;
        for (Trade t : new ArrayList<>(running.values())) {
            boolean stop = t.stoploss != null && (t.buy() ? to <= t.stoploss : to >= t.stoploss);
            boolean target = t.takeprofit != null && (t.buy() ? to >= t.takeprofit : to <= t.takeprofit);
            boolean liquidated = t.liquidation != null && (t.buy() ? to <= t.liquidation : to >= t.liquidation);
            if (stop || target || liquidated) {
                close(t, to);
            }
        }
        return price;
    }

    static Trade find(String id) {
        Trade t = running.get(id);
        if (t == null) {
            throw new Refusal(404, "no running trade " + id);
        }
        return t;
    }

    static List<Trade> newestClosed(String query) {
        int limit = closed.size();
        for (String pair : query.split("&")) {
            if (pair.startsWith("limit=")) {
                limit = Integer.parseInt(pair.substring(6));
            }
        }
        List<Trade> out = new ArrayList<>();
        for (int i = closed.size() - 1; i >= 0 && out.size() < limit; i--) {
            out.add(closed.get(i));
        }
        return out;
    }

    static long fee(long quantity, double at) {
        return Math.round(quantity * 1e8 / at * 0.001);
    }

    static String list(List<Trade> trades) {
        return "[" + String.join(",", trades.stream().map(Trade::json).toList()) + "]";
    }

    static String n(Double v) {
        return v == null ? "null" : BigDecimal.valueOf(v).toPlainString();
    }

    /** The fields of a flat JSON object; a JSON null is left out. */
    static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(2);
            if (!value.equals("null")) {
                out.put(m.group(1), value);
            }
        }
        return out;
    }

    static Double optional(Map<String, String> in, String field) {
        return in.containsKey(field) ? Double.valueOf(in.get(field)) : null;
    }

    static double num(Map<String, String> in, String field) {
        if (!in.containsKey(field)) {
            throw new Refusal(400, field + " is required");
        }
        return Double.parseDouble(in.get(field));
    }
}
