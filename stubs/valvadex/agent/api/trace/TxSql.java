// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.api.trace;

import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {
    public static SqlStepX sql(TraceContext ctx, String dbc, String sql, String param, int elapsed, Throwable error) {
        SqlStepX step = new SqlStepX();
        step.hash = sql.hashCode();
        step.dbc = dbc;
        step.sql = sql;
        step.param = param;
        step.elapsed = elapsed;
        if (error != null) {
            ErrorArg arg = new ErrorArg();
            arg.exception = error;
            arg.message = error.getMessage();
            arg.setTraceCtx(ctx);
            arg.appendSql(step.hash);
            step.error = StatError.getInstance().addError(arg);
        }
        ctx.steps.add(step);
        return step;
    }

    public static void fetch(TraceContext ctx, String dbc, int hash, int count, int time) {
        for (int i = ctx.steps.size() - 1; i >= 0; i--) {
            SqlStepX step = ctx.steps.get(i);
            if (step.hash == hash) {
                step.fetchCount = count;
                step.fetchTime = time;
                return;
            }
        }
    }
}
