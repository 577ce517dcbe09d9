// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
    public Throwable exception;
    public String message;
    public TraceContext ctx;
    public int sqlHash;

    public void setTraceCtx(TraceContext ctx) {
        this.ctx = ctx;
    }

    public void appendSql(int hash) {
        sqlHash = hash;
    }
}
