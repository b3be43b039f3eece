package kairos.config;

/** {@code kairos.scalp.rsi}: the RSI scalp leg. */
public record RsiScalpConfig(Boolean enabled, int period, double oversold, double overbought,
                             double exitRsi, long marginSats, int leverage, double stopLossPct,
                             double takeProfitPct, int maxOpenPositions) {}
