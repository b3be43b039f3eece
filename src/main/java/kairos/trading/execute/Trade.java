/*
 * One ledger trade row, which reconcile matches to running venue positions by order id.
 */
package kairos.trading.execute;

import java.math.BigDecimal;

/**
 * Reconcile skips a trade whose lnmOrderId is null; side reads back through Direction.fromSide.
 */
public record Trade(long id, Long signalId, String lnmOrderId, String side,
                    BigDecimal quantityUsd, int leverage, BigDecimal entryPrice,
                    BigDecimal stopLoss, BigDecimal takeProfit, String status) {}
