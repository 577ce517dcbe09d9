package io.r2dbc.postgresql.client;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import reactor.netty.Connection;

public class WeaveClientAccess {

	// ReactorNettyClient has no accessor for its remote address, so its connection is read.
	public static String getDBC(Client client, String db) {
		try {
			Field f = ReactorNettyClient.class.getDeclaredField("connection");
			f.setAccessible(true);
			InetSocketAddress addr = (InetSocketAddress) ((Connection) f.get(client)).channel().remoteAddress();
			return "postgresql://" + addr.getHostString() + ":" + addr.getPort() + "/" + db;
		} catch (Throwable t) {
			return "postgresql:///" + db;
		}
	}
}
