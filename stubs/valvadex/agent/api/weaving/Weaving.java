// Stand-in for the agent's API (the host program can't be had): only what the plug-in calls.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
