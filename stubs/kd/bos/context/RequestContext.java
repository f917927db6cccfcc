package kd.bos.context;

import java.util.Arrays;

/**
 * Stand-in for the platform's RequestContext: the tenant, account and trace id of the request the
 * current thread serves.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private static final ThreadLocal<String> SET_STACK = new ThreadLocal<>();

    private String tenantId;

    private String accountId;

    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Makes rc the current context (null clears it) and remembers where that was done.
     */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
        SET_STACK.set(Arrays.toString(Thread.currentThread().getStackTrace()));
    }

    /**
     * Creates an empty context and makes it the current one.
     */
    public static RequestContext create(boolean newContext) {
        RequestContext rc = new RequestContext();
        set(rc);
        return rc;
    }

    public static String getSetStack() {
        return SET_STACK.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
