package com.tibco.ax.fw.model;

/**
 * The Class MROException.
 */
public class MROException extends MException {
	
	/**
	 * Instantiates a new mRO exception.
	 */
	public MROException() { super(); }
	
	/**
	 * Instantiates a new mRO exception.
	 *
	 * @param msg the msg
	 */
	public MROException(String msg) { super(msg); }

	/**
	 * Instantiates a new mRO exception.
	 *
	 * @param cause the cause
	 */
	public MROException(Throwable cause) { super(cause); }

	/**
	 * Instantiates a new mRO exception.
	 *
	 * @param msg the msg
	 * @param cause the cause
	 */
	public MROException(String msg, Throwable cause) { super(msg, cause); }
}
