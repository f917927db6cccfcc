package kd.bos.govern.eventdata;

/**
 * Stand-in for the platform's governance event types: the kind of an event to report.
 */
public interface EventType {
}
