// Stand-in for the maker's I/O library timeout exception (com.tibco.io.TimeoutException).
package com.tibco.io;

public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String msg) {
		super(msg);
	}
}
