package org.gersteinlab.annotation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads transcript annotations, their quantification files and ChIP-Seq peak files.
 */
public class GenomicFileReader {
	
	/**
	 * Makes a Transcript of each tab-separated GTF or GFF line whose third column equals keyTerm.
	 * Expression values come from the line's own RPKM1 and RPKM2 attributes for GENCODE, and
	 * from the RSeqTools or Cufflinks file, whichever is not empty, for GTF.
	 */
	public static TranscriptList loadTranscriptList(String file, TranscriptFileType type, String rSeqToolsFile, String cufflinksFile, String keyTerm) {
		TranscriptList tl = new TranscriptList();
		HashMap<String, Double> quantifications = new HashMap<String, Double>();
		
		if(type == TranscriptFileType.GTF && !rSeqToolsFile.equals("")) {
			quantifications = loadQuantifications(rSeqToolsFile, false);
		}
		else if(type == TranscriptFileType.GTF && !cufflinksFile.equals("")) {
			quantifications = loadQuantifications(cufflinksFile, true);
		}
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line;
			
			while((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				
				if(line.startsWith("#") || fields.length < 9 || !fields[2].equals(keyTerm)) {
					continue;
				}
				
				HashMap<String, String> attributes = parseAttributes(fields[8]);
				Transcript t = new Transcript();
				t.chr = fields[0];
				t.start = Integer.parseInt(fields[3]);
				t.end = Integer.parseInt(fields[4]);
				t.strand = fields[6];
				t.id = attributes.getOrDefault("transcript_id", attributes.getOrDefault("gene_id", attributes.get("ID")));
				
				if(type == TranscriptFileType.GENCODE && attributes.containsKey("RPKM1")) {
					t.rpkm = Double.parseDouble(attributes.get("RPKM1"));
					
					if(attributes.containsKey("RPKM2")) {
						t.rpkm = (t.rpkm + Double.parseDouble(attributes.get("RPKM2"))) / 2;
					}
				}
				else if(quantifications.containsKey(t.id)) {
					t.rpkm = quantifications.get(t.id);
				}
				
				tl.add(t);
			}
			in.close();
		}
		catch(IOException e) {
			exitCannotRead(file);
		}
		
		return tl;
	}
	
	/**
	 * Reads the ninth column in either form, GTF (key "value";) or GFF3 (key=value;).
	 */
	static HashMap<String, String> parseAttributes(String column) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		
		for(String attribute : column.split(";")) {
			String[] pair = attribute.trim().split("[ =]", 2);
			
			if(pair.length == 2) {
				attributes.put(pair[0], pair[1].trim().replace("\"", ""));
			}
		}
		
		return attributes;
	}
	
	/**
	 * Expression values by transcript ID. Cufflinks files have a header row naming the
	 * tracking_id and FPKM columns; RSeqTools files give the ID first and the RPKM value last.
	 */
	static HashMap<String, Double> loadQuantifications(String file, boolean cufflinks) {
		HashMap<String, Double> quantifications = new HashMap<String, Double>();
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			int idColumn = 0;
			int valueColumn = -1;
			String line;
			
			if(cufflinks) {
				String[] header = in.readLine().split("\t");
				
				for(int i=0; i<header.length; i++) {
					if(header[i].equals("tracking_id")) {
						idColumn = i;
					}
					else if(header[i].equals("FPKM")) {
						valueColumn = i;
					}
				}
			}
			
			while((line = in.readLine()) != null) {
				String[] fields = line.split("\t");
				
				if(!line.startsWith("#")) {
					quantifications.put(fields[idColumn], Double.parseDouble(fields[cufflinks ? valueColumn : fields.length - 1]));
				}
			}
			in.close();
		}
		catch(IOException e) {
			exitCannotRead(file);
		}
		
		return quantifications;
	}
	
	/**
	 * Reads BED or narrowPeak peaks in file order. The name is column 4 where there is one; the
	 * narrowPeak summit is column 10, an offset from start (-1: none).
	 */
	public static ChIPHitList loadChIPHits(String file, PeakFileType type) {
		ChIPHitList cl = new ChIPHitList();
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line;
			
			while((line = in.readLine()) != null) {
				if(line.startsWith("track") || line.startsWith("browser") || line.startsWith("#")) {
					continue;
				}
				
				String[] fields = line.split("\t");
				ChIPHit hit = new ChIPHit();
				hit.chr = fields[0];
				hit.start = Integer.parseInt(fields[1]);
				hit.end = Integer.parseInt(fields[2]);
				hit.name = fields.length > 3 ? fields[3] : hit.chr + ":" + hit.start + "-" + hit.end;
				hit.position = hit.start + (hit.end - hit.start) / 2;
				
				if(type == PeakFileType.NARROWPEAK && Integer.parseInt(fields[9]) != -1) {
					hit.position = hit.start + Integer.parseInt(fields[9]);
				}
				
				cl.hits.add(hit);
			}
			in.close();
		}
		catch(IOException e) {
			exitCannotRead(file);
		}
		
		return cl;
	}
	
	static void exitCannotRead(String file) {
		System.out.println("Cannot read " + file + ". Exiting...");
		System.exit(0);
	}
}
