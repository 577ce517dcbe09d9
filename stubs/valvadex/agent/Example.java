// Stand-in for the traced application: runs one statement through the woven driver in a transaction,
// then prints the SQL steps the plug-in recorded.
// Usage: Example <r2dbc-url> <sql> [value ...] (the word null binds a null)
package valvadex.agent;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.Statement;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

public class Example {
    public static void main(String[] args) {
        TraceContext ctx = TraceContextManager.start();
        Connection conn = Mono.from(ConnectionFactories.get(args[0]).create()).block();
        try {
            Statement st = conn.createStatement(args[1]);
            for (int i = 2; i < args.length; i++) {
                if ("null".equals(args[i]))
                    st.bindNull(i - 2, String.class);
                else
                    st.bind(i - 2, args[i]);
            }
            boolean select = args[1].trim().toUpperCase().startsWith("SELECT");
            Flux.from(st.execute())
                .concatMap(r -> select ? r.map((row, md) -> {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < md.getColumnMetadatas().size(); i++)
                        sb.append(i > 0 ? ", " : "").append(row.get(i));
                    return sb.toString();
                }) : Flux.from(r.getRowsUpdated()).map(n -> "rows updated: " + n))
                .doOnNext(System.out::println)
                .contextWrite(Context.of("WTP-TXID", ctx.txid))
                .blockLast();
        } catch (RuntimeException e) {
            System.out.println("failed");
        } finally {
            Mono.from(conn.close()).block();
        }
        for (SqlStepX step : ctx.steps) {
            ErrorArg err = StatError.getInstance().errors.get(step.error);
            System.out.println("step: db=" + step.dbc + " sql=" + step.sql + " values=" + step.param + " elapsed=" + step.elapsed
                    + "ms fetched=" + step.fetchCount + " error=" + step.error + (err == null ? "" : " " + err.message));
        }
    }
}
