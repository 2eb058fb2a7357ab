package de.pelnovik.runway.client.remoting;

/**
 * This allows for reporting the stack trace of the caller, not the executing thread
 */
public class StacktraceGivenRuntimeException extends RuntimeException {
	/**
	 * The caller's stack replaces the executing thread's stack, while the cause stays attached.
	 */
	public StacktraceGivenRuntimeException(String message, StackTraceElement[] stackTrace, Exception cause) {
		super(message, cause);
		this.setStackTrace(stackTrace);
	}
}
