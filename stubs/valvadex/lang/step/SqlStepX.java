// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.lang.step;

public class SqlStepX {
    public int hash;
    public String dbc;
    public long error;
    public String sql;
    public String param;
    public int elapsed;
    public int fetchCount;
    public int fetchTime;
}
