/*
 * Keeps each trade's lifecycle in the trades table using named-parameter SQL. insertOpen creates a
 * row with status 'open'. findOpen and openOrderIdsByKind read open rows back for one kind, and
 * updateStop can move a row's stop. close or closeByOrderId then sets status to 'closed' and
 * records the exit details. Every query depends on the literal status values 'open' and 'closed'
 * and on the kind column, and the counts span all kinds.
 */
package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class TradeRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public TradeRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Insert an open trade; returns its surrogate id. */
    public long insertOpen(Long signalId, String lnmOrderId, String side, int quantityUsd,
                           int leverage, Long marginSats, BigDecimal entryPrice,
                           BigDecimal stopLoss, BigDecimal takeProfit,
                           Long openingFeeSats, BigDecimal liquidationPrice, String kind) {
        // Each key must match a :placeholder in the INSERT below. Status is not a parameter
        // because the SQL writes the literal 'open' itself.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("signalId", signalId)
                .addValue("orderId", lnmOrderId)
                .addValue("side", side)
                .addValue("qty", quantityUsd)
                .addValue("leverage", leverage)
                .addValue("margin", marginSats)
                .addValue("entry", entryPrice)
                .addValue("stop", stopLoss)
                .addValue("target", takeProfit)
                .addValue("openingFee", openingFeeSats)
                .addValue("liquidation", liquidationPrice)
                .addValue("kind", kind);
        // The key holder receives the database-generated key, and the column array limits it to
        // id, so getKey sees a single value.
        KeyHolder keys = new GeneratedKeyHolder();
        jdbc.update("""
                INSERT INTO trades (signal_id, lnm_order_id, side, quantity_usd, leverage,
                    margin_sats, entry_price, stop_loss, take_profit, opening_fee_sats,
                    liquidation_price, status, kind)
                VALUES (:signalId, :orderId, :side, :qty, :leverage, :margin, :entry, :stop,
                    :target, :openingFee, :liquidation, 'open', :kind)
                """, params, keys, new String[] {"id"});
        // getKey yields a Number, and longValue turns it into the surrogate id that callers later
        // pass to close and updateStop.
        return keys.getKey().longValue();
    }

    /** Open trades for one strategy. */
    public List<Trade> findOpen(String kind) {
        // Rows come back in ascending id order. signal_id is read with getObject so a SQL NULL
        // stays null rather than becoming 0, as getLong would return.
        return jdbc.query("""
                SELECT id, signal_id, lnm_order_id, side, quantity_usd, leverage, entry_price,
                    stop_loss, take_profit, status
                FROM trades WHERE status = 'open' AND kind = :kind ORDER BY id
                """, new MapSqlParameterSource("kind", kind),
                (rs, n) -> new Trade(
                        rs.getLong("id"),
                        (Long) rs.getObject("signal_id"),
                        rs.getString("lnm_order_id"),
                        rs.getString("side"),
                        rs.getBigDecimal("quantity_usd"),
                        rs.getInt("leverage"),
                        rs.getBigDecimal("entry_price"),
                        rs.getBigDecimal("stop_loss"),
                        rs.getBigDecimal("take_profit"),
                        rs.getString("status")));
    }

    /** lnm_order_ids of open trades for one strategy. */
    public Set<String> openOrderIdsByKind(String kind) {
        // Copying into a HashSet collapses duplicate order ids and gives constant-time membership
        // checks. It is empty when nothing is open for that kind.
        return new HashSet<>(jdbc.query(
                "SELECT lnm_order_id FROM trades WHERE status = 'open' AND kind = :kind",
                new MapSqlParameterSource("kind", kind),
                (rs, n) -> rs.getString("lnm_order_id")));
    }

    /** open count across all strategies */
    public long countOpen() {
        // count(*) always returns one row, and the null check still maps an absent value to 0.
        Long n = jdbc.getJdbcTemplate().queryForObject(
                "SELECT count(*) FROM trades WHERE status = 'open'", Long.class);
        return n == null ? 0 : n;
    }

    /**
     * Matches on id alone, with no status condition, and stamps closed_at from the database clock
     * via now().
     */
    public void close(long id, BigDecimal exitPrice, Long pnlSats, String reason, Long closingFeeSats) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("id", id)
                .addValue("exit", exitPrice)
                .addValue("pnl", pnlSats)
                .addValue("reason", reason)
                .addValue("closingFee", closingFeeSats);
        jdbc.update("""
                UPDATE trades SET status = 'closed', exit_price = :exit, pnl_sats = :pnl,
                    close_reason = :reason, closing_fee_sats = :closingFee, closed_at = now()
                WHERE id = :id
                """, params);
    }

    /** Closes the open row matching the LNM order id instead of our surrogate
     *  id. No-op if no open row matches. */
    public void closeByOrderId(String orderId, BigDecimal exitPrice, Long pnlSats, String reason, Long closingFeeSats) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("orderId", orderId)
                .addValue("exit", exitPrice)
                .addValue("pnl", pnlSats)
                .addValue("reason", reason)
                .addValue("closingFee", closingFeeSats);
        // The status = 'open' condition makes a repeat call for the same order id update nothing.
        // Every open row sharing that order id is closed together.
        jdbc.update("""
                UPDATE trades SET status = 'closed', exit_price = :exit, pnl_sats = :pnl,
                    close_reason = :reason, closing_fee_sats = :closingFee, closed_at = now()
                WHERE lnm_order_id = :orderId AND status = 'open'
                """, params);
    }

    /**
     * Changes only stop_loss, matching on id regardless of the row's status.
     */
    public void updateStop(long id, BigDecimal newStop) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("id", id)
                .addValue("stop", newStop);
        jdbc.update("UPDATE trades SET stop_loss = :stop WHERE id = :id", params);
    }

    /**
     * Counts every row, open and closed, unlike countOpen.
     */
    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM trades", Long.class);
        return n == null ? 0 : n;
    }
}
