/*
 * Posts LICENSE_INFO messages to the listener's onLicenseInfo on its own thread. Other types are
 * dropped in consume, so nothing else is queued.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.license.LicenseInfo;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class LicenseInfoPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("license_info_thread");

	private final SessionInfoListener listener;

	private final Handler handler;

	public LicenseInfoPublisher(SessionInfoListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		if (message.getType() == SessionMessageType.LICENSE_INFO) {
			handler.post(() -> dispatchLicenseInfo(message));
		}
	}

	private void dispatchLicenseInfo(SessionMessage message) {
		// LicenseInfo carries the activation ID and the offline-measurement value taken from the
		// license result.
		listener.onLicenseInfo((LicenseInfo) message.getData());
	}
}
