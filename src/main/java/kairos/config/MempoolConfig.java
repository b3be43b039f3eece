package kairos.config;

/** {@code kairos.mempool}: the mempool gate. */
public record MempoolConfig(Boolean gateEnabled) {}
