/*
 * Base class for the integration tests. It starts the stub venue process once per JVM through the
 * static VENUE field and points kairos.lnmarkets.base-url at it. Scheduling is off, so cycles only
 * run when a test calls them. Before each test it truncates the tables and resets the stub price
 * to 60,000, and the helpers seed signals and read back activity events and trade rows.
 */
package kairos;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import kairos.trading.execute.TradeRepository;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The service against PostgreSQL and the venue stand-in in stubs/, which this class starts once. */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/test",
        "spring.datasource.username=postgres",
        "kairos.schedule.enabled=false",
        "kairos.lnmarkets.key=test-key",
        "kairos.lnmarkets.secret=test-secret",
        "kairos.lnmarkets.passphrase=test-passphrase",
        "kairos.trading.shorts-enabled=true",
        "kairos.scalp.rsi.enabled=true",
        "kairos.scalp.macd.enabled=true"})
public abstract class VenueTest {

    static final HttpClient HTTP = HttpClient.newHttpClient();
    // Initialised when the class loads, so every subclass shares one stub process. Trades running
    // on it are not reset between tests, unlike the database.
    static final String VENUE = startVenue();

    @Autowired
    protected JdbcTemplate db;
    @Autowired
    protected TradeRepository trades;

    // Supplies the base URL at context start, since the annotation's static property list cannot
    // hold a port chosen at run time.
    @DynamicPropertySource
    static void venue(DynamicPropertyRegistry registry) {
        registry.add("kairos.lnmarkets.base-url", () -> VENUE);
    }

    private static String startVenue() {
        // Port 0 asks the OS for a free port; the socket is then closed so the stub can bind that
        // port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            String port = String.valueOf(socket.getLocalPort());
            socket.close();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Starts the stub as a single source file with the current JVM's java launcher. It
            // passes the port and the same secret the client is configured with, and discards the
            // stub's output.
            Process venue = new ProcessBuilder(java, "stubs/LnMarketsStub.java", port, "60000", "1000000000",
                    "test-secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(venue::destroy));
            String url = "http://127.0.0.1:" + port;
            // Polls the ticker up to 100 times, 200 ms apart, so about 20 seconds in all; an
            // IOException means nothing is listening yet.
            for (int i = 0; i < 100; i++) {
                try {
                    HTTP.send(HttpRequest.newBuilder(URI.create(url + "/v3/futures/ticker")).build(),
                            HttpResponse.BodyHandlers.discarding());
                    return url;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            throw new IllegalStateException("the venue stand-in did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void cleanSlate() {
        // RESTART IDENTITY resets the id sequences, which is why tests can address the first trade
        // of a test as trade(1).
        db.execute("TRUNCATE activity_log, trailing_stop_updates, trades, trade_signals, btc_funding_rates,"
                + " btc_mempool_snapshots, btc_technical_sentiment, btc_intraday_adx, btc_price_snapshots RESTART IDENTITY");
        price(60_000);
    }

    /** Moves the stand-in's market; it closes the trades whose stop, target or liquidation the price reached. */
    protected static void price(double price) {
        try {
            HTTP.send(HttpRequest.newBuilder(URI.create(VENUE + "/stub/price"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"price\": " + price + "}")).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected long signal(String signal, double confidence, double composite) {
        return db.queryForObject("INSERT INTO trade_signals (signal, confidence, composite_score) VALUES (?, ?, ?)"
                + " RETURNING id", Long.class, signal, confidence, composite);
    }

    protected List<String> events() {
        return db.queryForList("SELECT event FROM activity_log ORDER BY id", String.class);
    }

    /** The detail field of the newest activity row of this event. */
    protected String detail(String event, String field) {
        // ->> extracts the field as text, so numbers and booleans come back as strings such as
        // "true".
        return db.queryForObject("SELECT detail ->> ? FROM activity_log WHERE event = ? ORDER BY id DESC LIMIT 1",
                String.class, field, event);
    }

    protected Map<String, Object> trade(long id) {
        return db.queryForMap("SELECT * FROM trades WHERE id = ?", id);
    }
}
