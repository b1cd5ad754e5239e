package org.gersteinlab.annotation;

/**
 * One ChIP-Seq peak. Coordinates are 0-based, end excluded.
 */
public class ChIPHit {
	String name;
	String chr;
	int start;
	int end;
	/**
	 * The summit where the peak file gives one, else the middle of the peak.
	 */
	int position;
	double signal;
	/**
	 * Null when the peak's chromosome has no transcripts.
	 */
	Transcript nearestTSS;
	int tssDistance;
	Transcript nearestTTS;
	int ttsDistance;
	
	boolean overlaps(int[] window) {
		return start < window[1] && end > window[0];
	}
}
