package kd.bos.govern.eventdata.types;

import kd.bos.govern.eventdata.EventType;

/**
 * Stand-in for the platform's termination events: work the platform ended on its own.
 */
public abstract class TerminationEvent implements EventType {

    /**
     * A SQL statement cancelled because it outlived its query timeout.
     */
    public static class SqlAutoTimeoutEvent extends TerminationEvent {
    }
}
