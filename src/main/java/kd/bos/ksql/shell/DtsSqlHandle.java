package kd.bos.ksql.shell;

import org.apache.log4j.Logger;

/**
 * Hands executed KSQL to the platform's data-sync service. That service is not part of this
 * project, so the statement goes to this class's log at DEBUG.
 */
public class DtsSqlHandle {

	private static final Logger logger = Logger.getLogger(DtsSqlHandle.class);

	public static void parse(String ksql) {
		if (logger.isDebugEnabled()) {
			logger.debug("dts sql:" + ksql);
		}
	}
}
