/*
 * Per-result trace fields: context, SqlStepX, stime, count and error.
 */
package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

class WeavedResultTraceState {
	TraceContext ctx;
	SqlStepX sqlStepX;
	long stime;
	int count;
	Throwable error;
}
