/*
 * Per-statement trace fields; updateThread stamps a context with the calling thread's id.
 */
package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;

class WeavedSqlTraceState {
	long nanoStart;
	ConnectionResources resources;
	TraceContext previous;
	TraceContext ctx;
	String dbc;
	boolean emitted;
	Throwable error;

	static void updateThread(TraceContext ctx) {
		ctx.threadId = Thread.currentThread().getId();
	}
}
