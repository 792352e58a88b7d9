/*
 * Checked exception in the LuceneException family for indexing failures; each constructor only
 * passes its message and/or cause to the matching superclass constructor.
 */
package com.samsung.dcm.framework.exceptions;

public class IndexingException extends LuceneException {
	/** unique serialization id */
	private static final long serialVersionUID = 7612305073811404589L;

	public IndexingException () {
	}

	public IndexingException (String detailMessage) {
		super(detailMessage);
	}

	public IndexingException (Throwable throwable) {
		super(throwable);
	}

	public IndexingException (String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
