/*
 * Traces the results of a PostgreSQL R2DBC statement by wrapping the Flux from map and the Mono
 * from getRowsUpdated with Reactor hooks. The hooks record any error and, for map, count rows and
 * report fetch time against the SqlStepX left in the TraceContext's rs_async_sql field. The step
 * is claimed from the thread-local context when one is present there, otherwise from the
 * subscriber context on the first signal. Claiming nulls rs_async_sql, so each step is taken by at
 * most one result. Tracing failures are caught, so the driver's publisher is still returned and
 * flows.
 */
package io.r2dbc.postgresql;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_9_0.WeaveConf;

@Weaving
final class PostgresqlResult {
	
	@SuppressWarnings("null")
	public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
		
		// The publisher is obtained before any tracing code runs, so the outer catch can still
		// return it unchanged if tracing throws.
		final Flux<T> out = (Flux<T>) OriginMethod.call();
		try {
			
			final TraceContext ctx = TraceContextManager.getLocalContext();
			
			SqlStepX sqlStepX = null;

			// Copying and then nulling rs_async_sql hands the pending step to this result alone;
			// another result on the same thread finds null and falls back to the
			// subscriber-context path.
			if (ctx!=null) {
				sqlStepX = ctx.rs_async_sql;
				ctx.rs_async_sql = null;
			}

			//MultiThread
			if (sqlStepX!=null) {
				// The lambdas below mutate this holder from signal callbacks, because captured
				// locals must be effectively final.
				final WeavedResultTraceState resultState = new WeavedResultTraceState();
				resultState.ctx = ctx;
				resultState.sqlStepX = sqlStepX;
				// The clock starts when map is called, not on subscription, so any delay before
				// subscribing counts toward the fetch time.
				resultState.stime = System.nanoTime();

				return out
						.doOnNext(item -> resultState.count++)
						.doOnError(thr -> resultState.error = thr)
						.doFinally(signal -> {
							// doFinally runs on completion, error or cancel, so a cancelled fetch
							// still reports the rows counted up to that point.
							try {
								WeavedSqlTraceState.updateThread(resultState.ctx);
								if (resultState.error != null) {
									ErrorArg arg = new ErrorArg();
									arg.exception = resultState.error;
									arg.message = resultState.error.getMessage();
									arg.setTraceCtx(resultState.ctx);
									arg.appendSql(resultState.sqlStepX.hash);
									resultState.sqlStepX.error = StatError.getInstance().addError(arg);
								}
								if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
									// Nanoseconds are divided by 1,000,000 with integer
									// truncation, e.g. 2,750,000 ns becomes 2 ms.
									int ftime = (int)((System.nanoTime() - resultState.stime)/1000000);
									TxSql.fetch(resultState.ctx, resultState.sqlStepX.dbc, resultState.sqlStepX.hash, resultState.count, ftime);
								}
							} catch (Throwable t) {}
						});
			}

			//SingleThread
			final WeavedResultTraceState resultState = new WeavedResultTraceState();
			// Here no step was pending on the calling thread, so ctx and sqlStepX stay null until
			// the subscriber context supplies them.
			resultState.stime = System.nanoTime();
			return out
					.doOnEach(new Consumer<Signal<T>>() {
						@Override
						public void accept(Signal<T> signal) {
							try {
								// Once a context has been found, later signals skip the lookup.
								if(resultState.ctx!=null) return;
								// The "WTP-TXID" entry may hold either a TraceContext or a Long id
								// that is resolved through TraceContextManager; any other type
								// leaves rctx null.
								Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
								
								TraceContext rctx = null;
								if(val instanceof TraceContext) {
									rctx = (TraceContext)val;
								}else if(val instanceof Long) {
									rctx = TraceContextManager.getContext((long)val);
								}
								
								if (rctx != null) {
									resultState.ctx = rctx;
									resultState.sqlStepX = rctx.rs_async_sql;
									rctx.rs_async_sql = null;
								}
							} catch (Throwable t) {}
						}
					})
					.doOnNext(item -> resultState.count++)
					.doOnError(thr -> resultState.error = thr)
					.doFinally(signal -> {
						try {
							// With no context or no pending step, nothing is reported and the
							// result passes through untouched.
							if(resultState.ctx!=null && resultState.sqlStepX!=null) {
								WeavedSqlTraceState.updateThread(resultState.ctx);
								if (resultState.error != null) {
									ErrorArg arg = new ErrorArg();
									arg.exception = resultState.error;
									arg.message = resultState.error.getMessage();
									arg.setTraceCtx(resultState.ctx);
									arg.appendSql(resultState.sqlStepX.hash);
									resultState.sqlStepX.error = StatError.getInstance().addError(arg);
								}
								if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
									int ftime = (int)((System.nanoTime() - resultState.stime)/1000000);
									TxSql.fetch(resultState.ctx, resultState.sqlStepX.dbc, resultState.sqlStepX.hash, resultState.count, ftime);
								}
							}
						} catch (Throwable t) {}
					});
		} catch (Throwable t) {
			// Post-decrement limits logging: with errorCount at 2, failures log while the old
			// value is 2, 1 and 0, so three times, then stop.
			if (WeaveConf.errorCount-- >= 0) {
				Logger.println("r2dbc-pg", t);
			}
			return out;
		}
	}
	
	/**
	 * Follows the same two paths as map but neither counts rows nor reports fetch time; only an
	 * error is attached to the step.
	 */
	public Mono<Integer> getRowsUpdated() {
		final Mono<Integer> out = (Mono<Integer>) OriginMethod.call();
		try {

			final TraceContext ctx = TraceContextManager.getLocalContext();
			
			SqlStepX sqlStepX = null;

			if (ctx!=null) {
				sqlStepX = ctx.rs_async_sql;
				ctx.rs_async_sql = null;
			}
			
			//MultiThread
			if (sqlStepX!=null) {

				// No start time is recorded because this method reports no elapsed time.
				final WeavedResultTraceState resultState = new WeavedResultTraceState();
				resultState.ctx = ctx;
				resultState.sqlStepX = sqlStepX;

				return out
						.doOnError(thr -> resultState.error = thr)
						.doFinally(signal -> {
							try {
								WeavedSqlTraceState.updateThread(resultState.ctx);
								if (resultState.error != null) {
									ErrorArg arg = new ErrorArg();
									arg.exception = resultState.error;
									arg.message = resultState.error.getMessage();
									arg.setTraceCtx(resultState.ctx);
									arg.appendSql(resultState.sqlStepX.hash);
									resultState.sqlStepX.error = StatError.getInstance().addError(arg);
								}
							} catch (Throwable t) {}
						});
			}
			
			//SingleThread
			final WeavedResultTraceState resultState = new WeavedResultTraceState();
			return out
					.doOnEach(new Consumer<Signal<Integer>>() {
						@Override
						public void accept(Signal<Integer> signal) {
							try {
								if(resultState.ctx!=null) return;
								Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
								
								TraceContext rctx = null;
								if(val instanceof TraceContext) {
									rctx = (TraceContext)val;
								}else if(val instanceof Long) {
									rctx = TraceContextManager.getContext((long)val);
								}
								
								if (rctx != null) {
									resultState.ctx = rctx;
									resultState.sqlStepX = rctx.rs_async_sql;
									rctx.rs_async_sql = null;
								}
							} catch (Throwable t) {}
						}
					})
					.doOnError(thr -> resultState.error = thr)
					.doFinally(signal -> {
						try {
							// The step is only touched on error; a successful update count leaves
							// it as recorded by the statement.
							if(resultState.ctx!=null && resultState.sqlStepX!=null && resultState.error != null) {
								ErrorArg arg = new ErrorArg();
								arg.exception = resultState.error;
								arg.message = resultState.error.getMessage();
								arg.setTraceCtx(resultState.ctx);
								arg.appendSql(resultState.sqlStepX.hash);
								resultState.sqlStepX.error = StatError.getInstance().addError(arg);
							}
						} catch (Throwable t) {}
					});
		} catch (Throwable t) {
			if (WeaveConf.errorCount-- >= 0) {
				Logger.println("r2dbc-pg", t);
			}
			return out;
		}
	}
	
}
