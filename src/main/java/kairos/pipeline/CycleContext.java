package kairos.pipeline;

/** Handed to every step of one pipeline cycle. */
public final class CycleContext {
}
