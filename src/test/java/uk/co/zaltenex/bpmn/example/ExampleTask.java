package uk.co.zaltenex.bpmn.example;

import java.nio.charset.StandardCharsets;

import org.activiti.engine.delegate.DelegateExecution;
import org.springframework.stereotype.Component;

import uk.co.zaltenex.bpmn.ServiceTask;
import uk.co.zaltenex.bpmn.Token;

/**
 * The application's task. A cycle that brings a message keeps its payload and sender; a task
 * after the async boundary has neither and reads the amount from the kept payload.
 */
@Component("exampleTask")
public class ExampleTask extends ServiceTask {
	public enum VARS { PAYLOAD, SENDER, AMOUNT }

	@Override
	public void doProcess(DelegateExecution aExecution, Token aToken) {
		byte[] payload = aToken.getCurrentPayload();
		if (payload != null) {
			aToken.setPersistentVariable(VARS.PAYLOAD, new String(payload, StandardCharsets.UTF_8));
			aToken.setPersistentVariable(VARS.SENDER, aToken.getCurrentHeader("sender"));
		} else {
			String kept = aToken.getPersistentVariable(VARS.PAYLOAD);
			aToken.setPersistentVariable(VARS.AMOUNT, Integer.valueOf(kept));
		}
	}
}
