package kd.bos.ksql;

import kd.bos.ksql.shell.trace.LogItem;
import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

/**
 * SQL inspection: while "ksql.inspect.enable" is true, each executed statement is written to this
 * class's log.
 */
public class InspectSqlManageAdpter {

    private static final Logger logger = Logger.getLogger(InspectSqlManageAdpter.class);

    public static boolean isEnable() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("ksql.inspect.enable", "false"));
    }

    /**
     * A null item, as statements hand over while the connection log is off, has nothing to show.
     */
    public static void filter(LogItem logItem) {
        if (logItem != null) {
            logger.info("inspect " + logItem.method + ": " + logItem.dialect_sql);
        }
    }
}
