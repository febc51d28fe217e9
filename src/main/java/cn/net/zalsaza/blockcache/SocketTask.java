/*
 * Pool task for one accepted socket: run records its start time, then delegates to
 * YdbWorkerServer.handleSocket and logs any Throwable.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.NamedThreadPool.RunWithName;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

 class SocketTask extends RunWithName {
final	Socket s;
final YdbWorkerServer server;
SocketTask(YdbWorkerServer server,Socket s) {
	this.server=server;
	this.s=s;
}	
  AtomicLong startTimeMillis=new AtomicLong(-1);
@Override
public long getStartTs() {
	// Until run starts, startTimeMillis is -1, so the current time is reported instead.
	if(startTimeMillis.get()>0) return startTimeMillis.get();
	else return  System.currentTimeMillis();
}
@Override
public void run()  {

	startTimeMillis.set(System.currentTimeMillis());
	try {
		server.handleSocket(s);
	}catch(Throwable t) {

		YdbWorkerServer.logger.error(
			"accept err ", t);

	}

}



@Override
public int timetout() {
	return 3*60*60;
}



@Override
public String debugmsg() {
	return "process_socket";
}


}
