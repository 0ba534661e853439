/*
 * Delivers ENABLED_VITAL_SIGNS messages to the listener's onEnabledVitalSigns on its own thread.
 * Other message types are dropped in consume before anything is posted, so the thread only ever
 * runs this callback.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.SessionEnabledVitalSigns;
import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class EnabledVitalSignsPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("enable_vital_signs_thread");

	private final SessionInfoListener listener;

	private final Handler handler;

	public EnabledVitalSignsPublisher(SessionInfoListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		if (message.getType() == SessionMessageType.ENABLED_VITAL_SIGNS) {
			handler.post(() -> dispatchEnabledVitalSigns(message));
		}
	}

	private void dispatchEnabledVitalSigns(SessionMessage message) {
		// The data is cast to SessionEnabledVitalSigns, which the session builds from
		// configuration and license values.
		listener.onEnabledVitalSigns((SessionEnabledVitalSigns) message.getData());
	}
}
