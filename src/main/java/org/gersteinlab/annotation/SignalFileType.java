package org.gersteinlab.annotation;

/**
 * The formats of a signal track file.
 */
public enum SignalFileType {
	BIGWIG, BIGBED
}
