/*
 * Starts an embedded Jetty server that serves static pages and routes HTTP requests to a fixed set
 * of servlets. StartByYa100 builds the server with a large thread pool, optionally mounts two
 * static directories, registers each servlet class once for every URL pattern in its static
 * arrays, adds a catch-all servlet last, and starts the server. Both entry points load the YAML
 * configuration through UniqConfig before starting the server, then block on join until it stops.
 */
package cn.net.zalsaza.ydb.server;

import cn.net.zalsaza.ydb.handle.more.MoreSqlServlet;
import cn.net.zalsaza.ydb.handle.more.PageSqlServlet;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.blockcache.HomeServlet;
import cn.net.zalsaza.blockcache.AuthCodeServlet;
import cn.net.zalsaza.blockcache.CreateTableServlet;
import cn.net.zalsaza.blockcache.DeleteTableServlet;
import cn.net.zalsaza.blockcache.DownloadHdfsServlet;
import cn.net.zalsaza.blockcache.EtlServlet;
import cn.net.zalsaza.blockcache.ExecIdIndexServlet;
import cn.net.zalsaza.blockcache.InsertDirServlet;
import cn.net.zalsaza.blockcache.InsertFileServlet;
import cn.net.zalsaza.blockcache.SparkSqlServlet;
import cn.net.zalsaza.blockcache.SparkViewServlet;
import cn.net.zalsaza.blockcache.SqlServlet;
import cn.net.zalsaza.blockcache.SqlViewServlet;
import cn.net.zalsaza.blockcache.SupervisorListServlet;
import cn.net.zalsaza.blockcache.TableHeartbeatServlet;
import cn.net.zalsaza.blockcache.ClusterHttpClient;
import cn.net.zalsaza.blockcache.WorkerListServlet;
import cn.net.zalsaza.blockcache.YdbCommitServlet;

import org.apache.log4j.Logger;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandler;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.QueuedThreadPool;

public class YdbHttpServer {
	public static final Logger logger = Logger.getLogger("YdbHttpServer");
	/**
	 * Written only by main2, from its first argument; StartByYa100 binds to its own parameter and
	 * never updates this field.
	 */
	public static volatile int port = 0;
	/**
	 * Overwritten by every StartByYa100 call; it is not volatile, unlike port.
	 */
	public 	static boolean isRunonYa100=false;
	/**
	 * Returns an already started server, so the caller only needs to join or stop it; a null
	 * stormHomeDir skips the /view mount.
	 */
	public static Server StartByYa100(int port,String stormHomeDir,boolean isRunonYa100) throws Exception {
		YdbHttpServer.isRunonYa100=isRunonYa100;
        // This is a JVM-wide system property raising Jetty's form content limit to 12000000, set
        // before any request can be handled.
        System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "12000000");

		Server server = new Server(port);
		// The pool keeps at least 2 threads and grows up to 5000 under load, so concurrent
		// requests rarely queue.
		QueuedThreadPool threadPool=new QueuedThreadPool();
		threadPool.setMaxThreads(5000);
		threadPool.setMinThreads(2);
		server.setThreadPool(threadPool);
		 
		// Files under stormHomeDir/webapp are served at /view.
		if (stormHomeDir!=null){
			logger.info("webapp"+stormHomeDir);
			ResourceHandler resourceHandler = new ResourceHandler();
			resourceHandler.setResourceBase(stormHomeDir + "/webapp");
			ContextHandler contextHandler = new ContextHandler();
			contextHandler.setContextPath("/view");
			contextHandler.setHandler(resourceHandler);
			server.addHandler(contextHandler);
		}
		
		// When the YA100_HOME environment variable is set, files under its html folder are served
		// at /html.
		String my_home = System.getenv("YA100_HOME");
		if (my_home != null) {
			logger.info("webapp"+stormHomeDir);
			ResourceHandler resourceHandler = new ResourceHandler();
			resourceHandler.setResourceBase(my_home + "/html");
			ContextHandler contextHandler = new ContextHandler();
			contextHandler.setContextPath("/html");
			contextHandler.setHandler(resourceHandler);
			server.addHandler(contextHandler);
		}

		// The root context enables sessions, and every servlet below is registered under it.
		Context root = new Context(server, "/",Context.SESSIONS);
		// paths and pathVersions are parallel arrays: the servlet for paths[i] is built with
		// pathVersions[i], so pathVersions must be at least as long as paths or this loop throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<SqlServlet.paths.length;i++) {
			root.addServlet(new ServletHolder(new SqlServlet(SqlServlet.pathVersions[i])), SqlServlet.paths[i]);
		}

		// A new servlet instance is created for each pattern, so instance fields are not shared
		// between patterns.
		for(int i=0;i<SqlViewServlet.paths.length;i++) {
			root.addServlet(new ServletHolder(new SqlViewServlet()), SqlViewServlet.paths[i]);
		}

		// Same parallel-array rule as above: urlPatterns[i] is paired with schemaTypes[i].
		for(int i=0;i<CreateTableServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new CreateTableServlet(CreateTableServlet.schemaTypes[i])), CreateTableServlet.urlPatterns[i]);
		}
		for(int i=0;i<MoreSqlServlet.PATH.length;i++) {
			root.addServlet(new ServletHolder(new MoreSqlServlet()), MoreSqlServlet.PATH[i]);
		}
		for(int i=0;i<PageSqlServlet.PATH.length;i++){
			root.addServlet(new ServletHolder(new PageSqlServlet()),PageSqlServlet.PATH[i]);
		}
		for(int i=0;i<SparkSqlServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new SparkSqlServlet()), SparkSqlServlet.urlPatterns[i]);
		}
		for(int i=0;i<SparkViewServlet.paths.length;i++) {
			root.addServlet(new ServletHolder(new SparkViewServlet()), SparkViewServlet.paths[i]);
		}
		for(int i=0;i<AuthCodeServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new AuthCodeServlet()), AuthCodeServlet.urlPatterns[i]);
		}
		for(int i=0;i<EtlServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new EtlServlet()), EtlServlet.urlPatterns[i]);
		}
		for(int i=0;i<DeleteTableServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new DeleteTableServlet()), DeleteTableServlet.urlPatterns[i]);
		}
		for(int i=0;i<SupervisorListServlet.paths.length;i++){
			root.addServlet(new ServletHolder(new SupervisorListServlet()),SupervisorListServlet.paths[i]);
		}
		for(int i=0;i<DownloadHdfsServlet.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new DownloadHdfsServlet()),DownloadHdfsServlet.urlPatterns[i]);
		}
		for(int i=0;i<ClusterHttpClient.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new ClusterHttpClient()),ClusterHttpClient.urlPatterns[i]);
		}
		for(int i=0;i<WorkerListServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new WorkerListServlet()), WorkerListServlet.urlPatterns[i]);
		}
		for(int i=0;i<ExecIdIndexServlet.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new ExecIdIndexServlet()),ExecIdIndexServlet.urlPatterns[i]);
		}
		for(int i=0;i<TableHeartbeatServlet.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new TableHeartbeatServlet()),TableHeartbeatServlet.urlPatterns[i]);
		}
		for(int i=0;i<YdbCommitServlet.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new YdbCommitServlet()),YdbCommitServlet.urlPatterns[i]);
		}
		for(int i=0;i<InsertFileServlet.urlPatterns.length;i++) {
			root.addServlet(new ServletHolder(new InsertFileServlet()), InsertFileServlet.urlPatterns[i]);
		}
		for(int i=0;i<InsertDirServlet.urlPatterns.length;i++){
			root.addServlet(new ServletHolder(new InsertDirServlet()),InsertDirServlet.urlPatterns[i]);
		}
        System.setProperty("org.mortbay.jetty.Request.maxFormContentSize", "12000000");
        // catch-all servlet for every path not matched above
        root.addServlet(new ServletHolder(new HomeServlet()), "/*");
		// Binding the port happens here; a port already in use makes start throw, and the
		// exception propagates to the caller.
		server.start();
		return server;
	}

	/**
	 * Starts on port 8080 with a fixed Windows path as the static-content home, then blocks the
	 * main thread in join.
	 */
	public static void main(String[] args) throws Exception {
			UniqConfig.initByYamlConf();
			Server server = YdbHttpServer.StartByYa100(8080,"D:\\workspace\\ydb\\target\\bin",false);
	        server.join();
	}

	/**
	 * With no arguments, prints a usage line and returns without starting anything; a non-numeric
	 * first argument makes parseInt throw NumberFormatException.
	 */
	public static void main2(String[] args) throws Exception {
		if (args.length<=0) {
			System.err.println("arguments: port");
			return;
		}
        // If the storm.home property is unset, this is null and /view is not mounted.
        String stormHomeDir = System.getProperty("storm.home");
		port = Integer.parseInt(args[0]);
		UniqConfig.initByYamlConf();
		Server server=YdbHttpServer.StartByYa100(port,stormHomeDir,false);
        server.join();
	}
}
