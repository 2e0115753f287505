package app.ui;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.io.StreamConnection;

/**
 * Connection whose reads start on a separate thread; each send rearms an idle timer that fires
 * after timeoutMillis of no sending.
 */
public final class IdleConnection extends StreamEndpoint {
	protected StreamConnection stream;
	protected ConnectionListener2 listener;
	protected String address;
	/**
	 * Five minutes: 5*60*1000 = 300000 ms.
	 */
	public long timeoutMillis = 5*60*1000;
	private boolean closed=false;
	AppSettings prefs=AppSettings.getInstance();
	private TimerTask idleTask=null;

	public IdleConnection(String address, ConnectionListener2 listener){
		this.address=address;
		this.listener=listener;
		this.input=null;
		this.output=null;
	}
	
	public final void startReading(){
		closed=false;
		ConnectTask task=new ConnectTask(this);
		new lib.Thread(task).start();
	}
	
	/**
	 * Does nothing once closed. Any exception while closing is swallowed, so a failed input close
	 * also skips closing output and stream.
	 */
	public final void close2() {
		if (!isOpen()) {
			return;
		}
		
		closed = true;
		try {
			input.close();
			output.close();
			stream.close();
		} catch (IOException ioe) {

		} catch (Exception ex) {

		}
	}
	
	/**
	 * Connected means the input stream is set, independent of the closed flag.
	 */
	public final boolean isConnected(){
		if(input!=null) return true;
		else return false;
	}
	
	public final void send(byte[] data){
		synchronized (queue) {
			queue.addElement(data);
			queue.notify();
		}
		
		// Cancel the pending timer so only the newest send counts toward idleness.
		if (idleTask != null) {
			idleTask.cancel();
		}
		
		
		idleTask = new IdleTimerTask(this);

		// After close the task is created but never scheduled.
		if (isOpen()) {
			StanzaFactory.timer.schedule(idleTask, timeoutMillis);
		}
	}
	
	protected final boolean isOpen(){
		if(!closed){
			return true;
		} else {
			return false;
		}
		
	}
	
	public final StreamReader getReader() {
		return new StreamReader(input);
	}

}
