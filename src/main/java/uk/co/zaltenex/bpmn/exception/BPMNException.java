/*
 * Three constructors pass a message, a cause or both to RuntimeException, so callers never have to
 * declare it.
 */
package uk.co.zaltenex.bpmn.exception;

/**
 * Unchecked failure of the BPMN framework.
 */
public class BPMNException extends RuntimeException {
	public BPMNException(String aMessage) {
		super(aMessage);
	}

	public BPMNException(Throwable aCause) {
		super(aCause);
	}

	public BPMNException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
