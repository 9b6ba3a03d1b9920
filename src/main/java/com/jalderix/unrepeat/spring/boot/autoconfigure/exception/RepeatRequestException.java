/*
 * Unchecked exception that RepeatedRequestAspect throws with the rejection message when a repeated
 * call has no servlet response to write to.
 */
package com.jalderix.unrepeat.spring.boot.autoconfigure.exception;

public class RepeatRequestException extends RuntimeException{

	public RepeatRequestException() {
		super();
	}

	public RepeatRequestException(String message) {
		super(message);
	}

	public RepeatRequestException(Throwable cause) {
		super(cause);
	}

	public RepeatRequestException(String message, Throwable cause) {
		super(message, cause);
	}

}
