/*
 * Routes PPG device messages to a PPGDeviceInfoListener on a dedicated thread. Battery messages
 * carry an Integer level and device-info messages carry PPGDeviceInfo. Each type is posted to its
 * own dispatch method, and every other type is dropped in consume.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.ppg_device_scanner.PPGDeviceInfo;
import ai.velteren.sdk.api.session.ppg_device.PPGDeviceInfoListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class PPGDeviceInfoPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("session_ppg_device_info_thread");

	private final PPGDeviceInfoListener listener;

	private final Handler handler;

	public PPGDeviceInfoPublisher(PPGDeviceInfoListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		if (message.getType() == SessionMessageType.PPG_DEVICE_BATTERY) {
			handler.post(() -> dispatchBatteryLevel(message));
		}
		else if (message.getType() == SessionMessageType.PPG_DEVICE_INFO) {
			handler.post(() -> dispatchDeviceInfo(message));
		}
	}

	private void dispatchBatteryLevel(SessionMessage message) {
		// Unboxing applies only if the listener takes an int; a null Integer would then throw on
		// this thread.
		listener.onPPGDeviceBatteryLevel((Integer)message.getData());
	}

	private void dispatchDeviceInfo(SessionMessage message) {
		listener.onPPGDeviceInfo((PPGDeviceInfo)message.getData());
	}
}
