// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.api.weaving;

public class OriginMethod {
    // The weaver replaces each call with a call of the original method.
    public static Object call() {
        throw new IllegalStateException("not woven");
    }
}
