// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
// Its configuration is the Java system properties.
package valvadex.agent;

public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String v = System.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v);
    }
}
