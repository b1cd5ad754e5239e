package org.gersteinlab.annotation;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.jetbrains.bio.big.BedEntry;
import org.jetbrains.bio.big.BigBedFile;
import org.jetbrains.bio.big.BigFile;
import org.jetbrains.bio.big.BigSummary;
import org.jetbrains.bio.big.BigWigFile;

/**
 * Reads signal from bigWig and bigBed files. Signal file coordinates are 0-based, end excluded.
 */
public class RegionStatistics {
	
	/**
	 * Averages the signal around every TSS: the window from pad bp upstream to pad bp downstream
	 * is cut into 2 * binsPerSide equal bins, ordered upstream to downstream in each transcript's
	 * own direction. Transcripts whose window would begin below 0 are left out.
	 */
	public static ArrayList<Double> aggregateOverRegion(TranscriptList tl, int pad, int binsPerSide, String file, SignalFileType type) {
		ArrayList<Double> scores = new ArrayList<Double>();
		
		if(binsPerSide == 0) {
			return scores;
		}
		
		BigFile<?> signal = openSignalFile(file, type);
		double[] sums = new double[2 * binsPerSide];
		int count = 0;
		
		for(String chr : tl.getChromosomeList()) {
			for(Transcript t : tl.getTranscriptListByChr(chr)) {
				int[] window = t.window(t.getTSS(), pad, pad);
				
				if(window[0] < 0) {
					continue;
				}
				
				double[] bins = getSignal(signal, chr, window[0], window[1], sums.length);
				
				for(int i=0; i<sums.length; i++) {
					// on the minus strand, upstream is the right end of the window
					sums[i] += t.isMinusStrand() ? bins[sums.length - 1 - i] : bins[i];
				}
				count++;
			}
		}
		
		for(int i=0; i<sums.length; i++) {
			scores.add(sums[i] / count);
		}
		
		return scores;
	}
	
	/**
	 * Opens a bigWig or bigBed file, or exits when it cannot be read.
	 */
	static BigFile<?> openSignalFile(String file, SignalFileType type) {
		try {
			if(type == SignalFileType.BIGBED) {
				return BigBedFile.read(Paths.get(file), () -> Unit.INSTANCE);
			}
			return BigWigFile.read(Paths.get(file), () -> Unit.INSTANCE);
		}
		catch(Exception e) {
			GenomicFileReader.exitCannotRead(file);
			return null;
		}
	}
	
	/**
	 * The signal of each of numBins equal bins of the region from start to end: the summed signal
	 * of a bin divided by its length in bp. A bigBed feature counts 1 for each base it covers.
	 * Bases without data count as 0; a chromosome that the file lacks, or an empty region, gives 0.
	 */
	static double[] getSignal(BigFile<?> signal, String chr, int start, int end, int numBins) {
		double[] bins = new double[numBins];
		
		if(start >= end || !signal.getChromosomes().containsValue(chr)) {
			return bins;
		}
		
		double width = (double) (end - start) / numBins;
		
		try {
			if(signal instanceof BigWigFile) {
				List<BigSummary> summaries = signal.summarize(chr, start, end, numBins, false, () -> Unit.INSTANCE);
				
				for(int i=0; i<summaries.size(); i++) {
					bins[i] = summaries.get(i).getSum();
				}
			}
			else {
				// the library's own bigBed summary miscounts overlapping features, so overlaps are added here
				for(Object o : signal.query(chr, start, end, true)) {
					BedEntry feature = (BedEntry) o;
					
					for(int i=0; i<numBins; i++) {
						double overlap = Math.min(feature.getEnd(), start + (i + 1) * width) - Math.max(feature.getStart(), start + i * width);
						
						if(overlap > 0) {
							bins[i] += overlap;
						}
					}
				}
			}
		}
		catch(IOException e) {
			GenomicFileReader.exitCannotRead(signal.getSource());
		}
		
		for(int i=0; i<numBins; i++) {
			bins[i] /= width;
		}
		
		return bins;
	}
}
