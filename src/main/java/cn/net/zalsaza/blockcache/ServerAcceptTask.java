/*
 * Accept loop for a YdbWorkerServer. It binds the server's ServerSocket, makes sure the shared
 * static task pool exists, then hands each accepted socket to that pool as a SocketTask. Binding
 * and pool creation each retry once per second, up to 600 attempts (about ten minutes). The loop
 * ends as soon as the server's socket is null.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.net.ServerSocket;
import java.net.Socket;

 class ServerAcceptTask implements Runnable {
 final YdbWorkerServer server;
 ServerAcceptTask(YdbWorkerServer server){
	 this.server=server;
 }
@Override
public void run() {
	//创建一个ServerSocket，等待客户端的连接
	Socket socket;
	YdbWorkerServer.logger.info("######run YdbTaskServer start######");
	int count=0;
	//重试
	while(true){
		// If all 600 bind attempts fail, serverSocket stays null and the accept loop below returns
		// on its first pass.
		if(count>=600) {
			break;
		}				
		try
		{
			synchronized (server.socketLock) {
				if(server.serverSocket == null) {
					
					// bindTaskPort also stores the chosen port in server.taskPort, which is the
					// value getTaskPort reports in these log lines.
					server.serverSocket = new ServerSocket(server.bindTaskPort());
					YdbWorkerServer.logger.info("######rgetBindPort######"+server.getTaskPort());
				}
			}
		} catch (Throwable t) {
			server.serverSocket = null;
			YdbWorkerServer.logger.error("bind err "+server.getTaskPort(), t);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			count++;
			continue;
		}
		break;
	}		
	count=0;
	while(true){
		if(count>=600) {
			break;
		}		
		try
		{
			synchronized (YdbWorkerServer.classLock) {
				if(YdbWorkerServer.taskPool==null) {
					YdbWorkerServer.taskPool=  NamedThreadPool.createWithNameHighPoolCache(UniqConfig.INSTANCE().YdbTaskServerPral(), "ydb_taskserver_high");
				}
			}
		} catch (Throwable t) {
			YdbWorkerServer.logger.error("NamedThreadPool err "+server.getTaskPort(), t);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			count++;
			continue;
		}
		break;
	}					
	YdbWorkerServer.logger.info("#####run YdbTaskServer bind finish"+server.getTaskPort());
	
	while (true) {
		ServerSocket listener;
		// Reading the socket under socketLock lets stopServer end this loop. Closing the socket
		// makes accept throw, which is logged with a 100 ms pause. After stopServer nulls the
		// field, the next pass returns.
		synchronized (server.socketLock) {
			listener = server.serverSocket;
		}
		if(listener==null) return;
		try
		{			
			socket = listener.accept();
			synchronized (YdbWorkerServer.classLock) {
				YdbWorkerServer.taskPool.execute(server.newSocketTask(socket));
			}
			
		} catch (Throwable t) {

			YdbWorkerServer.logger.error("execute err ", t);
			try {
				Thread.sleep(10 * 10);
			} catch (InterruptedException e) {

			}
		}
	}

}

}
