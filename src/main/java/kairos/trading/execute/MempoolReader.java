package kairos.trading.execute;

import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads the most recent bitcoin mempool snapshot from
 * {@code btc_mempool_snapshots}.
 * <p>
 * One newest-row read into a typed result the executor hands to the
 * {@link MempoolGate} guard. Empty means the table is empty.
 */
@Repository
public class MempoolReader {

    /** The snapshot columns the gate and veto activity read: the context
     *  label, the congestion state, and the demand signals. */
    public record Mempool(String context, String congestion, Double sizeVmb, Integer feeNextBlock) {}

    private final NamedParameterJdbcTemplate jdbc;

    public MempoolReader(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The newest mempool snapshot, or empty if none is on hand. */
    public Optional<Mempool> latest() {
        return jdbc.getJdbcTemplate().query("""
                SELECT context_label, congestion_state, size_vmb, fee_next_block
                FROM btc_mempool_snapshots ORDER BY recorded_at DESC LIMIT 1
                """,
                (rs, n) -> {
                    // The size is read as a BigDecimal so that a NULL stays null instead of
                    // turning into 0.
                    BigDecimal size = rs.getBigDecimal("size_vmb");
                    // getInt returns 0 for SQL NULL, so only wasNull can tell a missing fee from a
                    // real zero fee.
                    int fee = rs.getInt("fee_next_block");
                    // wasNull refers to the last column read, so check it right after the fee
                    Integer feeNextBlock = rs.wasNull() ? null : fee;
                    // The string columns are read only after wasNull has been checked. Reading one
                    // between getInt and wasNull would change what wasNull reports.
                    return new Mempool(rs.getString("context_label"),
                            rs.getString("congestion_state"),
                            size == null ? null : size.doubleValue(),
                            feeNextBlock);
                }
        ).stream().findFirst();
    }
}
