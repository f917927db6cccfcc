package kd.bos.ksql.shell;

import kd.bos.util.ConfigurationUtil;

/**
 * Log settings: "ksql.log.executeError" (true) writes failed statements to the error log.
 */
public class KSQLLogOption {

	private static final KSQLLogOption option = new KSQLLogOption();

	public static KSQLLogOption getOption() {
		return option;
	}

	public boolean isLogStatementExecuteError() {
		return Boolean.parseBoolean(ConfigurationUtil.getString("ksql.log.executeError", "true"));
	}
}
