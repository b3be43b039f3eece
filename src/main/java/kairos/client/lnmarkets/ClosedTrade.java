package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** A trade the venue has closed, with its exit and P&L. */
public record ClosedTrade(String id, BigDecimal exitPrice, Long pnlSats, Long closingFeeSats) {}
