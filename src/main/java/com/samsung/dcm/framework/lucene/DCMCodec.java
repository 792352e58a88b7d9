/*
 * Codec named "DCMCodec" that delegates every format unchanged to a Lucene42Codec; segments record
 * that name.
 */
package com.samsung.dcm.framework.lucene;

import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.lucene42.Lucene42Codec;

/**
 * The index codec, registered under the name "DCMCodec"; it writes through Lucene 4.3's default codec.
 */
public final class DCMCodec extends FilterCodec {
	public DCMCodec() {
		super("DCMCodec", new Lucene42Codec());
	}
}
