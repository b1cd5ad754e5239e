/*
 * Checks that updateExpressionStates counts each cutoff itself as low or high and skips
 * transcripts without an RPKM.
 */
package org.gersteinlab.annotation;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscriptListTest {
	
	@Test
	public void expressionStatesIncludeTheirCutoffsAndNeedAValue() {
		TranscriptList tl = new TranscriptList();
		
		for(double rpkm : new double[] {-1.0, 1.0, 3.0, 5.0}) {
			Transcript t = new Transcript();
			t.chr = "chr1";
			t.rpkm = rpkm;
			tl.add(t);
		}
		tl.updateExpressionStates(1.0, 5.0);
		
		ArrayList<String> states = new ArrayList<String>();
		
		for(Transcript t : tl.getTranscriptListByChr("chr1")) {
			states.add((t.isLowExpression() ? "low" : "") + (t.isHighExpression() ? "high" : ""));
		}
		// With cutoffs 1 and 5, −1.0 gets neither, 1.0 is low, 3.0 neither and 5.0 high.
		assertEquals(List.of("", "low", "", "high"), states);
	}
}
