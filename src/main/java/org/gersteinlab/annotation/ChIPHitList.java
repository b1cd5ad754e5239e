package org.gersteinlab.annotation;

import java.io.PrintWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.bio.big.BigFile;

/**
 * ChIP-Seq peaks in file order.
 */
public class ChIPHitList {
	ArrayList<ChIPHit> hits = new ArrayList<ChIPHit>();
	
	/**
	 * Finds each peak's signal, and the transcripts on its chromosome whose TSS and TTS are
	 * nearest to its position, with distances signed in the transcript's direction.
	 */
	public void populateTSSandTTSData(String file, TranscriptList tl, SignalFileType type) {
		BigFile<?> signal = RegionStatistics.openSignalFile(file, type);
		
		for(ChIPHit hit : hits) {
			hit.signal = RegionStatistics.getSignal(signal, hit.chr, hit.start, hit.end, 1)[0];
			
			for(Transcript t : tl.getTranscriptListByChr(hit.chr)) {
				int tssDistance = t.distanceFrom(t.getTSS(), hit.position);
				int ttsDistance = t.distanceFrom(t.getTTS(), hit.position);
				
				if(hit.nearestTSS == null || Math.abs(tssDistance) < Math.abs(hit.tssDistance)) {
					hit.nearestTSS = t;
					hit.tssDistance = tssDistance;
				}
				if(hit.nearestTTS == null || Math.abs(ttsDistance) < Math.abs(hit.ttsDistance)) {
					hit.nearestTTS = t;
					hit.ttsDistance = ttsDistance;
				}
			}
		}
	}
	
	/**
	 * A peak is at a TSS when it overlaps the window from upstreamPad bp upstream to
	 * downstreamPad bp downstream of any transcript's TSS, else at a TTS when it overlaps such a
	 * window around a TTS, else Other.
	 */
	public void printChIPHitTSSReport(PrintWriter out, TranscriptList tl, int upstreamPad, int downstreamPad) {
		DecimalFormat df = new DecimalFormat("#.###");
		df.setRoundingMode(RoundingMode.HALF_UP);
		ArrayList<String> categories = new ArrayList<String>();
		
		for(ChIPHit hit : hits) {
			String category = "Other";
			
			for(Transcript t : tl.getTranscriptListByChr(hit.chr)) {
				if(hit.overlaps(t.window(t.getTSS(), upstreamPad, downstreamPad))) {
					category = "TSS";
					break;
				}
				if(hit.overlaps(t.window(t.getTTS(), upstreamPad, downstreamPad))) {
					category = "TTS";
				}
			}
			categories.add(category);
		}
		
		out.println("#Peaks at a TSS: " + Collections.frequency(categories, "TSS"));
		out.println("#Peaks at a TTS: " + Collections.frequency(categories, "TTS"));
		out.println("#Other peaks: " + Collections.frequency(categories, "Other"));
		out.println();
		out.println("#Peak\tChromosome\tStart\tEnd\tSignal\tCategory\tNearest TSS\tTSS Distance\tNearest TTS\tTTS Distance");
		
		for(int i=0; i<hits.size(); i++) {
			ChIPHit hit = hits.get(i);
			out.print(hit.name + "\t" + hit.chr + "\t" + hit.start + "\t" + hit.end + "\t" + df.format(hit.signal) + "\t" + categories.get(i));
			
			if(hit.nearestTSS == null) {
				out.println("\tN/A\tN/A\tN/A\tN/A");
			}
			else {
				out.println("\t" + hit.nearestTSS.getID() + "\t" + hit.tssDistance + "\t" + hit.nearestTTS.getID() + "\t" + hit.ttsDistance);
			}
		}
	}
}
