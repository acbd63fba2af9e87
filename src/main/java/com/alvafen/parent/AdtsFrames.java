package com.alvafen.parent;

import java.io.IOException;
import java.io.InputStream;

public final class AdtsFrames {
    private AdtsFrames() {
    }

    /**
     * Each AAC frame holds 1024 samples at 48 kHz, so frame 3 starts at 3*1024*1,000,000/48,000 =
     * 64,000 us; multiplying before dividing keeps the fraction exact.
     */
    public static long timeUs(long frameIndex) {
        return frameIndex * 1024L * 1_000_000L / 48_000L;
    }

    /**
     * Returns null only at a clean end of stream; a frame cut short or not AAC-LC 48 kHz mono
     * throws instead.
     */
    public static byte[] next(InputStream input) throws IOException {
        int first = input.read();
        if (first == -1) return null;
        byte[] header = new byte[7];
        header[0] = (byte) first;
        readFully(input, header, 1, 6);
        int b1 = header[1] & 0xff;
        int b2 = header[2] & 0xff;
        int b3 = header[3] & 0xff;
        int profile = (b2 >> 6) + 1;
        int sampleRate = (b2 >> 2) & 0x0f;
        int channels = ((b2 & 0x01) << 2) | (b3 >> 6);
        int frameLength = ((b3 & 0x03) << 11)
                | ((header[4] & 0xff) << 3)
                | ((header[5] & 0xff) >> 5);
        // Protection-absent bit clear means a two-byte CRC follows the header, which is read and
        // discarded.
        int headerLength = (b1 & 0x01) == 0 ? 9 : 7;
        // Profile 2 is LC, rate index 3 is 48 kHz; only one raw block per frame is accepted.
        boolean supported = first == 0xff
                && (b1 & 0xf6) == 0xf0
                && profile == 2
                && sampleRate == 3
                && channels == 1
                && (header[6] & 0x03) == 0
                && frameLength > headerLength;
        if (!supported) {
            throw new IOException("Unsupported recording frame; expected AAC-LC 48 kHz mono");
        }
        if (headerLength == 9) {
            byte[] crc = new byte[2];
            readFully(input, crc, 0, crc.length);
        }
        byte[] payload = new byte[frameLength - headerLength];
        readFully(input, payload, 0, payload.length);
        return payload;
    }

    private static void readFully(InputStream input, byte[] buffer, int offset, int length)
            throws IOException {
        while (length > 0) {
            int read = input.read(buffer, offset, length);
            if (read < 0) {
                throw new IOException("Recording contains an incomplete AAC frame");
            }
            // Treating a zero-byte read as failure avoids spinning forever on a stream that never
            // advances.
            if (read == 0) {
                throw new IOException("Recording read interrupted");
            }
            offset += read;
            length -= read;
        }
    }
}
