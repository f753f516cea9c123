/*
 * Builds a PayloadSpec for update_engine from an A/B OTA zip: the file URL, the byte offset and
 * size of payload.bin, and the non-blank lines of payload_properties.txt. ZipFile checks the entry
 * and reads the properties. dataOffset then reads the zip's raw records again, because ZipFile
 * does not expose where an entry's data starts.
 */
package com.zenvarel.vsota.extra;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An A/B OTA package: where its stored payload.bin lies in the zip, and the lines of
 * payload_properties.txt.
 */
public class UpdateConfig {
    private static final String PAYLOAD = "payload.bin";
    private static final String PROPERTIES = "payload_properties.txt";
    private final PayloadSpec mPayloadSpec;

    private UpdateConfig(PayloadSpec payloadSpec) {
        mPayloadSpec = payloadSpec;
    }

    public PayloadSpec getPayloadSpec() {
        return mPayloadSpec;
    }

    public static UpdateConfig readDefCfg(String path) throws IOException {
        File file = new File(path);
        List<String> properties = new ArrayList<>();
        long size;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry payload = zip.getEntry(PAYLOAD);
            // The payload must be STORED, meaning uncompressed, so its bytes can be read directly
            // at an offset in the zip; a missing or deflated payload is rejected.
            if (payload == null || payload.getMethod() != ZipEntry.STORED) {
                throw new IOException("No stored " + PAYLOAD + " in " + path);
            }
            // For a stored entry this size is also the number of bytes it takes up in the file.
            size = payload.getSize();
            ZipEntry props = zip.getEntry(PROPERTIES);
            // A missing properties entry gives an empty list, not an error.
            if (props != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(zip.getInputStream(props), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed and blank ones dropped, so "FILE_SIZE=7", a blank line
                        // and "  X=1 " give the two entries "FILE_SIZE=7" and "X=1".
                        if (!line.trim().isEmpty()) properties.add(line.trim());
                    }
                }
            }
        }
        // dataOffset runs after the ZipFile is closed and opens the file again itself.
        return new UpdateConfig(PayloadSpec.newBuilder()
                .url("file://" + file.getAbsolutePath())
                .offset(dataOffset(file, PAYLOAD))
                .size(size)
                .properties(properties)
                .build());
    }

    /** The offset of an entry's data, found through the zip's central directory. */
    private static long dataOffset(File file, String name) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end-of-central-directory record is 22 bytes plus a comment of up to 0xffff
            // bytes, so it lies within the last 65557 bytes; a smaller file is read whole.
            byte[] tail = new byte[(int) Math.min(raf.length(), 0xffff + 22)];
            raf.seek(raf.length() - tail.length);
            raf.readFully(tail);
            ByteBuffer end = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            // Scans backwards for the end-record signature, starting at the last position where a
            // 22-byte record could begin.
            int eocd = tail.length - 22;
            while (eocd >= 0 && end.getInt(eocd) != 0x06054b50) eocd--;
            if (eocd < 0) throw new IOException("Not a zip: " + file);
            // In the end record, offset 10 holds the total entry count and offset 16 the start of
            // the central directory; the masks read both as unsigned.
            int count = end.getShort(eocd + 10) & 0xffff;
            raf.seek(end.getInt(eocd + 16) & 0xffffffffL);
            // Each central header has 46 fixed bytes, followed by a name, an extra field and a
            // comment, whose lengths sit at offsets 28, 30 and 32.
            byte[] header = new byte[46];
            for (int i = 0; i < count; i++) {
                raf.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] entryName = new byte[h.getShort(28) & 0xffff];
                raf.readFully(entryName);
                raf.skipBytes((h.getShort(30) & 0xffff) + (h.getShort(32) & 0xffff));
                if (name.equals(new String(entryName, StandardCharsets.UTF_8))) {
                    // Offset 42 of the central header holds where the entry's local header starts.
                    long local = h.getInt(42) & 0xffffffffL;
                    byte[] localHeader = new byte[30];
                    raf.seek(local);
                    raf.readFully(localHeader);
                    ByteBuffer l = ByteBuffer.wrap(localHeader).order(ByteOrder.LITTLE_ENDIAN);
                    // The local header has 30 fixed bytes plus its own name and extra lengths at
                    // offsets 26 and 28, which can differ from the central ones. A local header at
                    // 0 with an 11-byte name and no extra field puts the data at 41.
                    return local + 30 + (l.getShort(26) & 0xffff) + (l.getShort(28) & 0xffff);
                }
            }
            // Reached when no central entry has the exact name.
            throw new IOException(name + " not in " + file);
        }
    }
}
