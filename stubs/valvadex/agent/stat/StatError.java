// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StatError {
    private static final StatError instance = new StatError();
    public final Map<Long, ErrorArg> errors = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public static StatError getInstance() {
        return instance;
    }

    public long addError(ErrorArg arg) {
        long id = ids.incrementAndGet();
        errors.put(id, arg);
        return id;
    }
}
