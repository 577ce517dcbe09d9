// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent;

public class Logger {
    public static void println(String id, String message) {
        System.err.println("[" + id + "] " + message);
    }

    public static void println(String id, Throwable t) {
        System.err.print("[" + id + "] ");
        t.printStackTrace();
    }
}
