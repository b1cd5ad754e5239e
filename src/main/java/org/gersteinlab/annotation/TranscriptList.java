package org.gersteinlab.annotation;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jetbrains.bio.big.BigFile;

/**
 * Transcripts grouped by chromosome, chromosomes in the order first seen and transcripts in file
 * order.
 */
public class TranscriptList {
	private LinkedHashMap<String, ArrayList<Transcript>> transcripts = new LinkedHashMap<String, ArrayList<Transcript>>();
	
	void add(Transcript t) {
		transcripts.computeIfAbsent(t.chr, k -> new ArrayList<Transcript>()).add(t);
	}
	
	public ArrayList<String> getChromosomeList() {
		return new ArrayList<String>(transcripts.keySet());
	}
	
	/**
	 * An empty list for a chromosome with no transcripts.
	 */
	public ArrayList<Transcript> getTranscriptListByChr(String chr) {
		return transcripts.getOrDefault(chr, new ArrayList<Transcript>());
	}
	
	/**
	 * The promoter signal is the signal of the window of width bp on each side of the TSS; the
	 * body signal is the signal from that window's downstream edge to the TTS.
	 */
	public void getSignalForPromotersAndBodies(String file, int width, SignalFileType type) {
		BigFile<?> signal = RegionStatistics.openSignalFile(file, type);
		
		for(ArrayList<Transcript> list : transcripts.values()) {
			for(Transcript t : list) {
				int[] promoter = t.window(t.getTSS(), width, width);
				t.promoterSignal = RegionStatistics.getSignal(signal, t.chr, promoter[0], promoter[1], 1)[0];
				
				// a transcript no longer than width gives an empty body, and so 0
				if(t.isMinusStrand()) {
					t.bodySignal = RegionStatistics.getSignal(signal, t.chr, t.getTTS(), promoter[0], 1)[0];
				}
				else {
					t.bodySignal = RegionStatistics.getSignal(signal, t.chr, promoter[1], t.getTTS(), 1)[0];
				}
			}
		}
	}
	
	/**
	 * Low when RPKM <= low, high when RPKM >= high. An RPKM of -1.0 (none given) gets neither.
	 */
	public void updateExpressionStates(double low, double high) {
		for(ArrayList<Transcript> list : transcripts.values()) {
			for(Transcript t : list) {
				if(t.rpkm != -1.0) {
					t.lowExpression = t.rpkm <= low;
					t.highExpression = t.rpkm >= high;
				}
			}
		}
	}
	
	/**
	 * Low when the promoter signal is <= low, high when it is >= high. A signal of -1.0 (not
	 * measured) gets neither.
	 */
	public void updatePromoterBindingStates(double low, double high) {
		for(ArrayList<Transcript> list : transcripts.values()) {
			for(Transcript t : list) {
				if(t.promoterSignal != -1.0) {
					t.lowPromoterSignal = t.promoterSignal <= low;
					t.highPromoterSignal = t.promoterSignal >= high;
				}
			}
		}
	}
}
