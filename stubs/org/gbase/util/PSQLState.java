package org.gbase.util;

/**
 * Stand-in for this driver's PSQLState, which no registry serves: the SQL states that are used.
 */
public enum PSQLState {

    TOO_MANY_RESULTS("0100E");

    private final String state;

    PSQLState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
