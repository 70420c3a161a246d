/*
 * Wraps one AudioTrack for streamed PCM playback and one AudioRecord for capture, plus call-mode
 * and speaker switching on the system AudioManager, behind a single lazily created instance.
 * initPlayback and initCapture each build their device only while the field is null and start it
 * at once, so a second init reuses the running device and ignores new parameters. writeAudio
 * gathers two 640-byte chunks into one 1280-byte block before handing it to the track, and
 * readAudio pulls captured bytes. stopPlayback and stopCapture release the devices and clear the
 * fields so the next init builds fresh ones.
 */
package com.briririo.cameramodule.manager;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.briririo.common.log.AppLogger;

public class AudioDevice {

    protected AudioTrack audioTrack;
    protected AudioRecord audioRecord;
    /**
     * Single shared instance; its AudioManager and headset flag come from the Context passed on
     * the first getInstance call, and later Contexts are ignored.
     */
    private static AudioDevice instance;
    /**
     * Read once from AudioManager in the constructor; afterwards only setSpeakerphone writes it,
     * and setCommunicationMode reads it to decide on the speaker.
     */
    private boolean wiredHeadsetOn = false;
    private AudioManager audioManager;
    private AudioDevice(Context context) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();
    }


    /* size should be 1280 for playback*/
    private byte[] buffer = new byte [1280];
    /**
     * Write offset into buffer; writeAudio keeps it at 0 or 640, marking whether the first half of
     * the block is already filled.
     */
    int bufferPos = 0;
    /**
     * Synchronized so two threads racing on the first call cannot each construct an instance.
     */
    public static synchronized AudioDevice getInstance(Context context){
        if(instance == null){
            instance = new AudioDevice(context);
        }
        return instance;
    }
    /* The audio playback initialization */
    public int initPlayback(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames, boolean useMusicStream) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame are channels times bytes per sample, e.g. stereo 16-bit gives 2 * 2 = 4.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);
        // Playback goes to the voice-call stream unless useMusicStream asks for the music stream.
        int streamType = AudioManager.STREAM_VOICE_CALL;
        if(useMusicStream){
            streamType = AudioManager.STREAM_MUSIC ;
        }

        // An existing track is kept as is, so the requested rate, format and size apply only when
        // no track exists yet.
        if (audioTrack == null) {
            AppLogger.debug("SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

            // use at least the minimum buffer size
            desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

            // desiredFrames was raised to the platform minimum rounded up to whole frames: a
            // 3530-byte minimum with 4-byte frames gives (3530 + 3) / 4 = 883 frames, so the track
            // buffer is 883 * 4 = 3532 bytes.
            audioTrack = new AudioTrack(streamType, sampleRate,
                    channelConfig, audioFormat, desiredFrames * frameSize,
                    AudioTrack.MODE_STREAM);

            // fail if the track is not initialized
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                // A track that fails to initialize is released and the field cleared, so a later
                // call can retry; -1 reports the failure.
                AppLogger.error("Failed during initialization of Audio Track");
                audioTrack.release();
                audioTrack = null;
                return -1;
            }
            // Started immediately so writeAudio can stream into it without a separate start call.
            audioTrack.play();
        }

        // Logs the track's actual settings; when an existing track was reused, the frame count
        // shown is the caller's unadjusted request.
        AppLogger.info("SDL audio: got " + ((audioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (audioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");
        return 0;
    }

    /* write the pcm-format audio data */
    public void writeAudio(byte[] buff) {
        //collect 1280 bytes before writing to audioTrack
        System.arraycopy(buff,0,buffer,bufferPos,640);
        // The 640-byte copy above needs buff to hold at least 640 bytes, else arraycopy throws. A
        // call with bufferPos 0 fills the first half and returns with bufferPos 640; the next
        // fills the second half, resets bufferPos to 0 and goes on to write the whole 1280-byte
        // block.
        if(bufferPos < 640){
            bufferPos += 640;
            return;
        }else {
            bufferPos = 0;
        }
        // This check comes after buffering, so chunks keep alternating halves while no track
        // exists and each completed block is then dropped.
        if(audioTrack == null){
            AppLogger.error("Attempted to make audio call with uninitialized audio!");
            return;
        }
        int ret = 0;
        int curPos = 0;
        // AudioTrack.write may accept fewer bytes than offered, so curPos advances by each count
        // until all 1280 bytes are written.
        while (curPos < buffer.length) {
            ret = audioTrack.write(buffer, curPos, buffer.length - curPos);
            // Zero means nothing was taken: wait 3 ms and retry the same offset; a negative error
            // code abandons the rest of the block.
            if( ret <= 0 ){
                if( ret == 0 ){
                    try {
                        Thread.sleep(3);
                        AppLogger.error("=======Audio Track write is sleep======");
                    } catch (InterruptedException e) {
                        // On interrupt the status is restored and the rest of the buffer dropped.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                AppLogger.info("SDL audio: error return from write(byte)");
                return;
            }
            curPos += ret;
        }
    }

    /* The audio recording initialization*/
    public int initCapture(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        AppLogger.info("SDL capture: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // use at least the minimum buffer size
        desiredFrames = Math.max(desiredFrames, (AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        // Unlike initPlayback, desiredFrames is raised to the minimum before this check, so the
        // logged count is the adjusted one even when an existing recorder is reused.
        if (audioRecord == null) {
            // Captures from the voice-communication source with a buffer of desiredFrames *
            // frameSize bytes.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    channelConfig, audioFormat, desiredFrames * frameSize);

            // fail if the recorder is not initialized
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // A recorder that fails to initialize is released and cleared so a later call can
                // retry; -1 reports the failure.
                AppLogger.error("Failed during initialization of AudioRecord");
                audioRecord.release();
                audioRecord = null;
                return -1;
            }
            // Recording starts at once, so readAudio can pull data right after a successful init.
            audioRecord.startRecording();
        }

        AppLogger.info("SDL capture: got " + ((audioRecord.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (audioRecord.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        return 0;
    }

    /* read the pcm-format audio data */
    public int readAudio(byte[] buffer, boolean isBlocking) {
        // Returns the count from AudioRecord.read, which may be a negative error code, or 0 when
        // no recorder exists.
        if(audioRecord != null) {
            // The mode-taking read overload exists from API 23; older releases use the
            // three-argument form, which blocks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return audioRecord.read(buffer, 0, buffer.length,isBlocking ? AudioRecord.READ_BLOCKING:AudioRecord.READ_NON_BLOCKING);
            }else
                return audioRecord.read(buffer, 0, buffer.length);
        }
        return 0;
    }

    /**
     * True selects MODE_NORMAL and leaves the speaker alone; false selects MODE_IN_COMMUNICATION
     * and turns the speakerphone on when wiredHeadsetOn is false.
     */
    public void setCommunicationMode(boolean on) {
        if (on) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if(!wiredHeadsetOn){
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * The speaker changes only while the mode is MODE_IN_COMMUNICATION: true turns it off and
     * false turns it on. The argument is stored in wiredHeadsetOn whatever the mode, so it also
     * steers later setCommunicationMode calls.
     */
    public void setSpeakerphone(boolean ouath) {
        if (ouath) {
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setSpeakerphoneOn(false);
            }
        } else {
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setSpeakerphoneOn(true);
            }
        }
        wiredHeadsetOn = ouath;
    }

    /**
     * Acts only from MODE_IN_COMMUNICATION, returning to MODE_NORMAL with the speaker off; in any
     * other mode nothing changes.
     */
    public void restoreAudioMode() {
        if(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION){
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /* stop and release the audio playback */
    public void stopPlayback() {
        // Stop and release sit in separate try blocks so a throwing stop still lets release run;
        // the field is cleared either way so initPlayback builds a new track.
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch(Exception e) {
                AppLogger.error(e.toString());
            }

            try {
                audioTrack.release();
            }
            catch(Exception e) {
                AppLogger.error(e.toString());
            }
            audioTrack = null;
        }
    }

    /* stop and release the audio recording */
    public void stopCapture() {
        // As in stopPlayback, release is attempted even if stop throws, and the cleared field lets
        // initCapture create a new recorder.
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            }
            catch(Exception e) {

            }

            try {
                audioRecord.release();
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
            audioRecord = null;
        }
    }
}
