/*
 * End-to-end tests run CAPEanalyze on small files written to a temporary folder and check lines of
 * its report; two tests call RegionStatistics and the peak-width method directly. The bigWig
 * helper's chr1 values mirror each other around T1's TSS edge at 5000 (plus strand) and T2's at
 * 15000 (minus strand), so both transcripts get the same promoter and body numbers. Cases that end
 * in System.exit run in a child JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gnu.trove.list.array.TFloatArrayList;
import kotlin.Pair;

import org.gersteinlab.annotation.GenomicFileReader;
import org.gersteinlab.annotation.RegionStatistics;
import org.gersteinlab.annotation.SignalFileType;
import org.gersteinlab.annotation.TranscriptFileType;
import org.gersteinlab.annotation.TranscriptList;
import org.jetbrains.bio.big.BedEntry;
import org.jetbrains.bio.big.BigBedFile;
import org.jetbrains.bio.big.BigWigFile;
import org.jetbrains.bio.big.FixedStepSection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CAPEanalyzeTest {
	/**
	 * TemporaryFolder gives each test a fresh directory, so names such as genes.gtf can repeat
	 * across tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	// T1 (+) has its TSS edge at 5000, T2 (-) at 15000; chr2 is not in the signal file.
	static final String GTF = "#comment\n"
		+ "chr1\tHAVANA\ttranscript\t5001\t9000\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; RPKM1 \"10\"; RPKM2 \"20\";\n"
		+ "chr1\tHAVANA\ttranscript\t11000\t15000\t.\t-\t.\tgene_id \"G2\"; transcript_id \"T2\"; RPKM1 \"1\";\n"
		+ "chr1\tHAVANA\ttranscript\t1501\t3000\t.\t+\t.\tgene_id \"G3\"; transcript_id \"T3\"; RPKM1 \"0\";\n"
		+ "chr2\tHAVANA\ttranscript\t101\t900\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4\"; RPKM1 \"5\";\n";
	
	String write(String name, String text) throws IOException {
		File f = new File(dir.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}
	
	/**
	 * chr1 in 100 bp steps around each TSS, in the transcript's direction: 10 just upstream, then
	 * 20 and 4 downstream; 1 elsewhere.
	 */
	String bigWig() throws IOException {
		// Start 0, step 100 and span 100 make value i cover bases 100i to 100i+100, so 200 values
		// fill all 20000 bp.
		FixedStepSection section = new FixedStepSection("chr1", 0, 100, 100, new TFloatArrayList());
		
		for(int i=0; i<200; i++) {
			section.add(i == 50 || i == 149 ? 20 : i == 49 || i == 150 ? 10 : i == 51 || i == 148 ? 4 : 1);
		}
		File f = new File(dir.getRoot(), "signal.bw");
		// Only chr1 is listed, so getSignal finds no chr2 or chr3 and returns 0 for them.
		BigWigFile.write(List.of(section), List.of(new Pair<>("chr1", 20000)), f.toPath());
		return f.getPath();
	}
	
	/**
	 * main runs in this JVM, so a run that reaches exitCannotRead would end the test process;
	 * those cases use runJava.
	 */
	List<String> run(String... args) throws IOException {
		String report = new File(dir.getRoot(), "report.txt").getPath();
		ArrayList<String> all = new ArrayList<String>(Arrays.asList(args));
		all.addAll(List.of("-o", report));
		CAPEanalyze.main(all.toArray(new String[0]));
		return Files.readAllLines(Paths.get(report));
	}
	
	@Test
	public void transcriptModeWithGencodeFile() throws IOException {
		List<String> report = run("-t", "-s", bigWig(), "-tf", write("genes.gtf", GTF));
		
		// the aggregated peak is 3 bins (150 bp) from the nearest low bin, on its left
		assertTrue(report.contains("#Promoter Binding High Percentile Threshold: 75.0 (Binding >= 10.833"));
		// T1's expression of 15 is the mean of its RPKM1 of 10 and RPKM2 of 20.
		assertTrue(report.contains("#Expression High Percentile Threshold: 75.0 (Expression >= 15"));
		// The promoter window 14850-15150 gives (50·4 + 100·20 + 100·10 + 50·1) / 300 = 10.833;
		// the body from the TTS edge 10999 to 14850 gives (3801·1 + 50·4) / 3851 = 1.039.
		assertTrue(report.contains("B\tT2\tchr1\t11000\t15000\t-\t10.833\t1.039\t10.427\t1"));
		assertTrue(report.contains("D\tT4\tchr2\t101\t900\t+\t0\t0\tN/A\t5"));
		// T3 lies where every base is 1, so both signals are 1; T4's chr2 is missing from the
		// track, so it gets 0.
		assertTrue(report.contains("E\tT3\tchr1\t1501\t3000\t+\t1\t1\t1\t0"));
		assertTrue(report.contains("F\tT1\tchr1\t5001\t9000\t+\t10.833\t1.039\t10.427\t15"));
	}
	
	@Test
	public void transcriptModeWithCufflinksGenes() throws IOException {
		// With "gene" as key term only the first line is kept; lacking transcript_id, its ID falls
		// back to gene_id G1.
		String gtf = "chr1\tx\tgene\t5001\t9000\t.\t+\t.\tgene_id \"G1\";\nchr1\tx\ttranscript\t5001\t9000\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\";\n";
		// The header puts tracking_id in column 0 and FPKM in column 2, so G1 gets 7.25.
		String cufflinks = write("genes.fpkm_tracking", "tracking_id\tgene_id\tFPKM\tFPKM_status\nT1\tG1\t2.5\tOK\nG1\tG1\t7.25\tOK\n");
		List<String> report = run("-s", bigWig(), "-tf", write("genes.gtf", gtf), "-c", cufflinks, "-k", "gene", "-ap", "500", "-po", "90,10", "-eso", "8,1");
		
		assertTrue(report.contains("#Promoter Binding High Percentile Threshold: 90.0 (Binding >= 10.833"));
		assertTrue(report.contains("#Expression Low Percentile Threshold: N/A  (Expression <= 1"));
		assertEquals("F\tG1\tchr1\t5001\t9000\t+\t10.833\t1.039\t10.427\t7.25", report.get(report.size() - 1));
	}
	
	@Test
	public void transcriptModeWithRSeqToolsAndBigBed() throws IOException {
		String gff = write("genes.gff3", "##gff-version 3\nchr1\tsrc\ttranscript\t5001\t5300\t.\t+\t.\tID=T1;Parent=G1\n");
		// The "#id" header is skipped, and the value comes from the last column.
		String quantification = write("quant.txt", "#id\tlength\tRPKM\nT1\t300\t7.5\n");
		File bigBed = new File(dir.getRoot(), "signal.bb");
		BigBedFile.write(List.of(new BedEntry("chr1", 4900, 5100, ""), new BedEntry("chr1", 5000, 5200, "")), List.of(new Pair<>("chr1", 20000)), bigBed.toPath());
		List<String> report = run("-s", bigBed.getPath(), "-tf", gff, "-r", quantification, "-ao", "100", "-bso", "2,1");
		
		// overlapping features add up: 300 covered bases in the 200 bp promoter, 100 of the 200 in the body
		assertEquals("F\tT1\tchr1\t5001\t5300\t+\t1.5\t0.5\t3\t7.5", report.get(report.size() - 1));
	}
	
	/**
	 * TSS edges are 5000, 9500 and 15000 (T2, minus); TTS edges are 9000, 10000 and 10999.
	 */
	static final String BINDING_GTF = "chr1\tx\ttranscript\t5001\t9000\t.\t+\t.\ttranscript_id \"T1\";\n"
		+ "chr1\tx\ttranscript\t9501\t10000\t.\t+\t.\ttranscript_id \"T5\";\n"
		+ "chr1\tx\ttranscript\t11000\t15000\t.\t-\t.\ttranscript_id \"T2\";\n";
	
	@Test
	public void bindingModeWithBedPeaks() throws IOException {
		// The chr3 line has no name column, so it is named chr3:10-20 and, with no chr3
		// transcripts, prints N/A.
		String peaks = write("peaks.bed", "track name=peaks\nchr1\t4900\t5100\tp1\nchr1\t9400\t9600\tp2\nchr1\t8000\t8100\tp3\nchr1\t12000\t12100\tp4\nchr3\t10\t20\n");
		List<String> report = run("-b", "-p", peaks, "-s", bigWig(), "-tf", write("genes.gtf", BINDING_GTF));
		
		// p1's signal is (100·10 + 100·20) / 200 = 15; p4 at 12050 is 2550 past T5's TSS at 9500,
		// and 10999 − 1 − 12050 = −1052 to T2's TTS.
		assertEquals(List.of("#Peaks at a TSS: 2", "#Peaks at a TTS: 1", "#Other peaks: 2"), report.subList(6, 9));
		// p2 overlaps T1's TTS window too, but a TSS comes first
		assertEquals(List.of("p1\tchr1\t4900\t5100\t15\tTSS\tT1\t0\tT1\t-4000",
			"p2\tchr1\t9400\t9600\t1\tTSS\tT5\t0\tT1\t500",
			"p3\tchr1\t8000\t8100\t1\tTTS\tT5\t-1450\tT1\t-950",
			"p4\tchr1\t12000\t12100\t1\tOther\tT5\t2550\tT2\t-1052",
			"chr3:10-20\tchr3\t10\t20\t0\tOther\tN/A\tN/A\tN/A\tN/A"), report.subList(11, 16));
	}
	
	@Test
	public void bindingModeWithNarrowPeaksAndPads() throws IOException {
		// the upstream pad of the minus-strand T2 lies above its TSS
		String peaks = write("peaks.narrowPeak", "chr1\t15050\t15150\tn1\t0\t.\t1\t1\t1\t-1\nchr1\t14900\t14990\tn2\t0\t.\t1\t1\t1\t80\n");
		List<String> report = run("-b", "-p", peaks, "-s", bigWig(), "-tf", write("genes.gtf", BINDING_GTF), "-up", "100", "-dp", "0");
		
		assertEquals(List.of("#Peaks at a TSS: 1", "#Peaks at a TTS: 0", "#Other peaks: 1"), report.subList(6, 9));
		// n1 has no summit (−1), so its position is its middle, 15100: 15000 − 1 − 15100 = −101;
		// n2's summit 80 puts it at 14980, giving 19, and it ends at 14990, short of the window
		// 15000-15100.
		assertEquals(List.of("n1\tchr1\t15050\t15150\t5.5\tTSS\tT2\t-101\tT2\t-4102",
			"n2\tchr1\t14900\t14990\t20\tOther\tT2\t19\tT2\t-3982"), report.subList(11, 13));
	}
	
	@Test
	public void aggregationFollowsTheStrandAndLeavesOutWindowsBelowZero() throws IOException {
		String gtf = write("genes.gtf", "chr1\tx\ttranscript\t101\t500\t.\t+\t.\ttranscript_id \"T0\";\n"
			+ "chr1\tx\ttranscript\t11000\t15000\t.\t-\t.\ttranscript_id \"T2\";\n");
		TranscriptList tl = GenomicFileReader.loadTranscriptList(gtf, TranscriptFileType.GTF, "", "", "transcript");
		
		// T0's window starts at 100 − 200 = −100 and is left out; T2's window 14800-15200 reads 4,
		// 20, 10, 1 and is reversed for the minus strand.
		assertEquals(List.of(1.0, 10.0, 20.0, 4.0), RegionStatistics.aggregateOverRegion(tl, 200, 2, bigWig(), SignalFileType.BIGWIG));
	}
	
	@Test
	public void idealPeakWidthUsesTheNearestLowBin() {
		CAPEanalyze cape = new CAPEanalyze();
		
		// Each case expects the distance in bins from the highest bin to the nearest 0 bin, times
		// 50: here index 2 is 2 bins from index 0, giving 100.
		assertEquals(100, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(0.0, 5.0, 10.0, 5.0, 5.0, 0.0)), 50));
		assertEquals(100, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(0.0, 5.0, 5.0, 10.0, 5.0, 0.0)), 50));
		assertEquals(50, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(0.0, 10.0, 0.0)), 50));
		assertEquals(100, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(10.0, 5.0, 0.0)), 50));
		assertEquals(100, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(0.0, 5.0, 10.0)), 50));
		assertEquals(-1, cape.getIdealPeakWidthFromAggregation(new ArrayList<Double>(List.of(5.0, 5.0, 5.0)), 50));
	}
	
	@Test
	public void helpAndUnreadableFilesEndWithAMessage() throws Exception {
		// exitCannotRead calls System.exit, so these runs happen in a child JVM whose merged
		// output is checked.
		assertTrue(runJava("-h").contains("usage: java -Xmx512M -jar CAPE-analyze.jar"));
		assertTrue(runJava("-s", "missing.bw", "-tf", write("genes.gtf", GTF), "-o", write("out.txt", "")).contains("Cannot read missing.bw. Exiting..."));
		assertTrue(runJava("-s", bigWig(), "-tf", "missing.gtf", "-o", write("out.txt", "")).contains("Cannot read missing.gtf. Exiting..."));
	}
	
	String runJava(String... args) throws Exception {
		ArrayList<String> command = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "CAPEanalyze"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}
}
