/*
 * Groups the interfaces connection code uses: a handler with open, send, close and status calls,
 * plus three single-method callbacks that report a tag with a count, a boolean result, or a result
 * with a message.
 */
package app2;

public interface ConnectionCallbacks {

	public interface ConnectionHandler  {
		public Object getValue(int index);
		
		public void open();

		public void send(long logId, byte[] data, int len, String device);

		public void close();

		public int getStatus();

		public void start();

		public boolean isConnected();

		public Object getData();

		public void disconnect();

		public void resetConnected();

	}
	
	public interface StringIntCallback {
		public void onEvent(String tag, int count);
	}
	
	public interface BoolCallback {
		public void onResult(boolean success);
	}
	
	public interface BoolStringCallback {
		public void onResult(boolean success, String message);
	}
}
