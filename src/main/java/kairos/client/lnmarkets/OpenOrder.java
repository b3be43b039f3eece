package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** A market order: side buy / sell, quantity in USD, with its stop and target. */
public record OpenOrder(String side, int quantity, int leverage, BigDecimal stopLoss,
                        BigDecimal takeProfit) {}
