/*
 * Checks how shell-style splitting treats runs of spaces, double- and single-quoted groups,
 * adjacent single-quoted pieces, backslashes inside and outside quotes, and an empty quoted word.
 */
package com.valrorio.airrecorder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShellSplitterTest {

	@Test
	void quotesGroupAndBackslashesEscape() {
		List<String> words = new ShellSplitter().shellSplit(new StringBuilder(
				"GET  /a -P \"filter=timestamp gt 2024\" 'it''s \\x' a\\ b \"q\\\"\" ''"));
		assertEquals(List.of("GET", "/a", "-P", "filter=timestamp gt 2024", "its \\x", "a b", "q\"", ""), words);
	}

}
