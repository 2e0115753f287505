/*
 * Starts a connect task on a new thread and queues outgoing byte arrays in the inherited pending
 * vector, waking its waiter on each send. Every send replaces the idle timer task, which is
 * scheduled after timeoutMillis only while the endpoint is not marked closed. stop closes the
 * input, output and connection streams and marks the endpoint closed.
 */
package app.ui;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.StreamConnection;

public final class IdleConnection extends StreamEndpoint {
	protected StreamConnection stream;
	protected ConnectionListener2 listener;
	protected String address;
	/**
	 * Five minutes: 5 × 60 × 1000 = 300000 ms.
	 */
	public long timeoutMillis = 5*60*1000;
	private boolean closed=false;
	AppSettings prefs=AppSettings.getInstance();
	private TimerTask idleTask=null;
	ConnectionReader readerThread;

	public IdleConnection(String address, ConnectionListener2 listener){
		this.address=address;
		this.listener=listener;
		this.inputStream=null;
		this.outputStream=null;
	}
	
	public final void start(){
		closed=false;
		ConnectTask task=new ConnectTask(this);
		new lib.Thread(task).start();
	}
	
	public final void stop() {
		if (!isOpen()) {
			return;
		}
		
		closed = true;
		try {
			inputStream.close();
			outputStream.close();
			stream.close();
		} catch (IOException ioe) {

		} catch (Exception ex) {

		}
	}
	
	public final boolean isConnected(){
		// Connected means an input stream has been set; the constructor leaves it null.
		if(inputStream!=null) return true;
		else return false;
	}
	
	public final void send(byte[] data){
		synchronized (pending) {
			pending.addElement(data);
			pending.notify();
		}
		
		// Cancelling the previous task before scheduling a new one restarts the idle countdown on
		// every send.
		if (idleTask != null) {
			idleTask.cancel();
		}
		
		
		idleTask = new ChatPollTask2(this);

		if (isOpen()) {
			StanzaFactory.timer.schedule(idleTask, timeoutMillis);
		}
	}
	
	public final boolean isOpen(){
		if(!closed){
			return true;
		} else {
			return false;
		}
		
	}
	
	public final StreamReader getReader() {
		return new StreamReader(inputStream);
	}

}
