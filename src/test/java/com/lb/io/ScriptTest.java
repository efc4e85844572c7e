/*
 * Tests Script.importCSV on text files in a temporary directory: blank and space-only lines are
 * skipped, group and colour letters ignore case and surrounding spaces, text after // becomes the
 * comment, and each malformed line listed makes the whole import throw FormatException.
 */
package com.lb.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptTest {

	@TempDir
	File dir;

	File csv(String text) throws Exception {
		File f = new File(dir, "script.txt");
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void importsWireAndLedLinesWithComments() throws Exception {
		// Mask 5, binary 101, gives channels {0, 2}; -1 sets all 32 bits; the comma after // stays
		// inside the comment.
		List<Script.ScriptLine> lines = Script.importCSV(csv("w,80,5,2,0,1000\n\n  \nL, y ,100,-1,0,1000,2000//hi, there\n"));
		assertEquals(2, lines.size());
		Script.ScriptLine wire = lines.get(0);
		assertEquals(Script.ScriptLine.Group.ELWIRE, wire.groupProperty().get());
		assertEquals(Script.ScriptLine.Color.BLACK, wire.colorProperty().get());
		assertEquals(80, wire.brightnessProperty().get());
		assertEquals("{0, 2}", wire.channelsProperty().get().toString());
		assertEquals(1000, wire.timeStopProperty().get());
		Script.ScriptLine led = lines.get(1);
		assertEquals(Script.ScriptLine.Color.YELLOW, led.colorProperty().get());
		assertEquals(32, led.channelsProperty().get().cardinality());
		assertEquals(2000, led.timeStopProperty().get());
		assertEquals("hi, there", led.commentProperty().get());
	}

	@Test
	void formatErrorsAbortTheImport() throws Exception {
		// Each bad line follows a valid one: too few or too many fields, a LED line one field
		// short, an unknown group or colour letter, and numbers that are not plain integers.
		for(String bad : new String[]{"w,80,5,2,0", "w,80,5,2,0,1000,7", "l,r,80,5,2,0", "x,80,5,2,0,1000", "l,q,80,5,2,0,1000", "w,80,five,2,0,1000", "w,80,5,2,0,1e3"})
			assertThrows(Script.FormatException.class, () -> Script.importCSV(csv("w,1,1,1,0,1\n" + bad)), bad);
	}
}
