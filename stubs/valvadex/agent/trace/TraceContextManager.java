// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> running = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();

    // The host's part when a request comes in.
    public static TraceContext start() {
        TraceContext ctx = new TraceContext();
        ctx.txid = ids.incrementAndGet();
        running.put(ctx.txid, ctx);
        return ctx;
    }

    public static TraceContext getContext(long txid) {
        return running.get(txid);
    }

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void detach() {
        local.remove();
    }
}
