package com.valrorio.airrecorder;

import java.io.File;

/**
 * Records one target: opens the sinks, connects, reads the variable options, the placeholders and
 * the commands file, schedules the commands and stops after --quit-after or once every command has
 * completed. The line grammar of the commands file is described in AIR-RECORDER-HELP.txt.
 */
public class AirRecorder {

	/**
	 * Tries the exact name first, then the name with ".txt" appended, and returns null when
	 * neither exists. Names resolve against the working directory.
	 */
	public static File checkFile(String filename) {
		File f = new File(filename);
		if (! f.exists()) {
			f = new File(filename + ".txt");
			return (f.exists() ? f : null);
		}
		return f;
	}

}
