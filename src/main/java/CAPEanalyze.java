/*
 * Reads command-line options into instance fields and then runs one of two analyses against a
 * bigWig or bigBed signal file and a transcript annotation. Binding mode loads ChIP-Seq peaks and
 * transcripts, has the peak list collect TSS and TTS signal, and writes its report. Transcript
 * mode picks a promoter window width from an aggregated signal profile, measures promoter and body
 * signal per transcript, sets low and high cutoffs for expression and promoter binding from
 * percentiles or user values, and sorts transcripts into six categories. parseCommandLineOptions
 * must run before either summary method, because both read the fields it fills.
 */
import com.google.common.primitives.Doubles;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.gersteinlab.annotation.ChIPHitList;
import org.gersteinlab.annotation.GenomicFileReader;
import org.gersteinlab.annotation.PeakFileType;
import org.gersteinlab.annotation.RegionStatistics;
import org.gersteinlab.annotation.SignalFileType;
import org.gersteinlab.annotation.Transcript;
import org.gersteinlab.annotation.TranscriptFileType;
import org.gersteinlab.annotation.TranscriptList;

/**
 * Command-line driver whose state lives in instance fields; main builds one instance per run.
 */
public class CAPEanalyze {
	//user parameters
	private String outputfile = "";
	/**
	 * Set only from a name ending in .bw, .bigWig, .bb or .bigBed; that ending also sets
	 * signalType.
	 */
	private String signalfile = "";
	/**
	 * Either "binding" or "transcript" after a successful parse; stays empty if parsing throws,
	 * and then main runs neither analysis.
	 */
	private String mode = "";
	private String peakfile = "";
	private String transcriptfile = "";
	/**
	 * Passed to the transcript loader as the annotation feature type; -k replaces it.
	 */
	private String keyTerm = "transcript";
	/**
	 * Stays -1 until getTranscriptSummary sets it, in bp on each side of a feature.
	 */
	private int idealPeakWidth = -1;
	/**
	 * Stays null unless -bso gives two different numbers; null means binding cutoffs are taken
	 * from percentiles.
	 */
	private Double[] bindingSignal;
	/**
	 * Stays null unless -eso gives two different numbers; null means expression cutoffs are taken
	 * from percentiles.
	 */
	private Double[] expressionSignal;
	/**
	 * Low and high percentiles in ascending order, 25 and 75 unless -po gives a valid pair.
	 */
	private Double[] percentileOverride;
	private SignalFileType signalType;
	private TranscriptFileType transcriptType;
	private PeakFileType peakType;
	/**
	 * An empty string means no RSeqTools file was given; parsing lets at most one of this and
	 * cufflinksFile be set.
	 */
	private String rSeqToolsFile = "";
	/**
	 * An empty string means no Cufflinks file was given; whether either file is set decides
	 * between GENCODE and GTF for a .gtf name.
	 */
	private String cufflinksFile = "";
	private int upstreamChIPPad = 1000;
	private int downstreamChIPPad = 1000;
	private int aggregationPad = 1000;
	/**
	 * -1 means the window width is detected from the aggregation profile; any other value is at
	 * least 50 and used directly.
	 */
	private int aggregationOverride = -1;
	
	/**
	 * Prints at most three decimals with no trailing zeros, so 1.23456 prints as 1.235 and 2.0 as
	 * 2; the constructor sets the rounding mode to half-up.
	 */
	DecimalFormat df = new DecimalFormat("#.###");
	
	/**
	 * Parses options first, because the mode check and both analyses read fields that parsing
	 * sets.
	 */
	public static void main(String[] args) {
		// parse arguments
		
		CAPEanalyze analyzer = new CAPEanalyze();	
		analyzer.parseCommandLineOptions(args);
		// The timer starts after parsing, so only the analysis and file writing are timed.
		long time = System.currentTimeMillis();		
		
		if(analyzer.mode.equals("binding")) {
			analyzer.getChIPSummary(analyzer.peakfile, analyzer.signalfile, analyzer.transcriptfile, analyzer.outputfile);
		}
		else if(analyzer.mode.equals("transcript")) {
			System.out.println("Signal File: " + analyzer.signalfile + "\nTranscript File: " + analyzer.transcriptfile + "\n");
			analyzer.getTranscriptSummary(analyzer.signalfile, analyzer.transcriptfile, analyzer.outputfile);
		}

		// The analysis has already written its file by this point; this message only reports the
		// path.
		System.out.println("Writing output to " + analyzer.outputfile + "...");		
		
		// Integer division truncates to whole seconds, so a 1999 ms run reports 1 second.
		time = (System.currentTimeMillis() - time) / 1000;
			
		System.out.println("Program completed in " + time + " seconds");
	}
	
	public CAPEanalyze() {
		df.setRoundingMode(RoundingMode.HALF_UP);
	}
	
	/**
	 * Fills the option fields and ends the process with status 0 on any invalid required input.
	 * Optional values that are out of range are reported, then ignored or replaced by defaults.
	 * Without -b the program runs in transcript mode, so -t is never needed. A ParseException is
	 * printed and swallowed, which leaves mode empty.
	 */
	public void parseCommandLineOptions(String[] args) {
		PosixParser parser = new PosixParser();
		Options options = new Options();
		options.addOption("s" , "signalfile", true, "signal file in bigWig format");
		options.addOption("o", "outputfile", true, "output file for report");
		options.addOption("t", "transcript", false, "run program in transcript mode");
		options.addOption("b", "binding", false, "run program in binding mode");
		options.addOption("tf", "transcriptfile", true, "file with transcript information (gtf/gff3/gencode)");
		options.addOption("p", "peakfile", true, "ChIP-Seq peak file for binding mode (bed/narrowPeak)");
		options.addOption("bso", "bindingoverride", true, "comma-separated values for lower and uppoer bounds (binding signal)");
		options.addOption("eso", "expressionoverride", true, "comma-separated signal values for lower and uppoer bounds (expression signal)");
		options.addOption("po", "percentileoverride", true, "comma-separated percentile values for lower and uppoer bounds (same percentiles applied to binding and expression");
		options.addOption("c", "cufflinksfile", true, "Cufflinks quantifications for transcripts");
		options.addOption("r", "rseqtoolsfile", true, "RSeqTools quantifications for transcripts");
		options.addOption("up", "upstreampad", true, "In binding mode, the upstream distance from a feature to use for overlap analysis. Default = " + upstreamChIPPad + " bp");
		options.addOption("dp", "downstreampad", true, "In binding mode, the downstream distance from a feature to use for overlap analysis. Default = " + downstreamChIPPad + " bp");
		options.addOption("ap", "aggpad", true, "In transcript mode, the pad value to use on each side of a feature for the initial aggregation. Default = " + aggregationPad + " bp");
		options.addOption("k", "GFFkey", true, "the feature type to use from the third column of a valid GFF or GTF file. Defaults to " + keyTerm + ", Change if you are analyzing genes, etc.");
		options.addOption("h", "help", false, "prints this message");
		options.addOption("ao", "aggoverride", true, "In transcript mode, the pad value to use on each side of a feature for aggregation. Value must be >= 50. Skips window size detection if set.");
		
		// Help is checked before parsing, so -h wins even when other options are present.
		if(args.length == 0 || Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "java -Xmx512M -jar CAPE-analyze.jar <argument-list>", options);
			System.exit(0);
		}
		
		try {
			CommandLine line = parser.parse(options, args);
			
			if(line.hasOption("transcript") && line.hasOption("binding")) {
				System.out.println("Only one of --binding or --transcript may be specified.  Exiting...");
				System.exit(0);
			}
			
			if(line.hasOption("GFFkey")) {
				keyTerm = line.getOptionValue("GFFkey");
			}
			
			// -b selects binding mode; every other case falls through to transcript mode.
			if(line.hasOption("binding")) {
				
				System.out.println("Running in binding mode...");
				mode = "binding";
				
				// make sure that the peak file is valid

				if(line.hasOption("peakfile")) {
					peakfile = line.getOptionValue("peakfile");
					
					// The type comes from the text after the last dot, compared without case, so
					// "peaks.sorted.BED" counts as BED.
					String[] fields = peakfile.split("\\.");
					
					if(fields.length < 2) {
						System.out.println("Missing file extension for peak file. Must be .bed or .narrowPeak. Exiting...");
						System.exit(0);
					}
					
					if(fields[fields.length -1].equalsIgnoreCase("bed")) {
						peakType = PeakFileType.BED;
					}
					else if(fields[fields.length -1].equalsIgnoreCase("narrowPeak")) {
						peakType = PeakFileType.NARROWPEAK;
					}
					else {
						System.out.println("Invalid file extension for peak file. Must be .bed or .narrowPeak. Exiting...");
						System.exit(0);
					}
				}
				else {					
					System.out.println("peakfile must be declared in binding mode. Exiting...");
					System.exit(0);
				}
				
				if(line.hasOption("upstreampad")) {
					// A negative value keeps the default, and zero is accepted.
					int pad = Integer.parseInt(line.getOptionValue("upstreampad"));
					
					if(pad < 0) {
						System.out.println("Upstream pad value must be > 0 bp. Using default value of " + upstreamChIPPad + "bp.");
					}
					else {
						upstreamChIPPad = pad;
					}
				}
				
				if(line.hasOption("downstreampad")) {
					int pad = Integer.parseInt(line.getOptionValue("downstreampad"));
					
					if(pad < 0) {
						System.out.println("Downstream pad value must be > 0 bp. Using default value of " + downstreamChIPPad + "bp.");
					}
					else {
						downstreamChIPPad = pad;
					}
				}
				
			}
			else {
				System.out.println("Running in transcript mode...");
				mode = "transcript";
				
				if(line.hasOption("aggpad")) {
					int pad = Integer.parseInt(line.getOptionValue("aggpad"));
					
					if(pad < 0) {
						System.out.println("Initial aggregation pad value must be > 0 bp. Using default value of " + aggregationPad + "bp.");
					}
					else {
						aggregationPad = pad;
					}
				}
				
				if(line.hasOption("aggoverride")) {
					// The value is in bp on each side of a feature; values under 50 are rejected,
					// which matches the 50 bp bin size used in getAggregation.
					int override = Integer.parseInt(line.getOptionValue("aggoverride"));
					
					if(override < 50) {
						System.out.println("Invalid argument for aggoverride. Value must be >= 50. Ignoring...");
					}
					else {
						aggregationOverride = override;
					}
				}
			}
			
			//make sure that the signal file is valid
			if(!line.hasOption("signalfile")) {
				System.out.println("signalfile must be specified. Exiting...");
				System.exit(0);
			}
			else {
				// The same last-dot rule as the peak file applies; for example "sig.rep1.bigwig"
				// gives BIGWIG.
				signalfile = line.getOptionValue("signalfile");
				
				String[] fields = signalfile.split("\\.");
				
				if(fields.length < 2) {
					System.out.println("Missing file extension for signal file. Must be .bw, .bigWig, .bb, or .bigBed. Exiting...");
					System.exit(0);
				}
				
				if(fields[fields.length -1].equalsIgnoreCase("bw") || fields[fields.length -1].equalsIgnoreCase("bigwig")) {
					signalType = SignalFileType.BIGWIG;
				}
				else if (fields[fields.length -1].equalsIgnoreCase("bb") || fields[fields.length -1].equalsIgnoreCase("bigbed")) {
					signalType = SignalFileType.BIGBED;
				}
				else {
					System.out.println("Could not determine signal file type from extension.  Must be .bw, .bigWig, .bb, or .bigBed. Exiting...");
					System.exit(0);
				}
			}
			
			if(!line.hasOption("outputfile")) {
				System.out.println("outputfile must be specified. Exiting...");
				System.exit(0);
			}
			else {
				outputfile = line.getOptionValue("outputfile");
			}
			
			// The two quantification files exclude each other, so only one source of expression
			// values reaches the transcript loader.
			if(line.hasOption("cufflinksfile") && line.hasOption("rseqtoolsfile")) {
				System.out.println("Only one of rseqtoolsfile and cufflinksfile can be specified. Exiting...");
				System.exit(0);
			}
				// This branch must come before the transcript file check, because the GENCODE/GTF
				// choice below tests whether either file name is set.
				if(line.hasOption("cufflinksfile")){				
					cufflinksFile = line.getOptionValue("cufflinksfile");
				}
				else if(line.hasOption("rseqtoolsfile")){
					rSeqToolsFile = line.getOptionValue("rseqtoolsfile");
				}
				
				if(!line.hasOption("transcriptfile")) {
					System.out.println("transcriptfile must be specified. Exiting...");
					System.exit(0);
				}
				else {
					transcriptfile = line.getOptionValue("transcriptfile");
					
					String[] fields = transcriptfile.split("\\.");
					
					if(fields.length < 2) {
						System.out.println("Missing file extension for transcript file. Must be .gtf, .gff, or .gff3. Exiting...");
						System.exit(0);
					}
					
					// A .gtf file with no quantification file is read as GENCODE; with one, it is
					// read as plain GTF. A .gff or .gff3 file is always read as GTF.
					if(fields[fields.length -1].equalsIgnoreCase("gtf") && rSeqToolsFile.equals("") && cufflinksFile.equals("")) {
						transcriptType = TranscriptFileType.GENCODE;
					}
					else if(fields[fields.length -1].equalsIgnoreCase("gtf")) {
						transcriptType = TranscriptFileType.GTF;
					}
					
					else if(fields[fields.length-1].equalsIgnoreCase("gff") || fields[fields.length-1].equalsIgnoreCase("gff3")) {
						transcriptType = TranscriptFileType.GTF;
					}
					
					else {
						System.out.println("Could not determine transcript file type from extension.  Must be .gtf, .gff, or gff3. Exiting...");
						System.exit(0);
					}
				}
			
			
			// The pair is stored in ascending order whatever order it is given in, so "90,10"
			// becomes 10 and 90. A wrong count or an equal pair falls back to 25 and 75.
			if(line.hasOption("percentileoverride")) {
				percentileOverride = new Double[2];
				String[] fields = line.getOptionValue("percentileoverride").split(",");
			
				if(fields.length != 2) {
					System.out.println("Invalid number of arguments to percentileoverride.  Using default values of 25 and 75...");
					percentileOverride[0] = 25.0;
					percentileOverride[1] = 75.0;
				}
				else {
					double first = Double.parseDouble(fields[0]);
					double second = Double.parseDouble(fields[1]);
					
					// An equal pair would make the low and high cutoffs the same value, so it is
					// replaced by the defaults.
					if(first == second) {
						System.out.println("Cannot have equal percentile cutoffs. Using default values of 25 and 75...");
						percentileOverride[0] = 25.0;
						percentileOverride[1] = 75.0;
					}
					else if(first < second) {
						percentileOverride[0] = first;
						percentileOverride[1] = second;
					}
					else {
						percentileOverride[1] = first;
						percentileOverride[0] = second;
					}
				}	
			}
			else {
				percentileOverride = new Double[2];
				
				percentileOverride[0] = 25.0;
				percentileOverride[1] = 75.0;
			}
			
			
			// An invalid binding pair leaves bindingSignal null, so the percentile cutoffs apply
			// instead, and the pair is stored ascending like the percentiles.
			if(line.hasOption("bindingoverride")) {
				String[] fields = line.getOptionValue("bindingoverride").split(",");
			
				if(fields.length != 2) {
					System.out.println("Invalid number of arguments to bindingoverride.  Ignoring argument...");
				}
				else {
					double first = Double.parseDouble(fields[0]);
					double second = Double.parseDouble(fields[1]);
					
					if(first == second) {
						System.out.println("Cannot have equal binding cutoffs. Ignoring argument...");
					}
					else if(first < second) {
						bindingSignal = new Double[2];
						bindingSignal[0] = first;
						bindingSignal[1] = second;
						
						System.out.println("Using binding signal thresholds of " + bindingSignal[0] + " and " + bindingSignal[1] + "...");
					}
					else {
						bindingSignal = new Double[2];
						bindingSignal[1] = first;
						bindingSignal[0] = second;
						
						System.out.println("Using binding signal thresholds of " + bindingSignal[0] + " and " + bindingSignal[1] + "...");
					}
				}
			}
			
			// Expression overrides follow the same rules as binding overrides and are given in
			// expression units, not percentiles.
			if(line.hasOption("expressionoverride")) {
				String[] fields = line.getOptionValue("expressionoverride").split(",");
			
				if(fields.length != 2) {
					System.out.println("Invalid number of arguments to expressionoverride.  Ignoring argument...");
				}
				else {
					double first = Double.parseDouble(fields[0]);
					double second = Double.parseDouble(fields[1]);
					
					if(first == second) {
						System.out.println("Cannot have equal expression cutoffs. Ignoring argument...");
					}
					else if(first < second) {
						expressionSignal = new Double[2];
						expressionSignal[0] = first;
						expressionSignal[1] = second;
						
						System.out.println("Using expression signal thresholds of " + expressionSignal[0] + " and " + expressionSignal[1] + "...");
					}
					else {
						expressionSignal = new Double[2];
						expressionSignal[1] = first;
						expressionSignal[0] = second;
						
						System.out.println("Using expression signal thresholds of " + expressionSignal[0] + " and " + expressionSignal[1] + "...");
					}
				}
			}
		}
		
		catch(ParseException pe) {
			System.out.println("Unexpected exception: " + pe.getMessage());
		}
	}
	
	/**
	 * Passes the pad and pad/50 to the region aggregation; integer division makes a pad of 1000
	 * give 20 and a pad of 120 give 2. The 50 here matches the bin size getTranscriptSummary
	 * passes to getIdealPeakWidthFromAggregation.
	 */
	public ArrayList<Double> getAggregation(String bwFile, TranscriptList transcripts) {
		return RegionStatistics.aggregateOverRegion(transcripts, aggregationPad, (aggregationPad / 50), bwFile, signalType);
	}
	
	
	/**
	 * The order of steps matters. Promoter and body signal must be measured before the binding
	 * cutoffs are taken from the promoter values. Both update calls must run before printing,
	 * because categories A and B depend on the high and low flags they set.
	 */
	public void getTranscriptSummary(String bwFile, String transcriptfile, String outputfile) {
		
		System.out.println("Loading transcript file...");
		TranscriptList tl = GenomicFileReader.loadTranscriptList(transcriptfile, transcriptType, rSeqToolsFile, cufflinksFile, keyTerm);
		
		
		// Without -ao the profile decides the width; for example, a peak 2 bins from the nearest
		// low bin gives 2 * 50 = 100 bp.
		if(aggregationOverride == -1) {
			System.out.println("Determining ideal window size with starting value +/- " + aggregationPad + " bp...");
			ArrayList<Double> scores = getAggregation(bwFile, tl);
			idealPeakWidth = getIdealPeakWidthFromAggregation(scores, 50);
			if(idealPeakWidth == -1) {
				// With no usable low bin the full aggregation pad is used as the width.
				System.out.println("Could not determine ideal peak size. Running with full window size. Re-run with the -ao (--aggoverride) option specified to override.");
				idealPeakWidth = aggregationPad;
			}
			System.out.println("Performing aggregation with ideal peak window size +/- " + idealPeakWidth + " bp...");
		}
		else {
			idealPeakWidth = aggregationOverride;
			
			System.out.println("Performing aggregation with user-defined window size +/- " + idealPeakWidth + " bp...");
		}
		
		
		// The chosen width is in bp on each side of the promoter and is handed to the transcript
		// list for its signal step.
		tl.getSignalForPromotersAndBodies(bwFile, idealPeakWidth, signalType);
		
		System.out.println("Determining binding and expression cutoffs...");
		
		double[] RPKMResults = new double[2];
		
		// Expression cutoffs come from percentiles of the nonzero expression values unless the
		// user gave explicit thresholds.
		if(expressionSignal == null) {
			RPKMResults= getRPKMCutoffs(tl, percentileOverride[0], percentileOverride[1]);
		}
		else {
			RPKMResults[0] = expressionSignal[0];
			RPKMResults[1] = expressionSignal[1];
		}
			
		System.out.println("Updating expression states for all transcripts...");
		tl.updateExpressionStates(RPKMResults[0], RPKMResults[1]);
		
		System.out.println("Determining binding and expression cutoffs...");
		double[] bindingResults = new double[2];
		
		// Binding cutoffs use the same percentile pair as expression, applied to the promoter
		// signals measured above.
		if(bindingSignal == null) {
			bindingResults = getPromoterCutoffs(tl, percentileOverride[0], percentileOverride[1]);
		}
		else {
			bindingResults[0] = bindingSignal[0];
			bindingResults[1] = bindingSignal[1];
		}
		
		System.out.println("Updating RNAPII promoter binding states for all transcripts...");
		tl.updatePromoterBindingStates(bindingResults[0], bindingResults[1]);
		
		
		printTranscriptSummary(tl, RPKMResults, bindingResults, outputfile);
	}
	
	/**
	 * Writes a header, the count per category and then one row per transcript, in category order A
	 * to F. The checks on zero values run first, so a transcript with zero expression or zero
	 * promoter signal falls into C, D or E even when a high or low flag is set. Only the remaining
	 * transcripts are tested for A and B, and F takes all others.
	 */
	public void printTranscriptSummary(TranscriptList tl, double[] expCutoff, double[] bindingCutoff, String outputfile) {
		
		try {
			PrintWriter out =  new PrintWriter(new FileWriter(outputfile));
			
			out.println("#Transcript File: " + transcriptfile);
			out.println("#Signal File: " + signalfile);
			out.println("#Mode: " + mode);
			
			
			ArrayList<Transcript> noExpression = new ArrayList<Transcript>(10000);
			ArrayList<Transcript> noBinding = new ArrayList<Transcript>(10000);
			ArrayList<Transcript> noBindingAndExpression = new ArrayList<Transcript>(10000);
			
			ArrayList<Transcript> lowBindingHighExpression = new ArrayList<Transcript>(10000);
			ArrayList<Transcript> highBindingLowExpression = new ArrayList<Transcript>(10000);
			ArrayList<Transcript> normal = new ArrayList<Transcript>(10000);
			
			// Always true when called from getTranscriptSummary; the threshold lines say N/A for a
			// bound that came from a user value instead of a percentile.
			if(mode.equalsIgnoreCase("transcript")) {
				if(bindingSignal == null) {
					out.println("#Promoter Binding Low Percentile Threshold: " + percentileOverride[0] + " (Binding <= " + df.format(bindingCutoff[0]));
					out.println("#Promoter Binding High Percentile Threshold: " + percentileOverride[1] + " (Binding >= " + df.format(bindingCutoff[1]));
				}
				else {
					out.println("#Promoter Binding Low Percentile Threshold: N/A  (Binding <= " + df.format(bindingCutoff[0]));
					out.println("#Promoter Binding High Percentile Threshold: N/A  (Binding >= " + df.format(bindingCutoff[1]));
				}
				
				if(expressionSignal == null) {
					out.println("#Expression Low Percentile Threshold: " + percentileOverride[0] + " (Expression <= " + df.format(expCutoff[0]));
					out.println("#Expression High Percentile Threshold: " + percentileOverride[1] + " (Expression >= " + df.format(expCutoff[1]));
				}
				else {
					out.println("#Expression Low Percentile Threshold: N/A  (Expression <= " + df.format(expCutoff[0]));
					out.println("#Expression High Percentile Threshold: N/A  (Expression >= " + df.format(expCutoff[1]));
				}
				

				out.println();
			}
			
			Iterator<String> it = tl.getChromosomeList().iterator();
			
			while(it.hasNext()) {
				String chr = it.next();
				
				ArrayList<Transcript> transcripts = tl.getTranscriptListByChr(chr);
				
				Iterator<Transcript> it2 = transcripts.iterator();
				
				while(it2.hasNext()) {
					Transcript t = it2.next();
					
					// C comes before D and E, so a transcript that has both zeros is counted once,
					// in C only.
					if(t.getRPKM() == 0.0 && t.getPromoterSignal() == 0.0) {
						noBindingAndExpression.add(t);
					}
					else if(t.getRPKM() == 0.0) {
						noExpression.add(t);
					}
					else if(t.getPromoterSignal() == 0.0) {
						noBinding.add(t);
					}
					else if(t.isHighPromoterSignal() && t.isLowExpression()) {
						highBindingLowExpression.add(t);
					}
					else if(t.isLowPromoterSignal() && t.isHighExpression()) {
						lowBindingHighExpression.add(t);
					}
					else {
						normal.add(t);
					}
				}
			}
			
			// All counts are printed before any row, so the lists are filled over every chromosome
			// first.
			out.println("#A. Transcripts with low promoter binding and high expression: " + lowBindingHighExpression.size());
			out.println("#B. Transcripts with high promoter binding and low expression: " + highBindingLowExpression.size());
			out.println("#C. Transcripts with no promoter binding and no expression: " + noBindingAndExpression.size());
			out.println("#D. Transcripts with no promoter binding: " + noBinding.size());
			out.println("#E. Transcripts with no expression: " + noExpression.size());
			out.println("#F. \"Normal\" transcripts: " + normal.size());
			
			out.println();
			out.println("#Category\tTranscript ID\tChromosome\tStart\tEnd\tStrand\tPromoterSignal\tBodySignal\tRatio (Stalling Index)\tExpression Value");
			
			printArrayListOfTranscripts(out, lowBindingHighExpression, 'A');
			printArrayListOfTranscripts(out, highBindingLowExpression, 'B');
			printArrayListOfTranscripts(out, noBindingAndExpression, 'C');
			printArrayListOfTranscripts(out, noBinding, 'D');
			printArrayListOfTranscripts(out, noExpression, 'E');
			printArrayListOfTranscripts(out, normal, 'F');
			out.close();
		}
		
		catch(IOException e) {
			System.out.println("Cannot write to " + outputfile + ". Exiting...");
			System.exit(0);
		}
	}
	
	/**
	 * Writes one tab-separated row per transcript with the given category letter and flushes after
	 * each row. The stalling index is promoter signal divided by body signal; for example, 6 over
	 * 2 prints 3.
	 */
	public void printArrayListOfTranscripts(PrintWriter out, ArrayList<Transcript> al, char category) {
		Iterator<Transcript> it = al.iterator();
		double stallingIndex;
		
		while(it.hasNext()) {
			Transcript t = it.next();
			
			// The ratio is computed before the zero check, but it is only printed when the body
			// signal is nonzero.
			stallingIndex = t.getPromoterSignal() / t.getBodySignal();
			
			if(t.getBodySignal() != 0) {
				out.println(category + "\t" + t.getID() + "\t" + t.getChr() + "\t" + t.getStart() + "\t" + t.getEnd() + "\t" + t.getStrand() + "\t" + df.format(t.getPromoterSignal()) + "\t" + df.format(t.getBodySignal()) + "\t" + df.format(stallingIndex) + "\t" + df.format(t.getRPKM()));
				out.flush();
			}
			else {
				// With zero body signal the body column is written as 0 and the ratio as N/A.
				out.println(category + "\t" + t.getID() + "\t" + t.getChr() + "\t" + t.getStart() + "\t" + t.getEnd() + "\t" + t.getStrand() + "\t" + df.format(t.getPromoterSignal()) + "\t" + "0" + "\t" + "N/A" + "\t" + df.format(t.getRPKM()));
				out.flush();
			}
		}
	}
	

	
	/**
	 * Collects every expression value that is neither 0.0 nor -1.0 across all chromosomes and
	 * returns the values at the low and high percentiles as one [low, high] array. For example,
	 * values 1, 2, 3 and 4 at the default 25 and 75 give 1.25 and 3.75 with Commons Math's default
	 * estimation. The percentiles must lie in (0, 100], and an empty value set yields NaN.
	 */
	public double[] getRPKMCutoffs(TranscriptList tl, double lowPercentile, double highPercentile) {
		double[] results = new double[2];
		
		Percentile percentile = new Percentile();
		
		ArrayList<Double> values = new ArrayList<Double>(20000);
		
		Iterator<String> it = tl.getChromosomeList().iterator();
		
		while(it.hasNext()) {
			String chr = it.next();
			
			ArrayList<Transcript> tlist = tl.getTranscriptListByChr(chr);
						
			Iterator<Transcript> it2 = tlist.iterator();
			
			while(it2.hasNext()) {
				Transcript t = it2.next();
				
				// Zero and -1 are left out, so transcripts with no expression do not pull the low
				// cutoff down.
				if(t.getRPKM() != 0.0 && t.getRPKM() != -1.0) {
					values.add(t.getRPKM());
				}
			}
		}
		
		double[] v = Doubles.toArray(values);
		
		results[0] = percentile.evaluate(v, lowPercentile);
		results[1] = percentile.evaluate(v, highPercentile);
		
		return results;
	}
	
	/**
	 * Works like getRPKMCutoffs but on promoter signal, again leaving out values of 0.0 and -1.0,
	 * so the cutoffs describe only transcripts with measurable promoter signal.
	 */
	public double[] getPromoterCutoffs(TranscriptList tl, double lowPercentile, double highPercentile) {
		double[] results = new double[2];
		
		Percentile percentile = new Percentile();
		
		ArrayList<Double> values = new ArrayList<Double>(20000);
		
		Iterator<String> it = tl.getChromosomeList().iterator();
		
		while(it.hasNext()) {
			String chr = it.next();
			
			ArrayList<Transcript> tlist = tl.getTranscriptListByChr(chr);
						
			Iterator<Transcript> it2 = tlist.iterator();
			
			while(it2.hasNext()) {
				Transcript t = it2.next();

				if(t.getPromoterSignal() != 0.0 && t.getPromoterSignal() != -1.0) {
					values.add(t.getPromoterSignal());
				}
			}
		}
		
		double[] v = Doubles.toArray(values);
		
		results[0] = percentile.evaluate(v, lowPercentile);
		results[1] = percentile.evaluate(v, highPercentile);
		
		return results;
	}
	
	/**
	 * Returns the distance in bp from the highest bin to the nearest bin whose score is within 10%
	 * of the score range above the minimum. For example, scores 5, 1, 2, 9, 3, 1 with binSize 50
	 * give a peak at bin 3 and a threshold of 1 + 8 * 0.1 = 1.8, so the low bins are 1 and 5. Both
	 * sides are 2 bins away, and the tie gives 2 * 50 = 100. Returns -1 when no low bin exists.
	 */
	public int getIdealPeakWidthFromAggregation(ArrayList<Double> scores, int binSize) {
		double minimum = Double.MAX_VALUE;
		// Starts at 0, so if no score is above 0 the peak stays at bin 0, and the strict
		// comparison keeps the first bin on ties.
		double maximum = 0;
		
		int maxBin = 0;
		
		// determine bins with minimum and maximum scores
		
		for(int i=0; i<scores.size(); i++) {
			if(scores.get(i) < minimum) {
				minimum = scores.get(i);
			}
			if(scores.get(i) > maximum) {
				maximum = scores.get(i);
				maxBin = i;
			}		
		}
		
		//determine bins with values deemed "close" to minimum value
		
		double threshold = minimum + (maximum - minimum)*.1; // within 10% of the score range above the minimum
		
		// The bins are added in index order, so the list is ascending, which the search below
		// relies on.
		ArrayList<Integer> minBins = new ArrayList<Integer>();
		
		for(int i=0; i<scores.size(); i++) {
			Double d = scores.get(i);
			
			// The test is strict, so when all scores are equal the threshold equals every score
			// and the list stays empty.
			if(d < threshold) {
				minBins.add(i);
			}		
		}
		
		// determine the two closest bins to maxBin on either side
		int leftMin = -1;
		int rightMin = -1;
				
		// In ascending order, leftMin ends as the last low bin before the peak and rightMin as the
		// first one after it; the break stops at that first one.
		for(int i=0; i<minBins.size(); i++) {
			int minIndex = minBins.get(i);
			
			if(minIndex < maxBin) {
				leftMin = minIndex;
			}
			else if(minIndex > maxBin) {
				rightMin = minIndex;
				break;
			}
		}
		
		
		// Both sides are missing for an empty score list, for a flat profile, or when every low
		// bin is the peak itself.
		if(leftMin == -1 && rightMin == -1) {
			return -1;
		}
		
		int idealBinSize = 0;
		
		// The nearer side is used, and a side with no low bin (-1) does not count. Example: maxBin
		// 20 with leftMin 18 and rightMin 26 and binSize 50 give 2 * 50 = 100 bp.
		if(rightMin == -1 || (leftMin != -1 && maxBin - leftMin < rightMin - maxBin)) {
				idealBinSize = (maxBin - leftMin) * binSize;
		}
		else if(leftMin == -1 || rightMin - maxBin < maxBin - leftMin) {
				idealBinSize = (rightMin - maxBin) * binSize;
		}
		else {
			// the distances are the same, just use the left bin
			idealBinSize = (maxBin - leftMin) * binSize;
		}
		return idealBinSize;
	}

	
	/**
	 * Opens the output file before loading anything, so an unwritable path exits before the slow
	 * loading steps. populateTSSandTTSData must run before the report is printed, since the report
	 * is built from the signal data it collects.
	 */
	public void getChIPSummary(String bedfile, String bwFile, String transcriptFile, String outputfile) {
		try {
			PrintWriter out =  new PrintWriter(new FileWriter(outputfile));
			
			System.out.println("Loading ChIP-Seq peak file...");
			ChIPHitList cl = GenomicFileReader.loadChIPHits(bedfile, peakType);
			System.out.println("Loading transcript file...");
			TranscriptList tl = GenomicFileReader.loadTranscriptList(transcriptFile, transcriptType, rSeqToolsFile, cufflinksFile, keyTerm);
			
			cl.populateTSSandTTSData(bwFile, tl, signalType);
			
			out.println("#Transcript File: " + transcriptfile);
			out.println("#Signal File: " + signalfile);
			out.println("#Peak File: " + peakfile);
			// The pads recorded here are the same values passed to the report below, so the header
			// matches the overlap window actually used.
			out.println("#Upstream pad = "  + upstreamChIPPad + " bp; " + "Downstream pad = " + downstreamChIPPad);
			out.println("#Mode: " + mode);
			out.println();
			cl.printChIPHitTSSReport(out, tl, upstreamChIPPad, downstreamChIPPad);
			out.close();
		}
		
		catch(IOException e) {
			 System.out.println("Cannot write to " + outputfile + ". Exiting...");
			 System.exit(0);
		}
	}
}
