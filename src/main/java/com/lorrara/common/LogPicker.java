/*
 * Picks one entry of a directory, ordered newest first by last-modified time, and hands it back as
 * a single-entry zip in a "temp" folder under the temp location; index -1 yields a text listing of
 * the directory instead. getLogFile returns that one zip. getLogFiles returns a list in which a
 * zip larger than MAX_LOG_SIZE is cut into ".partN" files by writeParts and writePart, after which
 * the zip is deleted. The listing needs setTempFileLocation to have been called, or it comes back
 * null.
 */
package com.lorrara.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogPicker {

    /**
     * Equals 9,437,184 bytes; a zip at or below this stays whole in getLogFiles, and a larger one
     * is split into enough parts that none exceeds it.
     */
    private static final long MAX_LOG_SIZE = 9 * 1024 * 1024;

    private static final String LIST_FILE_NAME = "fileList";

    private static final String TAG = "LogPicker";

    /**
     * The only negative index handled; any other negative index gives null from both public
     * getters.
     */
    private static final int FILE_LIST = -1;

    /**
     * Keeps only hour and minute, so two sources with the same base name modified in the same
     * minute map to the same zip name, and the later export overwrites the earlier one.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("HH_mm", Locale.getDefault());

    /**
     * Used two ways: as the parent of the "temp" zip folder, and as a plain string prefix of the
     * list file, which lands inside this folder only if the value ends with a separator.
     */
    private String tempFileLocation;

    /**
     * A file last modified at 14:05 local time gives "14_05".
     */
    private static String formatTime(long time) {
        return format.format(new Date(time));
    }
    
    /**
     * Index 0 is the most recently modified file; a negative index goes to the special outputs.
     * Returns null when the directory is missing, unreadable, the index is out of range or the
     * zip cannot be written.
     */
    public File getLogFile(int index, String dirName) {
        File dir = new File(dirName);
        if (!dir.exists()) {
            Log.e(TAG, "dirs not exist.");
            return null;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            Log.e(TAG, "files null.");
            return null;
        }

        // Sorts newest first; the sort is stable, so files with equal times keep the order
        // listFiles returned.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long lm1 = o1.lastModified();
                long lm2 = o2.lastModified();
                if (lm1 > lm2) {
                    return -1;
                } else if (lm1 < lm2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // A negative index passes this check and is handled as a special output below.
        if (index >= files.length) {
            Log.e(TAG, "index too big, size is " + files.length);
            return null;
        }

        if (index < 0) {
            return getSpecialFile(files, index);
        }

        // A subdirectory at this index passes canRead but cannot be opened as a stream, so zipFile
        // returns null for it.
        return zipFile(tempFileLocation, files[index]);
    }

    private File getSpecialFile(File[] files, int index) {
        switch (index) {
            case FILE_LIST:
                return getFileListFile(files);
            default:
                break;
        }
        return null;
    }
    
    /**
     * Selects the same entry as getLogFile; returns null for a missing directory, an out-of-range
     * index or an unknown negative index, and an empty list when zipping fails.
     */
    public List<File> getLogFiles(int index, String dirName) {
        File dir = new File(dirName);
        if (!dir.exists()) {
            Log.e(TAG, "dirs not exist.");
            return null;
        }
        
        File[] files = dir.listFiles();
        if (files == null) {
            Log.e(TAG, "files null.");
            return null;
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long lm1 = o1.lastModified();
                long lm2 = o2.lastModified();
                if (lm1 > lm2) {
                    return -1;
                } else if (lm1 < lm2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        if (index >= files.length) {
            Log.e(TAG, "index too big, size is " + files.length);
            return null;
        }

        if (index < 0) {
            return getSpecialFiles(files, index);
        }

        // For a zip larger than the limit, the caller gets only the ".partN" files, in order.
        return getZipFile(tempFileLocation, files[index]);
    }

    private List<File> getZipFile(String tempFileLocation, File file) {
        List<File> files = new ArrayList<>();
        File zipFile = zipFile(tempFileLocation, file);
        if (zipFile == null) {
            return files;
        }
        Log.i(TAG, "length " + zipFile.length());

        // A zip of exactly MAX_LOG_SIZE bytes is returned whole.
        if (zipFile.length() <= MAX_LOG_SIZE) {
            files.add(zipFile);
            return files;
        } else {
            return splitFile(zipFile);
        }
    }

    /**
     * Keeps parts 0 to partNumber-1 that exist on disk, then deletes the source zip even if some
     * parts are missing.
     */
    private List<File> splitFile(File zipFile) {
        int partIndex = 0;
        int partNumber = writeParts(zipFile, MAX_LOG_SIZE);
        String fileName = zipFile.getAbsolutePath();
        List<File> files = new ArrayList<>();
        while (partIndex < partNumber) {
            File part = new File(fileName + ".part" + partIndex);
            if (part.exists()) {
                files.add(part);
            }
            partIndex++;
        }
        zipFile.delete();
        return files;
    }

    /**
     * Returns the number of parts planned, even when an IOException cuts the writing short.
     */
    private static int writeParts(File out, long allSize) {
        int num = 1;
        long remaining;
        long nextPartStart = 0;
        long size = out.length();
        int partIndex = 0;
        // Ceiling division: a 20,000,000-byte zip with a 9,437,184-byte limit gives 3 parts.
        if (size % allSize == 0) {
            num = (int) (size / allSize);
        } else {
            num = (int) (size / allSize + 1);
        }

        String fileName = out.getAbsolutePath();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(out, "r");
            long fileSize = raf.length();
            // Parts are sized evenly rather than filled to the limit; the example above gives
            // 6,666,666 bytes each.
            long average = fileSize / num;

            while (partIndex < num - 1) {
                // The target end is cumulative from the file start, so the block rounding of one
                // part does not shift later targets; the second part aims at 13,333,332.
                long partEnd = (partIndex + 1) * average;
                // writePart returns the offset where the next part starts
                nextPartStart = writePart(fileName, raf, partIndex, nextPartStart, partEnd);
                partIndex++;
            }
            // The final part takes whatever remains after the last middle part, up to the file
            // end.
            remaining = fileSize - nextPartStart;
            if (remaining > 0) {
                writePart(fileName, raf, partIndex, nextPartStart, fileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return num;
    }

    /**
     * Copies 1024-byte blocks from partStart into the part file and stops at the first block
     * whose end passes partEnd. That block is not written, so the value returned is the read
     * position minus one buffer, where the next part resumes.
     */
    private static long writePart(String filename, RandomAccessFile raf, int partIndex, long partStart, long partEnd) {
        long write = 0;
        long preRead = partStart;
        byte[] buff = new byte[1024];// 缓存一次写多少个字节
        int length = -1;
        RandomAccessFile randomAccessFile = null;
        try {
            File f = new File(filename + ".part" + partIndex);
            // A part left by an earlier export of the same zip name is replaced; only one that
            // cannot be deleted stops the split, and the returned offset is then -1024.
            if (f.exists() && !f.delete()) {
                Log.e(TAG, "file name conflict");
                return write - buff.length;
            }
            randomAccessFile = new RandomAccessFile(f, "rw");
            raf.seek(partStart);
            while ((length = raf.read(buff)) != -1) {
                preRead = raf.getFilePointer();
                // With partStart 0 and partEnd 6,666,666, blocks are copied while the read
                // position stays at or below 6,666,666: 6,510 blocks end at 6,666,240, the next
                // read reaches 6,667,264 and breaks, so the next part starts at 6,666,240.
                if (preRead > partEnd) {
                    break;
                }
                randomAccessFile.write(buff, 0, length);
            }
            write = raf.getFilePointer();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return write - buff.length;
    }

    /**
     * Unlike getSpecialFile, an unknown negative index gives null here rather than a list.
     */
    private List<File> getSpecialFiles(File[] files, int index) {
        List<File> specialFiles = new ArrayList<>();
        switch (index) {
            case FILE_LIST:
                // When the list cannot be written, the result is a list holding a single null.
                specialFiles.add(getFileListFile(files));
                break;
            default:
                return null;
        }


        return specialFiles;
    }

    public void setTempFileLocation(String tempFileLocation) {
        this.tempFileLocation = tempFileLocation;
    }

    /**
     * Writes one line per file, in the sorted order: name, two spaces, size in bytes, two spaces,
     * last-modified time in epoch milliseconds.
     */
    private File getFileListFile(File[] files) {
        if (tempFileLocation == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            sb.append(file.getName());
            sb.append("  ");
            sb.append(file.length());
            sb.append("  ");
            sb.append(file.lastModified());
            sb.append("\n");
        }
        File rst = new File(tempFileLocation + LIST_FILE_NAME);
        try {
            if (!rst.exists() && !rst.createNewFile()) {
                return null;
            }
            // An existing list is overwritten from offset 0 and cut to the new length, so no
            // older tail remains.
            RandomAccessFile raf = new RandomAccessFile(rst, "rw");
            // getBytes encodes with the platform default charset.
            raf.write(sb.toString().getBytes());
            raf.setLength(raf.getFilePointer());
            raf.close();
        } catch (Exception e) {
            Log.e(TAG, "Error on write File.");
            return null;
        }
        return rst;
    }

    /**
     * The zip name is the source name up to its first dot, then "_", the HH_mm of its last
     * modification, and ".zip"; "main.2.log" modified at 09:30 becomes "main_09_30.zip". Returns
     * null when the folder cannot be made or an IOException occurs while writing.
     */
    private File zipFile(String rootDir, File sourceFile) {
        String sourceFileName = sourceFile.getName();
        Log.d(TAG, "zip file " + sourceFileName);
        File dir = new File(rootDir, "temp");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        String zipFileName = sourceFileName.split("\\.")[0] + "_" + formatTime(sourceFile.lastModified()) + ".zip";
        File zipFile = new File(dir, zipFileName);
        // A failed create is only logged; the FileOutputStream below creates or truncates the file
        // anyway.
        if (!zipFile.exists()) {
            try {
                zipFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ZipOutputStream zos = null;
        FileInputStream fileReader = null;

        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            zos.setLevel(Deflater.DEFAULT_COMPRESSION);

            // Returns an archive with no entries, since the finally block still closes the stream.
            if (!sourceFile.canRead()) {
                Log.d(TAG, "Cannot read " + sourceFile.getCanonicalPath() + " (maybe because of permissions)");
                return zipFile;
            }

            Log.d(TAG, "Compressing " + sourceFile.getName());
            zos.putNextEntry(new ZipEntry(sourceFileName));
            fileReader = new FileInputStream(sourceFile);

            int len;
            byte[] buff = new byte[4092];

            while ((len = fileReader.read(buff)) != -1) {
                zos.write(buff, 0, len);
            }

            // The entry is closed before the stream so its data is complete when close writes the
            // archive's directory.
            zos.closeEntry();
            zos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipFile;
    }
}
