package kd.bos.ksql.shell;

import kd.bos.util.ConfigurationUtil;

/**
 * Statement settings: "ksql.fetchSize" and "ksql.sqlExecute.timeout" (seconds); 0 leaves the
 * driver's own value.
 */
public class KSQLSettingFactory {

	private static final KSQLSettingFactory instance = new KSQLSettingFactory();

	public static KSQLSettingFactory getInstance() {
		return instance;
	}

	public int getFetchSize() {
		return ConfigurationUtil.getInteger("ksql.fetchSize", 0);
	}

	public int getSQLExecute_TimeOut() {
		return ConfigurationUtil.getInteger("ksql.sqlExecute.timeout", 0);
	}
}
