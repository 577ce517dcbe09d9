/*
 * Holds the r2dbc-postgresql weaving switches as static fields, loaded from Configure when the
 * class initializes and reloaded each time ConfObserver runs the registered callback.
 */
package valvadex.r2dbc.postgresql_0_9_0;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    /**
     * Also serves as the key for the reload callback registered with ConfObserver.
     */
    public static String weaving_plugin_title = "weaving@r2dbc-postgresql-0.9.0";

    /**
     * Never reassigned by config(); each plug-in failure that is logged counts it down.
     */
    public static int errorCount = 30;

    public static boolean trace_r2dbc_postgresql_enabled = true;

    public static boolean trace_r2dbc_postgresql_sql_raw_enabled = false;

    public static boolean trace_r2dbc_postgresql_skip_internal_sql = true;

    public static boolean trace_r2dbc_postgresql_fetch_enabled = true;

    public static boolean debug_r2dbc_postgresql_enabled = false;


    static {
        // Loads once before registering, so the fields hold configured values from first use.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    /**
     * Each default matches the field's initializer, so a missing key gives the initial value, e.g.
     * an absent sql_raw key sets false.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_r2dbc_postgresql_enabled = conf.getBoolean("trace_r2dbc_postgresql_enabled", true);
        trace_r2dbc_postgresql_sql_raw_enabled = conf.getBoolean("trace_r2dbc_postgresql_sql_raw_enabled", false);
        trace_r2dbc_postgresql_skip_internal_sql = conf.getBoolean("trace_r2dbc_postgresql_skip_internal_sql", true);
        trace_r2dbc_postgresql_fetch_enabled = conf.getBoolean("trace_r2dbc_postgresql_fetch_enabled", true);

        debug_r2dbc_postgresql_enabled = conf.getBoolean("debug_r2dbc_postgresql_enabled", false);
    }


}
