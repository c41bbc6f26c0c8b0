package com.valrorio.airrecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds one ZIP archive from the matching files, followed by a SHA256.txt entry that lists each
 * file's checksum.
 */
class Zipper {

    private String zipOutputFileName;
    /**
     * Used when the constructor gets a null regex. It must match the whole name, so
     * "air-recorder-1.csv" matches but "x-air-recorder-1.csv" does not.
     */
    private String airRecorderRegex = "air-recorder-.*\\.(log|csv|jsonl)";
    private String logDir;

    public Zipper(String zipOutputFileName, String filesToZipRegex, String logDir) {
        this.zipOutputFileName = zipOutputFileName;
        if (filesToZipRegex != null)
            airRecorderRegex = filesToZipRegex;
        this.logDir = logDir;
    }

    /**
     * Creates a ZIP file from the list of files in the log directory (or the current directory if none is set)
     * that correspond with the provided regex.
     * @return a list with the name of files selected for ZIP
     */
    public List<String> zip() {
        List<String> zipFiles;
        if (logDir != null)
            zipFiles = getZipFiles(logDir);
        else
            zipFiles = getZipFiles(".");
        // An empty selection writes no archive at all, not even an empty ZIP. The empty list is
        // still returned.
        if (zipFiles.size() > 0)
            zipFiles(zipFiles);
        else
            System.out.println("No log files found to ZIP.");
        return zipFiles;
    }

    /**
     * Return a list of file names from the specified folder that get selected by the regex.
     * @param folderPath relative or full path of a folder
     * @return list of file names
     */
    private List<String> getZipFiles(String folderPath) {
        File folder = new File(folderPath);
        FilenameFilter fileSelect = new AirRecorderFileFilter(airRecorderRegex);
        File[] files = folder.listFiles(fileSelect);
        if (files == null)
            return new ArrayList<String>();
        List<String> zipFiles = new ArrayList<String>(files.length);
        for (File file : files) {
            // Directories whose names match are skipped, so only regular files go into the
            // archive.
            if (file.isFile())
                zipFiles.add(file.getName());
        }
        return zipFiles;
    }

    /**
     * FilenameFilter class that uses a regex expression to list the files in a current folder
     */
    private class AirRecorderFileFilter implements FilenameFilter {

        private String regex;

        public AirRecorderFileFilter(String regex) {
            this.regex = regex;
        }

        @Override
        public boolean accept(File dir, String name) {
            // String.matches anchors the pattern at both ends, so it must cover the full name, not
            // a substring.
            return name.matches(regex);
        }
    }

    /**
     * Creates a ZIP file with the contents of the given list of files.
     * A block of bytes from each file is read and added to the streaming ZIP file. The SHA256 checksum
     * is calculated during this process and added to the end of the ZIP file as 'SHA256.txt'.
     * @param zipFiles list of file names to zip
     */
    private void zipFiles(List<String> zipFiles) {
        final int BUF_SIZE = 8192;
        byte[] buf = new byte[BUF_SIZE];
        MessageDigest digest;
        String sha256hash;
        StringBuilder sha256txt = new StringBuilder();

        System.out.println("Creating ZIP file: " + zipOutputFileName + " ...");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipOutputFileName))) {
            // Compress each file and calculate its SHA256 checksum.
            for (String zipFile : zipFiles) {
                out.putNextEntry(new ZipEntry(zipFile));
                // A fresh digest for each entry keeps each checksum limited to that file's bytes.
                digest = MessageDigest.getInstance("SHA-256");
                // The names were listed in the log directory, so they are opened there too.
                try (FileInputStream in = new FileInputStream(new File(logDir != null ? logDir : ".", zipFile))) {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        // The checksum covers the uncompressed bytes read, so it matches the file as
                        // extracted.
                        digest.update(buf, 0, len);
                    }
                }
                byte[] encodedhash = digest.digest();
                StringBuilder _sha256hash = new StringBuilder(64);
                for (byte b : encodedhash)
                    _sha256hash.append(String.format("%02X", b));
                sha256hash = _sha256hash.toString().toLowerCase();
                sha256txt.append("SHA256(" + zipFile + ")= " + sha256hash + "\n");
                out.closeEntry();
                System.out.println(" + " + zipFile + " SHA256=" + sha256hash);
            }
            // Create the SHA256.txt file on the ZIP to validate all the files
            out.putNextEntry(new ZipEntry("SHA256.txt"));
            out.write(sha256txt.toString().getBytes());
            out.close();
        } catch (IOException e) {
            // Both I/O failures and a missing SHA-256 provider reach the caller of zip() as
            // unchecked exceptions.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        System.out.println("---");
    }

}
