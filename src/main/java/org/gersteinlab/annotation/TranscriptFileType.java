package org.gersteinlab.annotation;

/**
 * The formats of a transcript annotation file.
 */
public enum TranscriptFileType {
	GENCODE, GTF
}
