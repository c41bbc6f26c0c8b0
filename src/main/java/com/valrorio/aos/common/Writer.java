/*
 * Appends the text of each Result to numbered files named prefix-NN suffix, moving to the next
 * number once the running size passes the limit. Each file is opened for appending, an empty one
 * first gets an empty Message as header, and every opened path is printed after pathMessage.
 * writerLock keeps writes apart from the switch to a new file, and the size is compared outside
 * the lock and checked again inside it.
 */
package com.valrorio.aos.common;

import com.valrorio.aos.cli.Result;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public class Writer {

	private Object			writerLock = new Object();
	private String			pathMessage;
	private String			pathPrefix;
	private String			pathSuffix;
	private String			pathDirectory;
	private long			fileSizeLimit;
	private int				fileNumber = 0;
	private volatile FileWriter	fileWriter;
	private AtomicLong		currentFileSize = new AtomicLong(-1);

	private PrintStream		printStream;
	
	public Writer(String pathMessage, String pathPrefix, String pathSuffix, long fileSizeLimit, PrintStream printStream, String pathDirectory) {

		this.pathMessage = pathMessage;
		this.pathPrefix = pathPrefix;
		this.pathSuffix = pathSuffix;
		this.pathDirectory = pathDirectory;
		// A limit of zero or less becomes Integer.MAX_VALUE.
		if (fileSizeLimit <= 0) {
			this.fileSizeLimit = Integer.MAX_VALUE;
		} else {
			this.fileSizeLimit = fileSizeLimit;
		}

		this.printStream = printStream;

		initFile();
	}

	// interface

	public void write(Result result) {
		write(result.toString());
	}

	/**
	 * fileWriter is null afterwards, so the object takes no further writes.
	 */
	public void close() {
		try {
			fileWriter.close();
			fileWriter = null;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	// helpers
	
	public String getOutputFilePath() {
        // Example: prefix "out", number 3, suffix ".txt" and directory "logs" give
        // logs/out-03.txt; numbers from 100 up print three digits.
        String fileNumberString = String.format("%02d", fileNumber);
		String outputFilePath = pathPrefix + "-" + fileNumberString + pathSuffix;
		if (pathDirectory != null) {
			return Paths.get(pathDirectory, outputFilePath).toString();
		}
	
		return outputFilePath;
	}
	
	public long getFileSize() {
		return currentFileSize.get();
	}
	
	private void write(String message) {
		try {
			// whole message written at once, under the lock that a rollover closes the old file with
			synchronized (writerLock) {
				fileWriter.write(message);
				fileWriter.flush();
			}

			// The count grows by chars of the message, while initFile sets it from the file length
			// in bytes.
			long currentFileSize = this.currentFileSize.addAndGet(message.length());
			checkFileSizeLimit(currentFileSize);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	private void checkFileSizeLimit(long currentFileSize) throws InterruptedException, ExecutionException {

		if (currentFileSize > fileSizeLimit) {
			synchronized (writerLock) {

				// now try again under lock
				currentFileSize = getFileSize();
				if (currentFileSize > fileSizeLimit) {

					fileNumber++;

					initFile();
				}
			}
		}
		
	}

	private void initFile() {

		String path = getOutputFilePath();
		File file = new File(path);

		try {
			FileWriter newFileWriter = new FileWriter(file, true);

			if (file.length() <= 0) {
				Message emptyMessage = new Message();
				newFileWriter.write(emptyMessage.toString());
				newFileWriter.flush();
			}

			// The new writer is installed before the old one closes, and initFile runs only under
			// writerLock or from the constructor, so no write reaches a closed writer.
			FileWriter oldFileWriter = fileWriter;
			fileWriter = newFileWriter;
			// the file passed its limit: release it
			if (oldFileWriter != null) {
				oldFileWriter.close();
			}
			currentFileSize.set(file.length());

			printStream.println(pathMessage + path);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
