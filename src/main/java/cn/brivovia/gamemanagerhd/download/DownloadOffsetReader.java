/*
 * Reads the binary ".apk.cfg" file kept next to a download record's target file and works out a
 * byte count from its piece table. The file name is built the same way as the download path in
 * DownloadTaskHelper.createDownloadRecord, with ".cfg" added. The contents are read through a
 * read-only memory map as big-endian longs.
 */
package cn.brivovia.gamemanagerhd.download;

import android.content.Context;

import cn.brivovia.gamemanagerhd.pojo.DownloadRecord;
import cn.brivovia.gamemanagerhd.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class DownloadOffsetReader {
    public static long[] readDownloadOffsets(Context context, DownloadRecord dr) {
        long totalFileSize = 0;

        File apkDir = CommonUtil.getApkDir(context);
        if(apkDir == null)
            return null;

        String apkDirName = apkDir.toString();

        String cfgFileName = CommonUtil.getSharedBuilder().append(apkDirName).append('/')
                .append(dr.pkgName).append('.').append(dr.versionCode)
                .append('_').append(dr.id).append(".apk.cfg").toString();

        File file = new File(cfgFileName);
        if(file.exists())
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cfgFileName);

                // 配置文件：[0]分片数，[1]返回的第二个值，[2]文件总大小，之后每两个值为一个分片的起止偏移
                LongBuffer lb = fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()).asLongBuffer();
                // A missing, unreadable or too-short file ends in the catch and yields null. A
                // piece count of zero or less also yields null.
                int nPiece = (int)lb.get(0);
                if(nPiece > 0) {
                    totalFileSize = lb.get(2);
                    for(int i=0;i<nPiece;++i) {
                        int index = 3+i*2;
                        long startOffset = lb.get(index);
                        long endOffset = lb.get(index+1);

                        long startRange = startOffset;
                        long endRange = endOffset;
                        // Subtracts each piece's span from the stored total. For example, a total
                        // of 1000 with pieces 0–300 and 500–800 gives 1000−300−300 = 400, which is
                        // returned together with the value at index 1.
                        totalFileSize -= (endRange - startRange);
                    }
                    return new long[]{totalFileSize,lb.get(1)};
                } else {
                    return null;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                CommonUtil.closeQuietly(fis);
            }
        }

        return null;
    }
}
