package kairos.config;

/** {@code kairos.rsi}: the RSI veto and its bands. */
public record RsiConfig(Boolean vetoEnabled, int dailyOverbought, int dailyOversold,
                        int longerOverbought, int longerOversold) {}
