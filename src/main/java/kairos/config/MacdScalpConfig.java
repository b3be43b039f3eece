package kairos.config;

/** {@code kairos.scalp.macd}: the MACD scalp leg. */
public record MacdScalpConfig(Boolean enabled, int fastPeriod, int slowPeriod, int signalPeriod,
                              Boolean zeroFilter, long marginSats, int leverage, double stopLossPct,
                              double takeProfitPct, int maxOpenPositions) {}
