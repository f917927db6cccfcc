package kd.bos.ksql.shell.trace;

/**
 * What a connection was opened for: its route key, whether its statements are translated from
 * KSQL, and the URL and user that the connection log shows.
 */
public class TraceInfo {

	public boolean translate;

	public String url;

	public String userName;

	public String pwd;

	private final String routeKey;

	public TraceInfo(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
