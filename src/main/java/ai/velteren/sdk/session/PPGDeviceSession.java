package ai.velteren.sdk.session;

import ai.velteren.sdk.api.session.Session;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.ppg_data.PPGDataProducer;
import ai.velteren.sdk.processing.SDKProcessor;
import ai.velteren.sdk.session.dispatcher.SessionMessageDispatcher;
import ai.velteren.sdk.session.prerequisites.SessionPrerequisite;

/**
 * An implementation of the {@link Session session} interface, which invokes the vital signs measurement and reporting pipeline
 * based on input from PPG device sensor data producer.
 */
class PPGDeviceSession extends BaseSession implements Session {

  /**
   * All behavior lives in BaseSession; this class only supplies the Session interface for a PPG
   * device data producer.
   */
  PPGDeviceSession(PPGDataProducer ppgDataProducer, SDKProcessor processor,
                   SessionMessageDispatcher dispatcher, SessionPrerequisite prerequisite,
                   VitalSignsPPGDeviceSessionConfiguration configuration) {
    super(ppgDataProducer, processor, dispatcher, prerequisite, configuration);
  }

  /**
   * These overrides only widen the protected BaseSession methods to public so that the class
   * satisfies the Session interface.
   */
  @Override
  public SessionState getState() {
    return super.getState();
  }

  @Override
  public void start(long timeoutInSeconds) {
    super.start(timeoutInSeconds);
  }

  @Override
  public void stop() {
    super.stop();
  }

  @Override
  public void terminate() {
    super.terminate();
  }
}
