package org.gbase.util;

import java.sql.SQLException;

/**
 * Stand-in for this driver's PSQLException, which no registry serves: an SQLException whose
 * SQL state tells the error apart.
 */
public class PSQLException extends SQLException {

    public PSQLException(String message, PSQLState state) {
        super(message, state.getState());
    }
}
