package org.gersteinlab.annotation;

/**
 * One transcript (or other feature) read from a GTF or GFF line. Start and end are kept as in the
 * file: 1-based, end included.
 */
public class Transcript {
	String id;
	String chr;
	int start;
	int end;
	String strand;
	double rpkm = -1.0;
	double promoterSignal = -1.0;
	double bodySignal = -1.0;
	boolean highExpression = false;
	boolean lowExpression = false;
	boolean highPromoterSignal = false;
	boolean lowPromoterSignal = false;
	
	public String getID() {
		return id;
	}
	
	public String getChr() {
		return chr;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}
	
	public String getStrand() {
		return strand;
	}
	
	public double getRPKM() {
		return rpkm;
	}
	
	public double getPromoterSignal() {
		return promoterSignal;
	}
	
	public double getBodySignal() {
		return bodySignal;
	}
	
	public boolean isHighExpression() {
		return highExpression;
	}
	
	public boolean isLowExpression() {
		return lowExpression;
	}
	
	public boolean isHighPromoterSignal() {
		return highPromoterSignal;
	}
	
	public boolean isLowPromoterSignal() {
		return lowPromoterSignal;
	}
	
	boolean isMinusStrand() {
		return strand.equals("-");
	}
	
	/**
	 * The 0-based edge at the transcript's 5' end: the TSS base lies just downstream of it.
	 */
	int getTSS() {
		return isMinusStrand() ? end : start - 1;
	}
	
	/**
	 * The 0-based edge at the transcript's 3' end: the TTS base lies just upstream of it.
	 */
	int getTTS() {
		return isMinusStrand() ? start - 1 : end;
	}
	
	/**
	 * Signed distance from an edge to a 0-based position, in the transcript's own direction:
	 * negative upstream. The base just downstream of the edge is at distance 0.
	 */
	int distanceFrom(int edge, int position) {
		return isMinusStrand() ? edge - 1 - position : position - edge;
	}
	
	/**
	 * Start (index 0) and end (index 1) of the window from upstreamPad bp upstream to
	 * downstreamPad bp downstream of an edge, in 0-based coordinates, end excluded.
	 */
	int[] window(int edge, int upstreamPad, int downstreamPad) {
		if(isMinusStrand()) {
			return new int[] {edge - downstreamPad, edge + upstreamPad};
		}
		return new int[] {edge - upstreamPad, edge + downstreamPad};
	}
}
