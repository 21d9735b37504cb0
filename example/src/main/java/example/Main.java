/*
 * Starts an embedded Jetty server bound to the loopback address, on the port given as the first
 * argument or on 8080. ExampleServer handles every path, and main blocks until the server stops.
 */
package example;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Runs the example in embedded Jetty on 127.0.0.1: java example.Main [port] */
public class Main {
	public static void main(String[] args) throws Exception {
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setInitParameter("appName", "example");
		ctx.setInitParameter("comName", "example-company");
		ctx.setInitParameter("authorName", "example-author");
		ServletHolder holder = ctx.addServlet(ExampleServer.class, "/*");
		// Init order 0 makes Jetty create the servlet at startup, so its init registers the
		// services before the first request arrives.
		holder.setInitOrder(0);
		holder.setAsyncSupported(true);
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
		server.setHandler(ctx);
		server.start();
		server.join();
	}
}
