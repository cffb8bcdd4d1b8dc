package com.norsator.task;

/**
 * Result of a background task: the value, or the exception that stopped it.
 */
public class AsyncResult<T> {
	private T result = null;
	private Exception exception = null;

	public T getResult() { return result; }

	public void setResult(T result) { this.result = result; }

	public Exception getException() { return exception; }

	public void setException(Exception exception) { this.exception = exception; }
}
