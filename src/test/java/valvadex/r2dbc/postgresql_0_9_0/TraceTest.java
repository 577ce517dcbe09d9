/*
 * Integration tests that run real statements against the PostgreSQL database named by the
 * r2dbc.url property and check the SqlStepX steps and StatError entries recorded for them. Each
 * test starts a TraceContext and passes it to the driver through the Reactor context key WTP-TXID,
 * as the context itself or as its txid, via run, which opens and closes one connection per call.
 * The table built once holds rows (1,a), (2,b), (3,c), and no test changes them, since the one
 * update that would fails.
 */
package valvadex.r2dbc.postgresql_0_9_0;

import static io.r2dbc.spi.ConnectionFactoryOptions.DATABASE;
import static io.r2dbc.spi.ConnectionFactoryOptions.PORT;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.reactivestreams.Publisher;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactoryOptions;
import io.r2dbc.spi.Result;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.SqlStepX;

class TraceTest {
    /**
     * Null when the property is unset, so the suite needs it set to a reachable database.
     */
    static final String URL = System.getProperty("r2dbc.url");
    static final String SELECT = "SELECT name FROM trace_t WHERE id >= $1 ORDER BY id";

    // Runs the job on a new connection in a Reactor context holding txid, and closes the connection
    // before returning, so that the plug-in's doFinally records are in.
    static <T> List<T> run(Object txid, Function<Connection, Publisher<T>> job) {
        Connection conn = Mono.from(ConnectionFactories.get(URL).create()).block();
        try {
            // contextWrite sits outermost, so execute and every mapping inside the job see the
            // txid; collectList().block() waits until all rows are read.
            return Flux.from(job.apply(conn)).contextWrite(Context.of("WTP-TXID", txid)).collectList().block();
        } finally {
            // Runs even when the job throws, which the assertThrows tests rely on.
            Mono.from(conn.close()).block();
        }
    }

    static List<String> select(Object txid, int from) {
        return run(txid, c -> Flux.from(c.createStatement(SELECT).bind(0, from).execute())
                .concatMap(r -> r.map((row, md) -> row.get(0, String.class))));
    }

    @BeforeAll
    static void table() {
        // Each statement's rows-updated count is drained through concatMap before thenMany starts
        // the next, so drop, create and insert run in that order.
        run(0L, c -> Flux.from(c.createStatement("DROP TABLE IF EXISTS trace_t").execute()).concatMap(Result::getRowsUpdated)
                .thenMany(c.createStatement("CREATE TABLE trace_t(id int PRIMARY KEY, name text)").execute())
                .concatMap(Result::getRowsUpdated)
                .thenMany(c.createStatement("INSERT INTO trace_t VALUES ($1, $2), ($3, $4), ($5, $6)")
                        .bind(0, 1).bind(1, "a").bind(2, 2).bind(3, "b").bind(4, 3).bind(5, "c").execute())
                .concatMap(Result::getRowsUpdated));
    }

    @Test
    void queryIsTraced() {
        // ctx travels in the Reactor context while caller sits on the test thread, to check that
        // tracing leaves the test thread's local context alone.
        TraceContext ctx = TraceContextManager.start(), caller = TraceContextManager.start();
        TraceContextManager.attach(caller);
        // SELECT 1 is skipped, reads the context left on the I/O thread, and moves the query onto that thread.
        Function<Connection, Flux<String>> ioContext = c -> Flux.from(c.createStatement("SELECT 1").execute())
                .concatMap(r -> r.map((row, md) -> "" + TraceContextManager.getLocalContext()));
        // The $2 bound to null makes coalesce give the literal '$0 $', unequal to b and c, so rows
        // stay [b, c]; the literal also checks that $ inside quotes is not turned into ?.
        List<String> rows = run(ctx, c -> ioContext.apply(c).thenMany(Flux.from(c.createStatement("SELECT name FROM trace_t WHERE id >= $1 AND coalesce($2, '$0 $') <> name")
                .bind(0, 2).bindNull(1, String.class).execute()).concatMap(r -> r.map((row, md) -> row.get(0, String.class)))).concatWith(ioContext.apply(c)));
        assertSame(caller, TraceContextManager.getLocalContext());
        TraceContextManager.detach();
        // thenMany drops the first SELECT 1's value, so the trailing null comes from the second
        // and means no context was left on the I/O thread after the query.
        assertEquals(Arrays.asList("b", "c", "null"), rows);
        // Both SELECT 1 runs are left out, so the traced query is the only step.
        assertEquals(1, ctx.steps.size());
        SqlStepX step = ctx.steps.get(0);
        assertEquals("SELECT name FROM trace_t WHERE id >= ? AND coalesce(?, '$0 $') <> name", step.sql);
        // Parameters are joined by commas in bind order, a null showing as null.
        assertEquals("2,null", step.param);
        ConnectionFactoryOptions o = ConnectionFactoryOptions.parse(URL);
        // The port falls back to 5432 when the URL names none; step.dbc is the failure message.
        assertTrue(step.dbc.endsWith(":" + (o.hasOption(PORT) ? o.getValue(PORT) : 5432) + "/" + o.getValue(DATABASE)), step.dbc);
        assertEquals(2, step.fetchCount);
        // An error id of 0 means the step did not fail.
        assertEquals(0, step.error);
    }

    @Test
    void updateIsTracedAndItsErrorRecorded() {
        TraceContext ctx = TraceContextManager.start();
        // Passes the bare txid; the update rewrites row 1 with the name it already has and reports
        // one row.
        assertEquals(Arrays.asList(1), run(ctx.txid, c -> Flux.from(c.createStatement("UPDATE trace_t SET name = $1 WHERE id = $2")
                .bind(0, "a").bind(1, 1).execute()).concatMap(Result::getRowsUpdated)));
        // Moving id 1 to 2 collides with row 2 on the primary key, so the statement fails and the
        // table stays unchanged.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run(ctx.txid, c -> Flux.from(
                c.createStatement("UPDATE trace_t SET id = $1 WHERE id = $2").bind(0, 2).bind(1, 1).execute()).concatMap(Result::getRowsUpdated)));
        assertEquals(2, ctx.steps.size());
        assertEquals("UPDATE trace_t SET name = ? WHERE id = ?", ctx.steps.get(0).sql);
        assertEquals("a,1", ctx.steps.get(0).param);
        assertEquals(0, ctx.steps.get(0).error);
        SqlStepX failed = ctx.steps.get(1);
        ErrorArg err = StatError.getInstance().errors.get(failed.error);
        assertTrue(err.message.contains("duplicate key"), err.message);
        assertEquals(e.getMessage(), err.message);
        // The error is tied to the failed step by its SQL hash and to the request by its context.
        assertEquals(failed.hash, err.sqlHash);
        assertSame(ctx, err.ctx);
    }

    @Test
    void failedStatementRecordsOneStepWithItsError() {
        // In 0.9.1 a syntax error arrives inside the result; a query without bindings on a closed
        // connection fails before any result.
        TraceContext ctx = TraceContextManager.start();
        // SELEC is a syntax error; the step must carry it without a second step being added.
        assertThrows(RuntimeException.class, () -> run(ctx, c -> Flux.from(c.createStatement("SELEC name FROM trace_t WHERE id = $1")
                .bind(0, 1).execute()).concatMap(r -> r.map((row, md) -> row.get(0)))));
        // The connection is closed before createStatement, so execute itself fails.
        assertThrows(RuntimeException.class, () -> run(ctx, c -> {
            Mono.from(c.close()).block();
            return c.createStatement("SELECT name FROM trace_t").execute();
        }));
        assertEquals(2, ctx.steps.size());
        assertEquals("SELEC name FROM trace_t WHERE id = ?", ctx.steps.get(0).sql);
        assertTrue(StatError.getInstance().errors.get(ctx.steps.get(0).error).message.contains("syntax"));
        assertEquals("SELECT name FROM trace_t", ctx.steps.get(1).sql);
        assertTrue(StatError.getInstance().errors.get(ctx.steps.get(1).error).message.contains("closed"));
    }

    @Test
    void settingsAreFollowedLive() {
        try {
            // The settings are set as system properties and take effect only once ConfObserver.run
            // calls the observers.
            System.setProperty("trace_r2dbc_postgresql_sql_raw_enabled", "true");
            ConfObserver.run();
            TraceContext raw = TraceContextManager.start();
            select(raw, 1);
            // Raw mode keeps $1 instead of rewriting it to ?.
            assertEquals(SELECT, raw.steps.get(0).sql);
            // With tracing off, the query still returns all three rows but adds no step.
            System.setProperty("trace_r2dbc_postgresql_enabled", "false");
            ConfObserver.run();
            TraceContext off = TraceContextManager.start();
            assertEquals(3, select(off, 1).size());
            assertTrue(off.steps.isEmpty());
        } finally {
            // Clearing both and rerunning the observers restores the defaults for later tests,
            // even when an assertion above failed.
            System.clearProperty("trace_r2dbc_postgresql_sql_raw_enabled");
            System.clearProperty("trace_r2dbc_postgresql_enabled");
            ConfObserver.run();
        }
    }

    @Test
    void internalSqlIsSkipped() {
        TraceContext ctx = TraceContextManager.start();
        // The pg_type lookup is skipped, so the only step is the SELECT bound to 3, which reads
        // the single row c.
        run(ctx, c -> Flux.from(c.createStatement("SELECT oid FROM pg_type WHERE typname = $1").bind(0, "int4").execute())
                .concatMap(r -> r.map((row, md) -> row.get(0)))
                .thenMany(c.createStatement(SELECT).bind(0, 3).execute()).concatMap(r -> r.map((row, md) -> row.get(0))));
        assertEquals(1, ctx.steps.size());
        assertEquals("3", ctx.steps.get(0).param);
        assertEquals(1, ctx.steps.get(0).fetchCount);
    }

    @Test
    void resultReadAfterExecuteFindsItsStep() {
        TraceContext ctx = TraceContextManager.start();
        List<String> rows = run(ctx, c -> {
            // The context is written here because this inner block runs outside the reach of run's
            // contextWrite.
            List<Result> results = Flux.<Result>from(c.createStatement(SELECT).bind(0, 2).execute())
                    .contextWrite(Context.of("WTP-TXID", ctx)).collectList().block();
            // execute leaves nothing attached to the test thread.
            assertNull(TraceContextManager.getLocalContext());
            // Rows are read only later, in run's flux, yet the count still lands on the step that
            // execute recorded: 2, for b and c.
            return results.get(0).map((row, md) -> row.get(0, String.class));
        });
        assertEquals(Arrays.asList("b", "c"), rows);
        assertEquals(2, ctx.steps.get(0).fetchCount);
    }
}
