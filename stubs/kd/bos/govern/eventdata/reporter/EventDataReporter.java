package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.EventType;
import kd.bos.thread.ThreadTruck;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's governance reporter: there is no governance service here, so each
 * event is written to this class's log4j logger, with the request ids the caller put in
 * ThreadTruck under "rcinfo".
 */
public class EventDataReporter {

    private static final Logger logger = Logger.getLogger(EventDataReporter.class);

    public static void report(EventType eventType, String message) {
        logger.info(eventType.getClass().getSimpleName() + ": " + message + ", rcinfo:" + ThreadTruck.get("rcinfo"));
    }
}
