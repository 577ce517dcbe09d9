// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.lang.step.SqlStepX;

public class TraceContext {
    public long txid;
    public long threadId;
    public SqlStepX rs_async_sql;
    public final List<SqlStepX> steps = new CopyOnWriteArrayList<>();
}
