package kairos.client.lnmarkets;

import java.math.BigDecimal;

/** A trade the venue still runs; side is the venue's buy / sell. */
public record RunningTrade(String id, String side, Long marginSats, Long openingFeeSats,
                           BigDecimal liquidationPrice) {}
