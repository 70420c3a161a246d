/*
 * Shows a camera device's live or recorded video stream in a view inside a FrameLayout and drives
 * the device commands that switch between the two modes. setup builds the view and a decoding
 * Player, which also becomes the frame sink; startLive or startPlayback must follow it, since both
 * use that player. Each start call chains asynchronous commands, and only the last success
 * callback starts the player and queues a VideoReceiver on a single-thread executor. The receiver
 * pulls frames from AVAPIs and forwards those whose stream tag matches playState. stop(connection)
 * sends the matching stop command, shuts the executor down and cleans the channel buffers.
 */
package com.briririo.cameramodule.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.briririo.player.FileRecordPlayer;
import com.briririo.player.Player;
import com.briririo.player.SurfacePlayer;
import com.briririo.api.AudioEncoderCallBack;
import com.briririo.api.SurfaceCallback;
import com.briririo.common.log.AppLogger;
import com.briririo.cameramodule.callback.CommandCallback;
import com.briririo.cameramodule.callback.FrameListener;
import com.briririo.cameramodule.callback.ResultCallback;
import com.briririo.cameramodule.callback.StatusCallback;
import com.briririo.cameramodule.camera.ByteUtils;
import com.briririo.cameramodule.camera.DeviceConnection;
import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.cameramodule.manager.IOTCManager;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.cameramodule.util.RandomStringUtils;
import com.tutk.IOTC.AVAPIs;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoPlayer implements SurfaceCallback {

	private SurfaceView surfaceView;

	private CTextureView textureView;

	private int sessionId;

	private int viewWidth;

	private int viewHeight;

	private int streamIndex;

	/**
	 * Static, so one random key is made on first use and reused by every instance for the life of
	 * the process.
	 */
	private static String sessionKey;
	
	/**
	 * Volatile because the receiver thread reads it on each loop pass while the UI thread clears
	 * it in stop, the start methods and onSurfaceDestroyed.
	 */
	private volatile boolean isReceiving;

	/**
	 * These stream type bytes go into TimeBytePacket; liveType is also used in the packets that
	 * leave playback.
	 */
	private byte liveType = 1;

	private byte playbackType = 2;

	private byte extraType = 3;

	private Context context;

	private long playbackTime;

	/**
	 * -1 means no stream, 0 means live and 1 means playback; the receiver forwards only frames
	 * whose header byte 14 equals this value.
	 */
	private int playState;

	/**
	 * Last resolution byte seen in a frame header; -1 makes the receiver drop frames until the
	 * next I-frame sets it again.
	 */
	private int resolution;

	private final int unsetValue = -1;

	private String deviceUid;

	private boolean useFileRecorder;

	private ExecutorService receiveExecutor;

	private FrameListener frameListener;

	private FrameLayout container;

	private Player player;

	public VideoPlayer(String deviceUid) {
		// The constructor marks receiving as on; setup then clears it, so a receiver only runs
		// after a start call succeeds.
		playState = -1;
		resolution = -1;
		isReceiving = true;
		this.deviceUid = deviceUid;
	}

	public void setup(Context context, boolean runSoft, FrameLayout container,
			FrameListener frameListener, int width, int height) {
		this.context = context;
		this.useFileRecorder = runSoft;
		this.frameListener = frameListener;
		playState = -1;
		isReceiving = false;
		viewWidth = width;
		viewHeight = height;
		// A second setup call takes the old view out of the previous container and releases the
		// old player before new ones are made.
		if (textureView != null) {
			if (this.container != null) {
				this.container.removeView(textureView);
			}
			player.release();
		}
		this.container = container;
		createPlayer(context);
	}

	private void createPlayer(Context context) {
		// useFileRecorder false builds a FileRecordPlayer that also gets the capture path; true
		// builds a SurfacePlayer. Both get the same settings: a buffer of 12582912 bytes (12 ×
		// 1024 × 1024), 15 fps, a queue of 3 and 2 decoders.
		if (!useFileRecorder) {
			textureView = new CTextureView(context);
			// The height is 14/48 of viewHeight in integer math, so a 960 px height gives 280 px.
			textureView.setLayoutParams(new LayoutParams(viewWidth,
					(viewHeight * 14) / 48));
			player = new FileRecordPlayer(context);
			player.setMode(0).setBufferSize(12582912).setFrameRate(15).setQueueSize(3).setDecoderCount(2)
					.setSurfaceCallback(this);
			String filePath = FileUtils.getAppDcimFilePath(context, deviceUid,
					"captrue.jpg");
			((FileRecordPlayer) player).setCapturePath(filePath);
			((FileRecordPlayer) player).setTextureView(textureView);
			container.addView(textureView);
		} else {
			textureView = new CTextureView(context);
			textureView.setLayoutParams(new LayoutParams(viewWidth,
					(viewHeight * 14) / 48));

			player = new SurfacePlayer();
			player.setMode(0).setBufferSize(12582912).setFrameRate(15).setQueueSize(3).setDecoderCount(2)
					.setSurfaceCallback(this);
			((SurfacePlayer) player).setTextureView(textureView);
			container.addView(textureView);
		}
		// The player itself is the frame sink that VideoReceiver feeds through onFrame.
		frameCallback = player;
	}

	public void startLive(final DeviceConnection connection,
			final StatusCallback callback) {
		// Clearing the flag first lets a receiver still running leave its loop, so the
		// single-thread executor can run the new one after it.
		isReceiving = false;
		sessionId = connection.getChannelId();
		IOTCManager.executors.execute(new Runnable() {
			@Override
			public void run() {
				// The video buffer is cleaned on the shared executor, so it can run at the same
				// time as the commands below.
				AVAPIs.avClientCleanVideoBuf(connection.getChannelId());
			}
		});

		// Coming from playback, a 45089 command with the current time in seconds (milliseconds /
		// 1000) and liveType is sent first. The live chain goes on only if it succeeds; a failure
		// reports false and starts nothing.
		if (playState == 1) {
			playState = 0;
			connection.getAudioController().removeCommand(45089);

			final byte[] btPacket = IOContolRef.TimeBytePacket.build(Calendar
					.getInstance().getTimeInMillis() / 1000, liveType);
			connection.getAudioController().sendCommand(
					connection.getChannelId(),
					45089,
					45089, btPacket,
					new CommandCallback() {
						@Override
						public int onSuccess(int cmdId, String cmdData,
								int channelId, byte[] cmdBuffer) {
							AppLogger.debug("\u505c\u6b62\u56de\u653e\u89c6\u9891\u6d41\u6210\u529f");
							prepareLive(connection, callback);
							return -1;
						}

						@Override
						public void onFailure(String cmdNumber) {
							AppLogger.debug("\u505c\u6b62\u56de\u653e\u89c6\u9891\u6d41\u5931\u8d25");
							if (callback != null) {
								callback.onResult(false);
							}
						}
					});
		} else {
			prepareLive(connection, callback);
		}
	}

	private void prepareLive(final DeviceConnection connection,
			final StatusCallback callback) {
		// The key is sent with command 45115. The live start below follows on success and failure
		// alike, so a failed key command does not stop the stream.
		if (TextUtils.isEmpty(sessionKey)) {
			sessionKey = RandomStringUtils.randomString(16);
		}

		final byte[] sessionKeyBytes = sessionKey.getBytes();
		connection.getAudioController().sendCommand(
				connection.getChannelId(),
				45115,
				45115, sessionKeyBytes,
				new CommandCallback() {
					@Override
					public int onSuccess(int cmdId, String cmdData,
							int channelId, byte[] cmdBuffer) {
						final byte[] byteArray = new byte[12];
						playState = 0;
						sendStartLive(connection, callback, byteArray);
						return -1;
					}

					@Override
					public void onFailure(String cmdNumber) {
						final byte[] byteArray = new byte[12];
						playState = 0;
						sendStartLive(connection, callback, byteArray);
					}
				});
	}

	private void sendStartLive(final DeviceConnection connection,
			final StatusCallback callback, byte[] byteArray) {
		AppLogger.debug("\u53d1\u9001\u5f00\u542f\u5b9e\u65f6\u89c6\u9891\u6d41\u547d\u4ee4");
		connection.getAudioController().sendCommand(
				connection.getChannelId(),
				45091,
				45091, byteArray,
				new CommandCallback() {
					@Override
					public int onSuccess(int cmdId, String cmdData,
							int channelId, byte[] cmdBuffer) {
						AppLogger.debug("\u5f00\u542f\u5b9e\u65f6\u89c6\u9891\u6d41\u6210\u529f");
						// The order matters: playState 0 must be set before frames arrive, or the
						// receiver drops them as having the wrong tag. The player must be started
						// before receiving begins. cmdId becomes the receiver's AV index.
						playState = 0;
						resetResolution();
						player.start();
						startReceiving(cmdId);
						if (callback != null) {
							callback.onResult(true);
						}
						return -1;
					}

					@Override
					public void onFailure(String cmdNumber) {
						AppLogger.debug("\u5f00\u542f\u5b9e\u65f6\u89c6\u9891\u6d41\u5931\u8d25");
						if (callback != null) {
							callback.onResult(false);
						}
					}
				});
	}

	public void startPlayback(final DeviceConnection connection,
			final long targetTime, final ResultCallback callback) {
		isReceiving = false;
		sessionId = connection.getChannelId();
		AppLogger.debug("StartPlayBackShow Clear Commands");
		IOTCManager.executors.execute(new Runnable() {
			@Override
			public void run() {
				AVAPIs.avClientCleanVideoBuf(connection.getChannelId());
				AppLogger.debug("StartPlayBackShow Clean VideoBuffer");
			}
		});

		// When live (state 0), command 45092 with twelve zero bytes is sent first and playback is
		// requested only on its success. playState is set to 1 at once, so live frames still in
		// flight are dropped.
		if (playState == 0) {
			playState = 1;
			final byte[] byteArray = new byte[12];
			connection.getAudioController().sendCommand(
					connection.getChannelId(),
					45092,
					45092, byteArray,
					new CommandCallback() {
						@Override
						public int onSuccess(int cmdId, String cmdData,
								int channelId, byte[] cmdBuffer) {
							AppLogger.debug("\u505c\u6b62\u5b9e\u65f6\u89c6\u9891\u6d41\u6210\u529f");
							sendStartPlayback(connection, targetTime, callback);
							return -1;
						}

						@Override
						public void onFailure(String cmdNumber) {
							AppLogger.debug("\u505c\u6b62\u5b9e\u65f6\u89c6\u9891\u6d41\u5931\u8d25");
							if (callback != null) {
								callback.onResult(false, -1);
							}
						}
					});
		} else {
			sendStartPlayback(connection, targetTime, callback);
		}
	}

	private void sendStartPlayback(final DeviceConnection connection,
			final long targetTime, final ResultCallback callback) {
		// The playback request goes on sessionId, which startPlayback set to this connection's
		// channel.
		playState = 1;
		connection.getAudioController().removeCommand(45089);
		playbackTime = targetTime;
		final byte[] btPacket = IOContolRef.TimeBytePacket.build(targetTime,
				playbackType);
		connection.getAudioController().sendCommand(
				sessionId,
				45089,
				45089,
				btPacket, new CommandCallback() {
					@Override
					public int onSuccess(int cmdId, String cmdData,
							int channelId, byte[] cmdBuffer) {
						AppLogger.debug("\u5f00\u542f\u56de\u653e\u89c6\u9891\u6d41\u6210\u529f");
						playState = 1;
						resetResolution();
						player.start();
						startReceiving(cmdId);
						if (callback != null) {
							boolean result = true;
							// Reply byte 5 decides the result (0 means success) and byte 4 is
							// passed on as the second callback argument; the player and receiver
							// are started even when byte 5 is nonzero.
							final byte status = cmdBuffer[5];
							final byte recordState = cmdBuffer[4];
							AppLogger.debug("\u89c6\u9891\u6d41\u56de\u653e\u72b6\u6001\u7801 \uff1a "
									+ status);
							if (status == 0) {
								result = true;
							} else {
								result = false;
							}
							callback.onResult(result,
									(int) recordState);
						}
						return -1;
					}

					@Override
					public void onFailure(String cmdNumber) {
						AppLogger.debug("\u5f00\u542f\u56de\u653e\u89c6\u9891\u6d41\u5931\u8d25");
						if (callback != null) {
							callback.onResult(false, -1);
						}
					}
				});
	}

	private void startReceiving(final int avIndex) {
		isReceiving = true;
		// A new executor is made only when none exists or stop has shut the last one down;
		// otherwise the receiver queues behind any that is still running.
		if (receiveExecutor == null || receiveExecutor.isShutdown()) {
			receiveExecutor = Executors.newSingleThreadExecutor();
			AppLogger.info("====Start new Thread to Receive Data=====");
		}
		receiveExecutor.execute(new VideoReceiver(avIndex));
	}

	/**
	 * Pulls frames for one AV index until isReceiving is cleared or the session ends. Header bytes
	 * used: 2 is the frame type (1 is an I-frame), 4-7 the timestamp, 8-11 the device's zone
	 * offset, 13 the resolution and 14 the stream tag. The one-element arrays are out parameters of
	 * avRecvFrameData2.
	 */
	class VideoReceiver implements Runnable {
		private int avIndex;
		/**
		 * Frames go into this fixed 356000-byte buffer; onFrame gets the length that
		 * avRecvFrameData2 writes to outBufSize[0].
		 */
		private int BUF_SIZE = 356000;
		private int HEADER_SIZE = 16;
		private int iFrame = 1;
		private int[] frameNumber = new int[1];
		private byte[] headerBuf = new byte[HEADER_SIZE];
		private byte[] frameBuf = new byte[BUF_SIZE];
		private int[] frameLength = new int[1];
		private int[] frameInfoLength = new int[1];
		private int[] outBufSize = new int[1];
		private byte[] tempBuf = new byte[4];

		public VideoReceiver(int channel) {
			avIndex = channel;
		}

		@Override
		public void run() {
			AppLogger.info("\u5f00\u542f\u89c6\u9891\u63a5\u6536VideoReceiveRunnable");
			int lastError = 0;
			while (isReceiving) {
				final int result = AVAPIs.avRecvFrameData2(avIndex, frameBuf,
						BUF_SIZE, outBufSize, frameLength, headerBuf,
						HEADER_SIZE, frameInfoLength, frameNumber);
				// The type is read before the result is checked, so on an error it is the type
				// from the last header written.
				final byte type = headerBuf[2];

				// -20012 is retried after 10 ms; shutdownNow in stop interrupts this sleep.
				if (result == -20012) {
					try {
						Thread.sleep(10L);
					} catch (final InterruptedException ie) {
						AppLogger.info(ie.getMessage());
						// interrupted by shutdownNow(): stop receiving
						break;
					}
				} else if (result == -20014) {
					if (type == iFrame) {
						AppLogger.info("Lost video is I Frame");
					}
					// After a lost or incomplete frame the resolution is unset, so later frames
					// are skipped until an I-frame arrives, since P-frames cannot be decoded
					// without it.
					resolution = -1;
					AppLogger
							.info("Lost video frame number :" + frameNumber[0]);
				} else if (result == -20013) {
					AppLogger.info("Incomplete video frame number :"
							+ frameNumber[0]);
					if (type == iFrame) {
						AppLogger.debug("Lost video is I Frame");
					}
					resolution = -1;
				} else {
					if (result == -20015) {// 通道关闭
						AppLogger.info("AV_ER_SESSION_CLOSE_BY_REMOTE");
						break;
					} else if (result == -20016) {// 超时关闭连接
						AppLogger.info("AV_ER_REMOTE_TIMEOUT_DISCONNECT");
						break;
					} else if (result == -20010) {// 会话不可用
						AppLogger.info("Session cant be used anymore");
						break;
					}
					// A negative result is handled once and then skipped while it repeats. If
					// -20019 comes twice, the first pass records it and reaches the result <= 0
					// skip, and the second does nothing. Positive results always differ from the
					// stored value, since only negatives are stored.
					if (lastError != result) {
						if (result < 0) {
							lastError = result;
						}

						final byte newResolution = headerBuf[13];
						// Example: resolution is -1 after a loss and byte 13 reads 2; P-frames are
						// skipped and the next I-frame sets resolution to 2 and is forwarded.
						if (resolution != newResolution) {
							if (type != iFrame) {
								continue;
							} else {
								resolution = newResolution;
								AppLogger.info("\u5f53\u524d\u89c6\u9891\u5206\u8fa8\u7387:" + resolution);
							}
						}

						// tempBuf is reused for both 4-byte fields, so each copy must come just
						// before its read.
						System.arraycopy(headerBuf, 4, tempBuf, 0, 4);
						final int timestamp = ByteUtils.bytesToInt(tempBuf);
						System.arraycopy(headerBuf, 8, tempBuf, 0, 4);
						final float zoneOffset = ByteUtils.readInt(tempBuf, 0);
						final byte dataVersion = headerBuf[14];

						// Headers are parsed before this check, but only frames with a positive
						// result reach the sinks.
						if (result <= 0) {
							continue;
						}

						// Checked again because stop may have cleared the flag while
						// avRecvFrameData2 was blocking.
						if (isReceiving) {
							// The tag check drops frames from the mode just left: after a switch
							// to playback (state 1), frames still tagged 0 are not passed on.
							if (frameCallback != null
									&& dataVersion == playState) {
								frameCallback.onFrame(frameBuf, outBufSize[0],
										dataVersion, timestamp, newResolution);
							}

							if (frameListener != null
									&& dataVersion == playState) {
								frameListener.onDataReceived(timestamp, zoneOffset,
										dataVersion, newResolution,
										frameNumber[0]);
							}
						}
					}
				}
			}
			AppLogger.info("\u9000\u51fa\u89c6\u9891\u63a5\u6536VideoReceiveRunnable");
		}
	}

	public void stop(final DeviceConnection connection) {
		isReceiving = false;
		// Stop commands are sent only when the connection state is 1; otherwise only the local
		// receiver and buffers are torn down.
		if (connection.getConnectionState() == 1) {
			if (playState == 0) {
				connection.getAudioController().sendCommand(sessionId,
						45092,
						45092,
						new byte[12], new CommandCallback() {
							@Override
							public int onSuccess(int cmdId, String cmdData,
									int channelId, byte[] cmdBuffer) {
								AppLogger.debug("\u505c\u6b62\u5b9e\u65f6\u89c6\u9891\u6d41\u6210\u529f");
								playState = -1;
								resetResolution();
								return -1;
							}

							@Override
							public void onFailure(String cmdNumber) {
								resetResolution();
								AppLogger.debug("\u505c\u6b62\u5b9e\u65f6\u89c6\u9891\u6d41\u5931\u8d25");
							}
						});
			} else if (playState == 1) {
				// Playback is left with the same 45089 packet that startLive sends, with the
				// current time and liveType. playState becomes -1 only on success, but the
				// resolution is reset either way.
				final byte[] btPacket = IOContolRef.TimeBytePacket.build(
						Calendar.getInstance().getTimeInMillis() / 1000,
						liveType);
				connection.getAudioController().sendCommand(connection.getChannelId(),
						45089,
						45089, btPacket,
						new CommandCallback() {
							@Override
							public int onSuccess(int cmdId, String cmdData,
									int channelId, byte[] cmdBuffer) {
								AppLogger.debug("\u505c\u6b62\u56de\u653e\u89c6\u9891\u6d41\u6210\u529f");
								playState = -1;
								resetResolution();
								return -1;
							}

							@Override
							public void onFailure(String cmdNumber) {
								resetResolution();
								AppLogger.debug("\u505c\u6b62\u56de\u653e\u89c6\u9891\u6d41\u5931\u8d25");
							}
						});
			}
		}
		
		try {
			if(receiveExecutor != null && !receiveExecutor.isShutdown()) {
				// shutdownNow interrupts the receiver's sleep so its loop breaks. If it has not
				// ended within 500 ms, shutdownNow is called again and the method returns without
				// waiting further.
				receiveExecutor.shutdownNow();
				if(!receiveExecutor.awaitTermination(500, java.util.concurrent.TimeUnit.MILLISECONDS)) {
					receiveExecutor.shutdownNow();
				}
			}
		} catch(Exception e) {
			// Also reached if awaitTermination throws InterruptedException.
			receiveExecutor.shutdownNow();
			AppLogger.info(e.toString());
		}
		
		IOTCManager.executors.execute(new Runnable() {
			@Override
			public void run() {
				// avClientCleanBuf is used here, not the video-only clean used by the start
				// methods.
				AVAPIs.avClientCleanBuf(connection.getChannelId());
				AppLogger.debug("Stop video Stream clean buffer");
			}
		});
	}

	public void resetResolution() {
		// Only the FileRecordPlayer setup unsets the resolution; with SurfacePlayer a restarted
		// stream keeps the last value and need not wait for an I-frame.
		if (!useFileRecorder) {
			resolution = unsetValue;
		}
	}

	@Override
	public void onSurfaceDestroyed() {
		// The view reference is dropped too, so getFrameBitmap then returns null and saveSnapshot
		// does nothing.
		isReceiving = false;
		if (textureView != null) {
			textureView = null;
		}
		AppLogger.debug("Surface destroy Clean Video Buffer");
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setStreamIndex(int index) {
		streamIndex = index;
	}

	public void applyLayout(int screenOrientation) {
		// Orientation 2 swaps width and height; orientation 1 uses the full parent width and the
		// 14/48 height. surfaceView takes precedence when set, and any other value changes
		// nothing.
		if (screenOrientation == 2) {
			if (surfaceView != null) {
				surfaceView.setLayoutParams(new LayoutParams(viewHeight,
						viewWidth));
			} else if (textureView != null) {
				textureView.setLayoutParams(new LayoutParams(viewHeight,
						viewWidth));
			}
		} else if (screenOrientation == 1) {
			if (surfaceView != null) {
				surfaceView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, (viewHeight * 14) / 48));
			} else if (textureView != null) {
				textureView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, (viewHeight * 14) / 48));
			}
		}
	}

	public void saveSnapshot(Context context) {
		if (textureView != null) {
			// Playback is paused first so the saved frame matches what stays on screen.
			pausePlayback();

			String bmpPath = FileUtils.getAppDcimFilePath(context, deviceUid,
					"captrue.jpg");

			final Bitmap bitmap = textureView.getBitmap();
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			// One int per pixel, so a 1280 × 720 frame needs 921600 entries.
			int[] resultPixs = new int[width * height];
			textureView.getBitmap().getPixels(resultPixs, 0, width, 0, 0,
					width, height);
			// an all-black frame is not saved
			boolean sameFlag = true;
			for (int pos = 0; pos < resultPixs.length; pos++) {
				// -16777216 is opaque black in ARGB (0xFF000000).
				if (resultPixs[pos] != -16777216) {
					sameFlag = false;
					break;
				}
			}
			if (!sameFlag) {
				// This writes to the same DCIM file name that createPlayer gives FileRecordPlayer
				// as its capture path.
				FileUtils.saveBitmap(bmpPath, bitmap);
			}
		}
	}

	public Bitmap getFrameBitmap() {
		if (textureView == null) {
			return null;
		} else {
			return textureView.getBitmap();
		}
	}

	public int getPlayState() {
		return playState;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public void pausePlayback() {
		// Only the player is paused; the receiver keeps pulling frames.
		player.setPaused(true);
	}

	public TextureView getTextureView() {
		return textureView;
	}

	@Override
	public void onSurfaceCreated() {
	}

	@Override
	public void onSurfaceChanged() {
	}

	@Override
	public void onSurfaceUpdated() {
	}

	// 新的数据回调callBack
	private AudioEncoderCallBack.FrameCallback frameCallback;

	// The names the screens call these methods by.
	public void initVideoView(Context context, boolean runSoft, FrameLayout container, FrameListener frameListener, int width, int height) { setup(context, runSoft, container, frameListener, width, height); }
	public void startPreview(Context context, boolean runSoft, FrameLayout container, FrameListener frameListener, int width, int height) { setup(context, runSoft, container, frameListener, width, height); }
	public TextureView getVideoView() { return getTextureView(); }
	public void startLiveStream(DeviceConnection connection, StatusCallback callback) { startLive(connection, callback); }
	/**
	 * This runs the full live start, including the command from playback when playState is 1.
	 */
	public void queryStreamState(DeviceConnection connection, StatusCallback callback) { startLive(connection, callback); }
	public void resetBuffer(int resolution) { setResolution(resolution); }
	public int getStreamMode() { return getPlayState(); }
	public Bitmap getSnapshot() { return getFrameBitmap(); }
	public void stopStream(DeviceConnection connection) { stop(connection); }
	public void stopPreview(DeviceConnection connection) { stop(connection); }
	/**
	 * The orientation argument is passed to applyLayout, so only the view's layout changes.
	 */
	public void setVolume(int screenOrientation) { applyLayout(screenOrientation); }
	// Called as the live view is left: the last picture becomes the device's tile picture.
	public void stopAudio(Context context) { saveSnapshot(context); }
	/**
	 * Like pausePlayback, this sends no device command and leaves playState as it is.
	 */
	public void stopPlayback() { pausePlayback(); }

	/**
	 * Ends the receiver loop only, as a screen is left; the device's stream is stopped by
	 * stop(connection).
	 */
	public void stop() {
		isReceiving = false;
	}
}
