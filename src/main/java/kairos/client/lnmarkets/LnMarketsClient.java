/*
 * Wraps the venue's REST API: each public method sends one request and maps the JSON answer onto
 * the Account, RunningTrade and ClosedTrade records. price() reads the ticker unsigned, while
 * every other method goes through call(). call() picks the data string, signs it with sign() and
 * sends it with the key, passphrase and timestamp headers. Optional fields are read through sats
 * and decimal, so absent values become null rather than zero.
 */
package kairos.client.lnmarkets;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Client of the LN Markets futures API (v3). Private calls are signed with
 * base64(HMAC-SHA256(secret, timestamp + method + path + data)); a non-2xx answer
 * throws a {@link org.springframework.web.client.RestClientResponseException}
 * carrying the status and the venue's message.
 */
@Component
public class LnMarketsClient {

    private final RestClient http;
    private final ObjectMapper json;
    private final String key;
    private final String secret;
    private final String passphrase;

    public LnMarketsClient(@Value("${kairos.lnmarkets.base-url}") String baseUrl,
                           @Value("${kairos.lnmarkets.key}") String key,
                           @Value("${kairos.lnmarkets.secret}") String secret,
                           @Value("${kairos.lnmarkets.passphrase}") String passphrase,
                           ObjectMapper json) {
        this.http = RestClient.create(baseUrl);
        this.json = json;
        this.key = key;
        this.secret = secret;
        this.passphrase = passphrase;
    }

    /** The last traded price. */
    public BigDecimal price() {
        // The ticker is fetched without auth headers, and decimalValue keeps the price as an exact
        // BigDecimal rather than a double.
        JsonNode ticker = http.get().uri("/v3/futures/ticker").retrieve().body(JsonNode.class);
        return ticker.get("lastPrice").decimalValue();
    }

    public Account account() {
        return new Account(call(HttpMethod.GET, "/v3/account", "", null).get("balance").asLong());
    }

    public List<RunningTrade> running() {
        List<RunningTrade> out = new ArrayList<>();
        for (JsonNode t : call(HttpMethod.GET, "/v3/futures/isolated/trades/running", "", null)) {
            out.add(runningTrade(t));
        }
        return out;
    }

    /** The most recent closed trades, newest first. */
    public List<ClosedTrade> closed(int limit) {
        List<ClosedTrade> out = new ArrayList<>();
        // The query doubles as the signed data: for limit 20 the payload is the timestamp + "get"
        // + "/v3/futures/isolated/trades/closed" + "limit=20". The trades sit under the answer's
        // data field, unlike running(), whose answer is a bare array.
        for (JsonNode t : call(HttpMethod.GET, "/v3/futures/isolated/trades/closed", "limit=" + limit, null)
                .get("data")) {
            out.add(closedTrade(t));
        }
        return out;
    }

    /** Place a market order. */
    public RunningTrade open(OpenOrder order) {
        // A LinkedHashMap keeps the JSON keys in insertion order, and the stop-loss and
        // take-profit travel with the order itself rather than in a follow-up call.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", "market");
        body.put("side", order.side());
        body.put("quantity", order.quantity());
        body.put("leverage", order.leverage());
        body.put("stoploss", order.stopLoss());
        body.put("takeprofit", order.takeProfit());
        return runningTrade(call(HttpMethod.POST, "/v3/futures/isolated/trade", "", body));
    }

    /** Close a running trade at market. */
    public ClosedTrade close(String id) {
        return closedTrade(call(HttpMethod.POST, "/v3/futures/isolated/trade/close", "", Map.of("id", id)));
    }

    /** Move a running trade's stop-loss. */
    public void updateStop(String id, BigDecimal stop) {
        // The answer body is ignored; a rejection still surfaces as the exception thrown by
        // retrieve().
        call(HttpMethod.PUT, "/v3/futures/isolated/trade/stoploss", "", Map.of("id", id, "value", stop));
    }

    private JsonNode call(HttpMethod method, String path, String query, Map<String, Object> body) {
        String data;
        try {
            // The string that gets signed is exactly the one sent. It is the JSON body for POST
            // and PUT, and otherwise the query string, which is empty for plain GETs.
            data = body == null ? query : json.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unserialisable request body", e);
        }
        // Milliseconds since the epoch; the header and the signed payload must both take this one
        // value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The signature covers the path without the query; the query enters the payload through
        // data instead.
        RestClient.RequestBodySpec request = http.method(method)
                .uri(query.isEmpty() ? path : path + "?" + query)
                .header("LNM-ACCESS-KEY", key)
                .header("LNM-ACCESS-PASSPHRASE", passphrase)
                .header("LNM-ACCESS-TIMESTAMP", timestamp)
                .header("LNM-ACCESS-SIGNATURE",
                        sign(timestamp + method.name().toLowerCase() + path + data));
        // Only requests with a body get a content type, so GETs send none.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(data);
        }
        return request.retrieve().body(JsonNode.class);
    }

    private String sign(String payload) {
        try {
            // A fresh Mac per call keeps concurrent requests from sharing one instance's internal
            // state, since Mac is not thread-safe.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the request", e);
        }
    }

    /**
     * id and side are read with get() and must be present. Margin, opening fee and liquidation may
     * be missing and then stay null.
     */
    private static RunningTrade runningTrade(JsonNode t) {
        return new RunningTrade(t.get("id").asText(), t.get("side").asText(), sats(t, "margin"),
                sats(t, "openingFee"), decimal(t, "liquidation"));
    }

    private static ClosedTrade closedTrade(JsonNode t) {
        return new ClosedTrade(t.get("id").asText(), decimal(t, "exitPrice"), sats(t, "pl"),
                sats(t, "closingFee"));
    }

    /**
     * Returns null, not 0, for a missing or JSON-null field, so callers can tell an unknown value
     * from zero.
     */
    private static Long sats(JsonNode t, String field) {
        return t.hasNonNull(field) ? t.get(field).asLong() : null;
    }

    private static BigDecimal decimal(JsonNode t, String field) {
        return t.hasNonNull(field) ? t.get(field).decimalValue() : null;
    }
}
