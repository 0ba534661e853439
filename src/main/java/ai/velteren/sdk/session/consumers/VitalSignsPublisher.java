/*
 * Delivers live vital signs and final results to a VitalSignsListener on a dedicated thread.
 * consume posts every message, and the type is checked on that thread. Final results are delivered
 * only when the measurement finished without an error code.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.vital_signs.VitalSign;
import ai.velteren.sdk.api.vital_signs.VitalSignsListener;
import ai.velteren.sdk.session.MeasurementResults;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class VitalSignsPublisher implements SessionMessageConsumer  {

	private final HandlerThread thread = new HandlerThread("vital_signs_thread");

	private final VitalSignsListener listener;

	private final Handler handler;

	public VitalSignsPublisher(VitalSignsListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		handler.post(() -> dispatchVitalSigns(message));
	}

	private void dispatchVitalSigns(SessionMessage message) {
		if (message.getType() == SessionMessageType.VITAL_SIGN) {
			listener.onVitalSign((VitalSign)message.getData());
		}
		else if (message.getType() == SessionMessageType.FINAL_RESULTS) {
			MeasurementResults measurementResults = (MeasurementResults)message.getData();
			// A non-null error means the measurement was stopped by an error, so its results are
			// not reported at all.
			if (measurementResults.getMeasurementError() == null) {
				listener.onFinalResults(measurementResults.getVitalSignsResults());
			}
		}
	}
}
