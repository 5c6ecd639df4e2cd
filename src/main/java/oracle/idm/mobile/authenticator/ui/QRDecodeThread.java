package oracle.idm.mobile.authenticator.ui;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import oracle.idm.mobile.authenticator.R;

/**
 * Thread that handles all work of decoding of QRCode image from the camera.
 *
 */
final class QRDecodeThread implements Runnable, Camera.PreviewCallback {

	private static final String TAG = QRDecodeThread.class.getSimpleName();

	// set to false once a frame has been handed to the decoder
	private boolean frameRequested = false;

	// reference back to the parent activity
	private final QRCaptureActivity captureActivity;

	// handler used on this thread for decoding.
	private Handler handler;
	private final CountDownLatch handlerReady;

	private final Camera camera;
	private final byte[] previewBuffer;
	private final int previewWidth;
	private final int previewHeight;

	// true while decoder thread should continue to run
	private boolean running;

	QRDecodeThread(QRCaptureActivity captureActivity, Camera camera) {
		this.captureActivity = captureActivity;
		this.camera = camera;
		Camera.Size parameterSize = camera.getParameters().getPreviewSize();
		previewHeight = parameterSize.height;
		previewWidth = parameterSize.width;
		int yLength = previewHeight * previewWidth;
		// A preview frame needs width*height*3/2 bytes, e.g. 640x480 gives 460800.
		int frameLength =  yLength * 3 / 2;
		previewBuffer = new byte[frameLength];
		running = true;
		handlerReady = new CountDownLatch(1);
	}

	// get the handler for the thread, waiting until it has been created
	private Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			// no-op
		}
		return handler;
	}

	// starts the preview on the decoder thread
	void startPreview() {
		Message msg = getHandler().obtainMessage(R.id.msg_start_preview);
		msg.sendToTarget();
	}

	// quits the decoder thread's looper
	void quitLooper() {
		Message msg = getHandler().obtainMessage(R.id.msg_quit_decode_looper);
		msg.sendToTarget();
	}

	@Override
    public void onPreviewFrame(byte[] data, Camera camera) {

		if (running) {
			Message msg = getHandler().obtainMessage(R.id.msg_decode_frame, data);
			msg.sendToTarget();
			// The single buffer is given back to the camera only after decoding, so one frame is
			// decoded at a time.
			frameRequested = false;
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler must be built after Looper.prepare so it binds to this thread.
		handler = new DecodeHandler();
		handlerReady.countDown();
		Looper.loop();
	}

	// a handler to process all messages which require decoder thread processing
	private final class DecodeHandler extends Handler {
		// allows just the encoded format of interest for decoding
		private final Map<DecodeHintType, Object> decodeHints;

		DecodeHandler() {
			decodeHints = new EnumMap<>(DecodeHintType.class);
			decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
		}

		@Override
		public void handleMessage(Message message) {
			// Returning quickly to make sure we avoid any trailing messages
			if (!running) {
				return;
			}
			switch (message.what) {
				case R.id.msg_start_preview:
					// kicks start of a series of buffer messages for decoder
					camera.setPreviewCallbackWithBuffer(QRDecodeThread.this);
					camera.addCallbackBuffer(previewBuffer);
					break;

				case R.id.msg_decode_frame:
					decodeFrame((byte[]) message.obj);
					break;

				case R.id.msg_frame_decode_error:
					// continue iterating over the frames after
					// each failure of a frame to decode
					camera.addCallbackBuffer(previewBuffer);
					break;

				case R.id.msg_frame_decode_succeeded: {
					// hand the result to the activity on its UI thread
					final Result rawResult = (Result) message.obj;
					captureActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							captureActivity.handleScanResult(rawResult);
						}
					});
					break;
				}

				case R.id.msg_quit_decode_looper:
					// stop this thread
					running = false;
					Looper.myLooper().quit();
					break;
			}
		}

		private void decodeFrame(byte[] data) {
			// Scale 1 means the full frame is decoded; top and left then come out as 0.
			double widthScale = 1/1.0;
			double heightScale = 1/1.0;
			int width = (int) (previewWidth / widthScale);
			int height = (int) (previewHeight / heightScale);
			int top = previewHeight - height;
			int left = previewWidth - width;

			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth,
					previewHeight, left / 2, top / 2, width, height, false);

			BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
			Result rawResult = null;
			try {
				rawResult = new QRCodeReader().decode(bitmap, decodeHints);
			} catch (ReaderException re) {
				// frame could not be decoded; reported below
			}

			Handler handler = getHandler();
			Message message;
			if (rawResult == null) {
				message = handler.obtainMessage(R.id.msg_frame_decode_error);
			} else {
				Log.i(TAG, "Decode succeeded");
				message = handler.obtainMessage(R.id.msg_frame_decode_succeeded, rawResult);
			}
			message.sendToTarget();
		}
	}
}
