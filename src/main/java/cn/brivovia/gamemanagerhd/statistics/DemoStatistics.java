/*
 * Counts named events in memory and, on every record, appends the pending counts as one encrypted
 * record to .demostat4 in the app's files directory. The static record, recordEvent and
 * recordWithArgs methods all funnel into the lazily created singleton's increment, which bumps the
 * count and calls flush. flush opens the file, drains the map, encodes each key as a
 * length-prefixed UTF-8 string followed by a varint count, encrypts the batch with CommonUtil,
 * appends it, updates the header and closes the file.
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
 * 演示统计：计数累积后加密追加写入 .demostat4 文件
 */
public class DemoStatistics {
    private static DemoStatistics instance;

    private File dataFile;

    private String prefix = "DemoStatis";
    private RandomAccessFile raf;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

    private DemoStatistics(Context context) {
        dataFile = new File(context.getFilesDir(), ".demostat4");
        instance = this;
    }

    public static synchronized DemoStatistics getInstance() {
        if (instance == null) {
            instance = new DemoStatistics(BrivoViaClientApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Holds the class lock across the increment and the file write it triggers, so calls through
     * record write one at a time.
     */
    public static synchronized void record(String client) {
        if (instance == null) {
            instance = DemoStatistics.getInstance();
        }
        instance.increment(client);
    }

    public static void recordEvent(String client) {
        record(client);
    }

    public static synchronized void recordWithArgs(String client, Object... args) {
        // Always appends exactly three backtick-separated fields and leaves missing ones empty.
        // For example, ("dl", 5) gives "dl`5``" and a null args array gives "dl```"; args past the
        // third are ignored.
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

    private void increment(String client) {
        final Integer count = counts.get(client);
        if (count == null) {
            counts.put(client, 1);
        } else {
            counts.put(client, count + 1);
        }
        flush();
    }

    /**
     * file format：<br>
     * header: insert pos (4 bytes)<br>
     * records appended at insert pos: data length (4 bytes) + encrypted data<br>
     * ...<br>
     */
    private synchronized void flush() {
        int byteNum, offset;
        try {
            // The file is opened fresh on each call and closed in the finally block.
            raf = new RandomAccessFile(dataFile, "rw");
            byteNum = offset = 4;
            // A file of four bytes or fewer has no usable header, so writing starts right after
            // the header at offset 4.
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
            // ConcurrentHashMap's key-set view allows removal during iteration, so each key is
            // written once with the count it held when removed.
            for (String client : ((AbstractMap<String, Integer>) counts).keySet()) {
                final int count = counts.remove(client);
                writeString(buffer, client);
                writeVarint(buffer, count);
            }
            byte[] bytes = buffer.toByteArray();

            byte[] encryptBytes = CommonUtil.encryptBytes(bytes);
            raf.writeInt(encryptBytes.length);
            raf.write(encryptBytes);

            // update new offset
            raf.seek(0);
            // The header becomes the end of the new record. For example, a first 20-byte encrypted
            // batch written at 4 sets it to 4 + 4 + 20 = 28, where the next record starts.
            raf.writeInt(offset + 4 + encryptBytes.length);

            // force flush
            raf.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtil.closeQuietly(raf);
        }
    }

    /**
     * Little-endian base-128: seven bits per byte, with the high bit set on every byte but the
     * last. For example, 300 becomes 0xAC 0x02.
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
