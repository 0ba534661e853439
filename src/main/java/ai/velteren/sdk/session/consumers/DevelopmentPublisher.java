/*
 * Relays SNR, ambience, PAI and measurement-start messages to a DevelopmentListener on a dedicated
 * thread. consume posts every message, and the switch on that thread calls the matching listener
 * method while ignoring other types.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.internal.MeasurementInfo;
import ai.velteren.sdk.processing.AmbienceData;
import ai.velteren.sdk.processing.PAIData;
import ai.velteren.sdk.processing.SNRData;
import ai.velteren.sdk.session.DevelopmentListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;

import android.os.Handler;
import android.os.HandlerThread;

public class DevelopmentPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("development_info_thread");

	private final DevelopmentListener listener;

	private final Handler handler;

	public DevelopmentPublisher(DevelopmentListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		handler.post(() -> dispatchInfo(message));
	}

	private void dispatchInfo(SessionMessage message) {
		// Each case casts the data to the type its message carries; a MEASUREMENT_START message
		// carries MeasurementInfo.
		switch (message.getType()) {
			case SNR_DATA:
				listener.onSNRData((SNRData) message.getData());
				break;

			case AMBIENCE_DATA:
				listener.onAmbienceData((AmbienceData) message.getData());
				break;

			case PAI_DATA:
				listener.onPAIData((PAIData) message.getData());
				break;

			case MEASUREMENT_START:
				listener.onMeasurementInfo((MeasurementInfo) message.getData());
				break;
		}
	}
}
