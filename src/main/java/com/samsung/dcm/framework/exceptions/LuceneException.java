package com.samsung.dcm.framework.exceptions;

/**
 * A Lucene exception aimed as a superclass for all other Lucene exceptions.
 *
 */
public class LuceneException extends Exception {
	/** unique serialization id */
	private static final long serialVersionUID = 6199554615984117547L;

	/**
	 * Checked, since it extends Exception, so callers must declare or catch it and every subclass
	 * here.
	 */
	public LuceneException () {
	}

	public LuceneException (String detailMessage) {
		super(detailMessage);
	}

	public LuceneException (Throwable throwable) {
		super(throwable);
	}

	public LuceneException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
