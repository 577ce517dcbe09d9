/*
 * Instruments statement execution: bind and bindNull append each value to a comma-separated
 * parameter string. execute wraps the driver's Flux so that, on the first signal carrying a trace
 * context, it resolves the database connection info and attaches that context to the current
 * thread. On the first result it records a SQL step with elapsed time and leaves it in
 * rs_async_sql for the result-side tracing. On termination it records an error step if no result
 * arrived and restores the thread's prior context. Common driver-internal queries can be skipped,
 * and $n placeholders can be rewritten to ?.
 */
package io.r2dbc.postgresql;

import io.r2dbc.postgresql.client.Client;
import io.r2dbc.postgresql.client.WeaveClientAccess;

import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_9_0.WeaveConf;

@Weaving
final class PostgresqlStatement {

	io.r2dbc.postgresql.ConnectionResources resources;
	TokenizedSql tokenizedSql;
	/**
	 * Holds values from successive bind calls until execute takes and clears it; null means
	 * nothing was recorded.
	 */
	StringBuilder _params_;
	
	public PostgresqlStatement bind(int index, Object value) {
		try {
			if (WeaveConf.trace_r2dbc_postgresql_enabled) {
				if (_params_ == null) {
					_params_ = new StringBuilder();
				}
				if (_params_.length() > 0) {
					_params_.append(',');
				}
				// StringBuilder.append(Object) writes "null" for a null value, matching bindNull's
				// output.
				_params_.append(value);
			}
		} catch (Throwable t) {}

		// The value is recorded before the call runs, so it is kept even if the bind itself
		// throws.
		return (PostgresqlStatement)OriginMethod.call();
	}

	public PostgresqlStatement bindNull(int index, Class type) {
		try {
			if (WeaveConf.trace_r2dbc_postgresql_enabled) {
				if (_params_ == null) {
					_params_ = new StringBuilder();
				}
				if (_params_.length() > 0) {
					_params_.append(',');
				}
				_params_.append("null");
			}
		} catch (Throwable t) {}

		return (PostgresqlStatement)OriginMethod.call();

	}
	
	@SuppressWarnings("null")
	public Flux<io.r2dbc.postgresql.api.PostgresqlResult> execute() {
		
		// Taken before the call so the reported elapsed time also covers building the publisher.
		final long nanoStart = System.nanoTime();

		final Flux<io.r2dbc.postgresql.api.PostgresqlResult> out = (Flux<io.r2dbc.postgresql.api.PostgresqlResult>)OriginMethod.call();
		try {
			final WeavedSqlTraceState sqlState = new WeavedSqlTraceState();
			sqlState.nanoStart = nanoStart;
			sqlState.resources = this.resources;
			
			if (!WeaveConf.trace_r2dbc_postgresql_enabled)
				return out;

			//skip check
			String rawSql = tokenizedSql.getSql();
			// Clearing the parameters here keeps a skipped query's values from being prefixed to
			// the next statement's.
			if (WeaveConf.trace_r2dbc_postgresql_skip_internal_sql && checkInternalSql(rawSql)) {
				_params_ = null;
				return out;
			}
				
			final String normalizedSql = WeaveConf.trace_r2dbc_postgresql_sql_raw_enabled ? rawSql : normalizeParams(rawSql); //raw SQL or ?-style parameters
			final String param = _params_ != null ? _params_.toString() : null; // param
			// Captured and reset at execute time, so binds made for a later execution start from
			// an empty string.
			_params_ = null; //init param

			//1. TxId / TraceCtx

			return out.doOnEach(new Consumer<Signal<io.r2dbc.postgresql.api.PostgresqlResult>>() {
				@Override
				public void accept(Signal<io.r2dbc.postgresql.api.PostgresqlResult> signal) {
					try {
						// Only the first signal that yields a context sets up tracing; the thread
						// attach below happens once per execution.
						if(sqlState.ctx!=null) return;
						Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
						
						TraceContext rctx = null;
						if(val instanceof TraceContext) {
							rctx = (TraceContext)val;
						}else if(val instanceof Long) {
							rctx = TraceContextManager.getContext((long)val);
						}
						
						if (rctx != null) {
							sqlState.ctx = rctx;
							
							if (sqlState.resources != null) {
								Client client = sqlState.resources.getClient();
								String db = null;
								// A failure reading the database name leaves db null rather than
								// aborting tracing.
								try { db = sqlState.resources.getConfiguration().getDatabase(); } catch (Throwable t) {}
								sqlState.dbc = WeaveClientAccess.getDBC(client, db);
							}
							// Saved so doFinally can reattach it; otherwise this thread would keep
							// the request's context after the query ends.
							sqlState.previous = TraceContextManager.getLocalContext(); // previous ctx of this thread
							TraceContextManager.attach(rctx); //2. Bind TxId ~ Thread
							WeavedSqlTraceState.updateThread(rctx);
						} else {
							if (WeaveConf.debug_r2dbc_postgresql_enabled) {
								Logger.println("r2dbc-pg", "ctx=null thread=" + Thread.currentThread().getName() + " sql=" + rawSql);
							}
						}
					} catch (Throwable t){}
				}
			})
			.doOnNext(result -> {
				try {
					//When error occurs, doOnNext will not be executed
					if (sqlState.ctx != null) {
						WeavedSqlTraceState.updateThread(sqlState.ctx); //Report thread ID in case an error occurs in the framework
						// Marks that a step was recorded, so doFinally does not record a second
						// one.
						sqlState.emitted = true;
						int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000);
						SqlStepX step = TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param, elapsed, null);
						// Handoff point: PostgresqlResult's map or getRowsUpdated claims this step
						// and nulls the field.
						sqlState.ctx.rs_async_sql = step;
					}
				} catch (Throwable t) {}
			})
			.doOnError(thr -> sqlState.error = thr)
			.doFinally(signalType -> {
				try {
					//If an error occurred before returning the result, the error must be reported and an empty step must be created to prevent nullReference from occurring
					
					if (sqlState.ctx!=null && !sqlState.emitted) {
						//reset elapsed in case an error occurred
						WeavedSqlTraceState.updateThread(sqlState.ctx);
						int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000);
						// Reached on error, cancel, or completion without any result; the error
						// argument is null in the latter two cases.
						TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param, elapsed, sqlState.error);
						sqlState.ctx.rs_async_sql = null; //The sqlstep is cleared to allow analysis of the returned results.
					}
					
					if (sqlState.ctx != null) {
						// Restores whatever context the attaching thread had before the attach, or
						// detaches if it had none.
						if (sqlState.previous != null) {
							TraceContextManager.attach(sqlState.previous);
							WeavedSqlTraceState.updateThread(sqlState.previous);
						} else {
							// detach runs when the thread had no context before the attach.
							TraceContextManager.detach();
						}
					}
				} catch (Throwable t){}
			});
		} catch (Throwable t) {
			// Post-decrement means errorCount 0 still logs once before logging stops.
			if (WeaveConf.errorCount-- >= 0) {
				Logger.println("r2dbc-pg", t);
			}
			return out;
		}
	}
	
	//skip common internal SQLs issued by the driver
	private static boolean checkInternalSql(String sql) {
		// A null SQL counts as internal, so it is skipped rather than traced.
		if (sql == null)
			return true;
		if ("SELECT 1".equals(sql))
			return true;
		// Prefix checks are case-sensitive; "show ..." in lower case is traced.
		if (sql.startsWith("SHOW "))
			return true;
		if (sql.startsWith("SELECT oid"))
			return true;
		return false;
	}
	
	//normalized preparedStmt parameters($1,$2..) to JDBC-style ? parameters
	private static String normalizeParams(String sql) {
		if (sql == null)
			return null;
		
		int idx = sql.indexOf('$');
		if (idx < 0)
			return sql;
		
		// Example: "a=$1 and b=$12" becomes "a=? and b=?"; "$0" and a lone "$" are copied as they
		// are.
		StringBuilder sb = new StringBuilder(sql.length());
		int len = sql.length();
		for (int i = 0; i < len; i++) {
			char ch = sql.charAt(i);
			// A placeholder must start with a digit 1 to 9 right after '$'.
			if (ch == '$' && i + 1 < len && sql.charAt(i + 1) >= '1' && sql.charAt(i + 1) <= '9') {
				sb.append('?');
				i++;
				// Skips the remaining digits, so a multi-digit index collapses into a single '?'.
				while (i + 1 < len && sql.charAt(i + 1) >= '0' && sql.charAt(i + 1) <= '9')
					i++;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
}
