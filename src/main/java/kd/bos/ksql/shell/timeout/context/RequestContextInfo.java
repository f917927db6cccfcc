/*
 * Bridges to the platform RequestContext through reflection and caches a snapshot of its tenant,
 * account and trace ids for each thread. get builds that snapshot from the thread's current
 * context. setupThreadRequestContext goes the other way: it installs a new context filled from a
 * snapshot and returns a closer that puts the previous context back. RequestContextWrap uses this
 * pair to carry a task's ids onto a worker thread.
 */
package kd.bos.ksql.shell.timeout.context;

import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.util.ThreadLocals;

public class RequestContextInfo {

    private static Method requestContext_get;

    private static Method requestContext_set;

    private static Method requestContext_setTenantId;

    private static Method requestContext_getTenantId;

    private static Method requestContext_setAccountId;

    private static Method requestContext_getAccountId;

    private static Method requestContext_getTraceId;

    private static Method requestContext_setTraceId;

    private static Method requestContext_createAndSet;

    private static Method requestContext_getSetStack;

    //缓存当前线程的RequestContextInfo
    private final static ThreadLocal<RequestContextInfo> th = ThreadLocals.create();

    static {
        try {
            Class<?> requestContextCls = Class.forName("kd.bos.context.RequestContext");
            requestContext_getTenantId = requestContextCls.getMethod("getTenantId");
            requestContext_getAccountId = requestContextCls.getMethod("getAccountId");
            requestContext_getTraceId = requestContextCls.getMethod("getTraceId");
            requestContext_setTenantId = requestContextCls.getMethod("setTenantId", String.class);
            requestContext_setAccountId = requestContextCls.getMethod("setAccountId", String.class);
            requestContext_setTraceId = requestContextCls.getMethod("setTraceId", String.class);
            requestContext_get = requestContextCls.getMethod("get");
            requestContext_set = requestContextCls.getMethod("set", requestContextCls);
            // The returned object is treated as the thread's new current context, which is why the
            // closer from setupThreadRequestContext restores the previous one afterwards.
            requestContext_createAndSet = requestContextCls.getMethod("create", boolean.class);
            requestContext_getSetStack = requestContextCls.getMethod("getSetStack");

            requestContext_getTenantId.setAccessible(true);
            requestContext_getAccountId.setAccessible(true);
            requestContext_getTraceId.setAccessible(true);
            requestContext_setTenantId.setAccessible(true);
            requestContext_setAccountId.setAccessible(true);
            requestContext_setTraceId.setAccessible(true);
            requestContext_get.setAccessible(true);
            requestContext_set.setAccessible(true);
            requestContext_createAndSet.setAccessible(true);
            requestContext_getSetStack.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static RequestContextInfo get() {
        try {
            Object rc = requestContext_get.invoke(null);
            // The IllegalThreadStateException thrown here is caught by the catch below, so callers
            // receive it wrapped in a RuntimeException.
            if (rc == null) {
                throw new IllegalThreadStateException(
                        Resources.get("bos-ksql", "RequestContextInfo_0", "RequestContext为空，请检查线程环境是否正确。", new Object[0])
                );
            }
            RequestContextInfo ret = th.get();
            // Reference comparison: a new snapshot is built only when the thread's context object
            // differs from the cached one. If ids change on the same object, they are not read
            // again.
            if (ret == null || ret.rc != rc) {
                ret = new RequestContextInfo(
                        (String) requestContext_getTenantId.invoke(rc),
                        (String) requestContext_getAccountId.invoke(rc),
                        (String) requestContext_getTraceId.invoke(rc)
                );
                ret.rc = rc;
                th.set(ret);
            }
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object getRequestContext() {
        try {
            return requestContext_get.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getRequestContextSetStack() {
        try {
            return (String) requestContext_getSetStack.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private final String tenantId;

    private final String accountId;

    private final String traceId;

    /**
     * The context object this snapshot was read from. It stays null for instances made by the
     * public constructor, such as the one in RequestContextWrap.
     */
    private Object rc;

    public RequestContextInfo(String tenantId, String accountId, String traceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.traceId = traceId;
    }

    /**
     * For example, tenant "t1" and account "a1" give "t1#a1". If either id is null, this throws
     * instead.
     */
    public String getTenantAccountKey() {
        if (tenantId != null && accountId != null) {
            return tenantId + '#' + accountId;
        } else {
            throw new IllegalArgumentException("tenantId or accountId can not be null");
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public AutoCloseable setupThreadRequestContext() {
        try {
            Object oldRequestContext = requestContext_get.invoke(null);
            Object rc = requestContext_createAndSet.invoke(null, Boolean.TRUE);
            requestContext_setTenantId.invoke(rc, tenantId);
            requestContext_setAccountId.invoke(rc, accountId);
            requestContext_setTraceId.invoke(rc, traceId);
            // Closing this lambda puts back the context found before the call. That context may be
            // null and is passed as it is.
            return (() -> {
                requestContext_set.invoke(null, oldRequestContext);
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // String concatenation turns null ids into "null", for example "null#a1".
        return "" + tenantId + "#" + accountId;
    }
}
