/*
 * Forwards WARNING and ERROR session messages to the listener's onWarning and onError on its own
 * alerts thread, so consume returns without waiting for the listener. Every message is posted, and
 * the type check runs on that thread; other types are ignored there.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.alerts.ErrorData;
import ai.velteren.sdk.api.alerts.WarningData;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class AlertsPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("alerts_thread");

	private final SessionInfoListener listener;

	private final Handler handler;

	public AlertsPublisher(SessionInfoListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		handler.post(() -> dispatchAlert(message));
	}

	private void dispatchAlert(SessionMessage message) {
		// Data is cast by type, so a WARNING message must carry WarningData and an ERROR message
		// ErrorData.
		if (message.getType() == SessionMessageType.WARNING) {
			listener.onWarning((WarningData)message.getData());
		}
		else if (message.getType() == SessionMessageType.ERROR) {
			listener.onError((ErrorData)message.getData());
		}
	}
}
