package com.briririo.api;

/**
 * G.711 u-law to and from 16-bit little-endian PCM, one sample per u-law byte.
 */
public class JNINativeDecode {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Decodes the first length bytes and hands the PCM (2 * length bytes) to audioDecode.
     */
    public static void g711ToPCM(byte[] g711, int length, AudioEncoderCallBack callBack) {
        byte[] pcm = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            int u = ~g711[i] & 0xff;
            int t = (((u & 0x0f) << 3) + BIAS) << ((u & 0x70) >> 4);
            int sample = (u & 0x80) != 0 ? BIAS - t : t - BIAS;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        callBack.audioDecode(pcm);
    }

    /**
     * Encodes the first length bytes of PCM (length / 2 samples) and hands the u-law bytes to
     * audioEncode.
     */
    public static void pcmToG711u(byte[] pcm, int length, AudioEncoderCallBack callBack) {
        byte[] g711 = new byte[length / 2];
        for (int i = 0; i < g711.length; i++) {
            int sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            int sign = (sample >> 8) & 0x80;
            if (sign != 0) {
                sample = -sample;
            }
            sample = Math.min(sample, CLIP) + BIAS;
            int exponent = 7;
            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (sample >> (exponent + 3)) & 0x0f;
            g711[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        callBack.audioEncode(g711);
    }
}
