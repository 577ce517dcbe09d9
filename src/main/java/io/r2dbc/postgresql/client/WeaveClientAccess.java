package io.r2dbc.postgresql.client;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import reactor.netty.Connection;

public class WeaveClientAccess {
	private static Field connection;

	// ReactorNettyClient has no accessor for its remote address, so its connection is read.
	public static String getDBC(Client client, String db) {
		try {
			// The Field is looked up once and cached; concurrent first calls may each look it up.
			if (connection == null) {
				Field f = ReactorNettyClient.class.getDeclaredField("connection");
				f.setAccessible(true);
				connection = f;
			}
			InetSocketAddress addr = (InetSocketAddress) ((Connection) connection.get(client)).channel().remoteAddress();
			return "postgresql://" + addr.getHostString() + ":" + addr.getPort() + "/" + db;
		} catch (Throwable t) {
			// A client of another class or a non-socket address lands here and loses host and
			// port.
			return "postgresql:///" + db;
		}
	}
}
