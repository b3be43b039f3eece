package kairos.trace;

/** The area an activity-log row belongs to. */
public enum ActivityCategory {
    TRADE,
    RISK_GUARD
}
