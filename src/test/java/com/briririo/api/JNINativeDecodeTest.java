package com.briririo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JNINativeDecodeTest {

    private byte[] encoded;
    private byte[] decoded;

    private final AudioEncoderCallBack callBack = new AudioEncoderCallBack() {
        @Override
        public void audioEncode(byte[] g711Data) {
            encoded = g711Data;
        }

        @Override
        public void audioDecode(byte[] pcmData) {
            decoded = pcmData;
        }
    };

    /**
     * AudioController sends each 640-byte capture (320 little-endian samples) as u-law, and the
     * receiving side hands the decoded PCM to AudioDevice.writeAudio, which takes 640 bytes.
     */
    @Test
    public void aCapturedChunkSurvivesTheRoundTripWithinULawSteps() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short sample = (short) (i == 0 ? -32768 : 30000 * Math.sin(i / 10.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        JNINativeDecode.pcmToG711u(pcm, pcm.length, callBack);
        assertEquals(320, encoded.length);
        JNINativeDecode.g711ToPCM(encoded, encoded.length, callBack);
        assertEquals(640, decoded.length);
        for (int i = 1; i < 320; i++) {
            int in = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int out = (short) ((decoded[2 * i] & 0xff) | (decoded[2 * i + 1] << 8));
            // u-law keeps about 4 bits of mantissa: the step is at most 1/16 of the value
            assertTrue(i + ": " + in + " -> " + out, Math.abs(in - out) <= Math.abs(in) / 16 + 8);
        }
        // full scale is clipped to the largest u-law level
        assertEquals(-32124, (short) ((decoded[0] & 0xff) | (decoded[1] << 8)));
        // silence is 0xff on the wire and 0 again after decoding
        JNINativeDecode.pcmToG711u(new byte[2], 2, callBack);
        assertEquals((byte) 0xff, encoded[0]);
        JNINativeDecode.g711ToPCM(encoded, 1, callBack);
        assertEquals(0, decoded[0] | decoded[1]);
    }
}
