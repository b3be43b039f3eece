package kairos.config;

/** {@code kairos.adx}: the ADX regime filter on scalp entries. */
public record AdxConfig(Boolean scalpFilterEnabled, int intradayStaleAfterHours) {}
