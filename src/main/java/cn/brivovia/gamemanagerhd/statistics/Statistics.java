/*
 * Counts named events in memory and, from a daemon thread started by the singleton's constructor,
 * periodically appends pending counts as encrypted records to .stat4 and moves that file aside by
 * renaming it to .stat4.sdi. record and its wrappers only bump the map, so data reaches disk on
 * the thread's next ten-second tick unless increment is called with now set. save keeps one
 * RandomAccessFile open across calls, using the same header-plus-records layout as DemoStatistics.
 * upload renames the data file and closes that handle, and a new upload happens only while no .sdi
 * file exists.
 */
package cn.brivovia.gamemanagerhd.statistics;

import android.content.Context;

import cn.brivovia.gamemanagerhd.BrivoViaClientApplication;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用于记录统计
 */
public class Statistics extends Thread {
    private static Statistics instance;

    private File dataFile, uploadFile;
    private long lastUploadTime;
    /**
     * Two minutes in milliseconds, compared against lastUploadTime from System.currentTimeMillis.
     */
    private final int flushIntervalMs = 2 * 60 * 1000;
    private String prefix = "Statis";
    private boolean running = false;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

    private RandomAccessFile raf;

    /**
     * Because the thread starts here, getInstance both creates the singleton and launches its
     * background loop.
     */
    private Statistics(Context context) {
        dataFile = new File(context.getFilesDir(), ".stat4");
        uploadFile = new File(context.getFilesDir(), ".stat4.sdi");
        instance = this;
        setDaemon(true);
        start();
    }

    public static synchronized Statistics getInstance() {
        if (instance == null) {
            instance = new Statistics(BrivoViaClientApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    public static synchronized void record(String client) {
        if (instance == null) {
            instance = Statistics.getInstance();
        }
        instance.increment(client, false);
    }

    /**
     * Records a key a web page hands over through the JS bridge.
     */
    public static void addStat(String client) {
        record(client);
    }

    /**
     * Uses the same key format as DemoStatistics.recordWithArgs: client plus exactly three
     * backtick-separated args, for example ("dl", 5) gives "dl`5``".
     */
    public static synchronized void recordWithArgs(String client, Object... args) {
        StringBuilder builder = new StringBuilder(client);
        for (int i = 0; i < 3; i++) {
            builder.append("`");
            if (args != null && i < args.length) {
                final String valueStr = String.valueOf(args[i]);
                builder.append(valueStr);
            }
        }
        record(builder.toString());
    }

    public void increment(String client, boolean now) {
        final Integer count = counts.get(client);
        if (count == null) {
            counts.put(client, 1);
        } else {
            counts.put(client, count + 1);
        }

        // With now set, counts are written at once. The file is then moved aside if it has data
        // and no earlier upload file is waiting, skipping the two-minute interval check.
        if (now) {
            if (counts.size() > 0) {
                save();
            }

            if (dataFile.length() > 0 && !uploadFile.exists()) {
                upload();
            }
        }
    }

    @Override
    public void run() {
        // Thread.start already throws on a second call, so this flag only matters if run is
        // invoked directly.
        if (running)
            // one instance only
            return;
        running = true;

        while (true) {
            // save every 10 seconds
            try {
                sleep(10 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current sleep short; the loop carries on.
                e.printStackTrace();
            }
            if (counts.size() > 0) {
                save();
            }

            // upload at most every two minutes, when there is data and no pending upload file
            if ((lastUploadTime == 0 || lastUploadTime + flushIntervalMs < System.currentTimeMillis())
                    && dataFile.length() > 0 && !uploadFile.exists()) {
                upload();
            }
        }
    }

    /**
     * Synchronized with save, so the rename and close cannot interleave with a write in progress.
     */
    private synchronized void upload() {
        lastUploadTime = System.currentTimeMillis();

        // Nulling raf after closing makes the next save open a fresh .stat4 at the original path,
        // starting again at offset 4.
        CommonUtil.renameFile(dataFile.getAbsolutePath(), uploadFile.getAbsolutePath());
        if (raf != null) {
            try {
                raf.close();
                raf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * file format：<br>
     * header: insert pos (4 bytes)<br>
     * records appended at insert pos: data length (4 bytes) + encrypted data<br>
     * ...<br>
     */
    private synchronized void save() {
        int byteNum, offset;
        try {
            // The handle is reused between saves until upload closes it.
            if (raf == null) {
                raf = new RandomAccessFile(dataFile, "rw");
            }
            byteNum = offset = 4;
            // Same header rule as DemoStatistics: a file of four bytes or fewer counts as new, so
            // records start at offset 4; otherwise the stored insert position is reused.
            if (raf.length() > 4) {
                raf.seek(0);
                offset = byteNum = raf.readInt(); // read previous offset value
            }
            if (byteNum > 4) {
                raf.seek((long) byteNum);
            } else {
                raf.seek(4L);
            }

            buffer.reset();
            // Removing during iteration is allowed by ConcurrentHashMap's key-set view. Each key
            // is written as a UTF-8 length-prefixed string followed by its varint count.
            for (String client : ((AbstractMap<String, Integer>) counts).keySet()) {
                final int count = counts.remove(client);
                writeString(buffer, client);
                writeVarint(buffer, count);
            }
            byte[] bytes = buffer.toByteArray();

            // encrypt bytes
            byte[] encryptBytes = CommonUtil.encryptBytes(bytes);
            raf.writeInt(encryptBytes.length);
            raf.write(encryptBytes);

            // update new offset
            raf.seek(0);
            // For example, with 28 in the header and a 16-byte batch, the record goes at 28 and
            // the header becomes 28 + 4 + 16 = 48.
            raf.writeInt(offset + 4 + encryptBytes.length);

            // force flush
            raf.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes from the lowest seven bits up, with the high bit set on all bytes except the last.
     * 127 is one byte, and 128 becomes 0x80 0x01.
     */
    private void writeVarint(OutputStream os, int value) throws IOException {
        if (value <= 0x7F) {
            os.write(value);
        } else if (value <= 0x3FFF) {
            os.write(value & 0x7F | 0x80);
            os.write(value >>> 7);
        } else if (value <= 0x1FFFFF) {
            os.write(value & 0x7F | 0x80);
            os.write(value >>> 7 & 0x7F | 0x80);
            os.write(value >>> 14);
        } else if (value <= 0xFFFFFFF) {
            os.write(value & 0x7F | 0x80);
            os.write(value >>> 7 & 0x7F | 0x80);
            os.write(value >>> 14 & 0x7F | 0x80);
            os.write(value >>> 21);
        } else {
            os.write(value & 0x7F | 0x80);
            os.write(value >>> 7 & 0x7F | 0x80);
            os.write(value >>> 14 & 0x7F | 0x80);
            os.write(value >>> 21 & 0x7F | 0x80);
            os.write(value >>> 28 & 0x7F);
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters, so a two-character Chinese key is
     * prefixed with 6.
     */
    private void writeString(OutputStream os, String str) {
        try {
            byte[] bytes = str.getBytes("utf-8");
            writeVarint(os, bytes.length);
            os.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
