package kairos.client.lnmarkets;

/** The venue account: its balance in sats. */
public record Account(long balanceSats) {}
