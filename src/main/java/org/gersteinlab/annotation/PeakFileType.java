package org.gersteinlab.annotation;

/**
 * The formats of a ChIP-Seq peak file.
 */
public enum PeakFileType {
	BED, NARROWPEAK
}
