/*
 * Checks that a mapper configuration exported by AmonMapper, once named in a mappers file, is
 * picked per source by AmonMapperStrategy. It then maps message names, column titles, column types
 * and enum labels the same way as the built-in mapper. The second test checks that unknown mapper
 * names and malformed config lines are refused, and that a strategy built without a file falls
 * back to #default.
 */
package com.valrorio.aos.amon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmonMapperTest {

	@Test
	void exportedConfigReadsBackThroughMappersFile(@TempDir Path dir) throws Exception {
		String exported = dir.resolve("x-default" + AmonMapper.MAPPER_SUFFIX).toString();
		AmonMapper.exportMapperConfig(exported, "default");
		// Exporting to a path that already exists throws IOException instead of overwriting the
		// file just written.
		assertThrows(IOException.class, () -> AmonMapper.exportMapperConfig(exported, "default"));
		Path mappers = Files.writeString(dir.resolve("amon-mappers"), "# sources\n10.0.0.1," + exported + "\n10.0.0.2,#drop\n,#default\n");
		AmonMapperStrategy strategy = new AmonMapperStrategy(mappers.toString(), new PrintStream(new ByteArrayOutputStream()));
		AmonMapper fromFile = strategy.getMapper("10.0.0.1");
		AmonMapper builtIn = new AmonMapper();
		assertEquals(exported, fromFile.getFullName());
		assertTrue(strategy.getMapper("10.0.0.2").isDrop());
		assertEquals("#default", strategy.getMapper("10.9.9.9").getFullName());
		// Ids 0 through 19 are compared; column types are asked with size 4 and an empty name on
		// both mappers.
		for (int id = 0; id < 20; id++) {
			assertEquals(builtIn.getMessageNameForType(id), fromFile.getMessageNameForType(id));
			assertEquals(builtIn.getColumnTitle(id), fromFile.getColumnTitle(id));
			assertEquals(builtIn.getColumnType(id, 4, ""), fromFile.getColumnType(id, 4, ""));
		}
		assertEquals("up", fromFile.getEnumLabel(6, 1));
		// the file the strategy writes names the mappers so that it reads back the same
		strategy.writeMappersFile(mappers.toString(), "", System.out);
		assertEquals(exported, new AmonMapperStrategy(mappers.toString(), System.out).getMapper("10.0.0.1").getFullName());
	}

	@Test
	void refusesUnknownNamesAndLines() {
		assertThrows(IllegalArgumentException.class, () -> new AmonMapper("nosuch"));
		// A malformed line fails the stream constructor with IOException rather than being
		// skipped.
		assertThrows(IOException.class, () -> new AmonMapper("f", new ByteArrayInputStream("column,1,x,float\n".getBytes())));
		assertThrows(IOException.class, () -> new AmonMapper("f", new ByteArrayInputStream("message,one,x\n".getBytes())));
		assertEquals("#default", new AmonMapperStrategy().getMapper("10.0.0.1").getFullName());
	}
}
