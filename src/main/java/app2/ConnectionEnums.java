/*
 * Defines fixed sets of constants as classes with private constructors, so each set holds only the
 * instances declared here and they can be compared by identity. Command codes, states, priorities
 * and status codes each wrap one value that toString returns; connection errors also carry a
 * numeric code, a timeout value and a message.
 */
package app2;

public class ConnectionEnums {

	/**
	 * Two-character command codes; toString gives the digits, e.g. "01" for CODE_01.
	 */
	public static class CommandCode {
		public static final CommandCode CODE_00 = new CommandCode("00");
		public static final CommandCode CODE_01 = new CommandCode("01");
		public static final CommandCode CODE_02 = new CommandCode("02");
		private final String code;

		private CommandCode(String c) {
			code = c;
		}

		public String toString() {
			return code;
		}
	}

	/**
	 * Each error holds a code, which toString returns, a value returned by getTimeout, and a
	 * display message.
	 */
	public static class ConnectionError {
		public static final ConnectionError NONE = new ConnectionError(0, 10000, "NONE");
		public static final ConnectionError UNKNOWN_HOST = new ConnectionError(10, 10000, "Unknown Host");
		public static final ConnectionError IO_EXCEPTION = new ConnectionError(11, 30000, "IO-Exception");
		public static final ConnectionError CONNECTION_CLOSED = new ConnectionError(12, 30000, "Connection closed");
		public static final ConnectionError CONNECTION_LOST = new ConnectionError(13, 30000, "Connection closed");
		public static final ConnectionError CANNOT_SEND = new ConnectionError(20, 10000, "Can't send data");
		public static final ConnectionError LOGIN_TIMEOUT = new ConnectionError(30, 30000, "Login timeout");
		/**
		 * 1000 * 60 * 3 = 180000, the largest timeout value in this set; UNKNOWN_EXCEPTION and
		 * NO_CONNECTION use 1000 * 60 = 60000.
		 */
		public static final ConnectionError INVALID_CREDENTIALS = new ConnectionError(31, 1000 * 60 * 3, "Zugangsdaten falsch");
		public static final ConnectionError LOGGED_IO_EXCEPTION = new ConnectionError(40, 30000, "Logged IO-Exception");
		public static final ConnectionError NO_ALIVE = new ConnectionError(50, 10000, "No Alive");
		public static final ConnectionError UNKNOWN_EXCEPTION = new ConnectionError(60, 1000 * 60, "Unknwon Exception");
		public static final ConnectionError NO_CONNECTION = new ConnectionError(60, 1000 * 60, "No Connection");

		private final int code;
		private final int timeoutMillis;
		/**
		 * Not final, unlike code and timeout, though no method here changes it.
		 */
		private String message;

		private ConnectionError(int c, int t, String m) {
			code = c;
			timeoutMillis = t;
			message = m;
		}

		public int getTimeout() {
			return this.timeoutMillis;
		}

		public String getMessage() {
			return this.message;
		}

		public int getCode() {
			return this.code;
		}

		public String toString() {
			return Integer.toString(code);
		}
	}

	/**
	 * Zustände des AMS- Clients
	 * 
	 * 
	 */
	public static class ConnectionState {
		public static final ConnectionState NONE = new ConnectionState("NONE");
		public static final ConnectionState CLOSED = new ConnectionState("CLOSED");
		public static final ConnectionState FAIL = new ConnectionState("FAIL");
		/**
		 * The string form can differ from the field name: LOGGED_IN prints as "LOGGEDIN" and
		 * NO_ALIVE_STATE as "NOALIVE".
		 */
		public static final ConnectionState LOGGED_IN = new ConnectionState("LOGGEDIN");
		public static final ConnectionState LOGIN = new ConnectionState("LOGIN");
		public static final ConnectionState OPEN = new ConnectionState("OPEN");
		public static final ConnectionState NO_ALIVE_STATE = new ConnectionState("NOALIVE");
		private final String value;

		private ConnectionState(String state) {
			value = state;
		}

		public String toString() {
			return value;
		}
	}

	/**
	 * The numeric level has no getter; toString is its only outlet, giving "0", "10" or "20".
	 */
	public static class PriorityLevel {
		public static final PriorityLevel LOW = new PriorityLevel(0);
		public static final PriorityLevel MEDIUM = new PriorityLevel(10);
		public static final PriorityLevel HIGH = new PriorityLevel(20);
		private final int level;

		private PriorityLevel(int l) {
			level = l;
		}

		public String toString() {
			return Integer.toString(level);
		}
	}

	/**
	 * Status codes exposed as strings; CODE_01_STATUS prints "01", the same text as
	 * CommandCode.CODE_01, though the two types differ.
	 */
	public static class StatusCode {
		public static final StatusCode CODE_60 = new StatusCode("60");
		public static final StatusCode CODE_51 = new StatusCode("51");
		public static final StatusCode CODE_01_STATUS = new StatusCode("01");
		public static final StatusCode CODE_99 = new StatusCode("99");
		public static final StatusCode CODE_41 = new StatusCode("41");

		private final String code;

		private StatusCode(String c) {
			code = c;
		}

		public String toString() {
			return code;
		}

	}

}
