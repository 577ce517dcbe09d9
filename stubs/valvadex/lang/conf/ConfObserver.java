// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String title, Runnable r) {
        observers.put(title, r);
    }

    // How the host tells of a configuration change.
    public static void run() {
        for (Runnable r : observers.values())
            r.run();
    }
}
