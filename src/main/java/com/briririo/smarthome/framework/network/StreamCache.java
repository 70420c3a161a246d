/*
 * Reads whole input streams into single byte arrays and appends each one to a static, process-wide
 * list. cacheStream is synchronized, so appends from different threads happen one at a time.
 */
package com.briririo.smarthome.framework.network;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamCache {
    public static final String TAG = "c";
    /**
     * 缓存的数据
     */
    private static List<byte[]> cachedChunks = new ArrayList<byte[]>();

    /**
     * 缓存数据流，线程安全
     */
    public static synchronized void cacheStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                int availableEachTime = 0;
                int totalAvailableSize = 0;
                byte[] readMsg = null;
                List<byte[]> chunks = new ArrayList<byte[]>();
                // 读取所有数据，直到流结束
                while (true) {
                    // Buffers hold at least 1024 bytes; for a 1500-byte stream reporting 0
                    // available, reads return 1024, then 476 (trimmed), then -1.
                    availableEachTime = Math.max(inputStream.available(), 1024);
                    readMsg = new byte[availableEachTime];
                    int readCount = inputStream.read(readMsg);
                    if (readCount < 0) {
                        break;
                    }
                    // Short reads are trimmed so the merge below copies only real bytes.
                    if (readCount < availableEachTime) {
                        readMsg = Arrays.copyOf(readMsg, readCount);
                    }
                    totalAvailableSize += readCount;
                    chunks.add(readMsg);
                }


                byte[] emulatedMergeChunk = new byte[totalAvailableSize];
                int position = 0;
                for (byte[] chunk : chunks) {
                    int length = chunk.length;
                    System.arraycopy(chunk, 0, emulatedMergeChunk, position, length);
                    position += length;
                }
                // Only reached after the stream ends; an IOException midway drops everything read
                // so far.
                cachedChunks.add(emulatedMergeChunk);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static List<byte[]> getCachedChunks() {
        // Returns the same list that cacheStream appends to, not a copy.
        return cachedChunks;
    }

}
