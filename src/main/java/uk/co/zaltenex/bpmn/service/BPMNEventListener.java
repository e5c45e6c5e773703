/*
 * Prints every engine event. After a job succeeds, it reads the token variable from that event's
 * execution and passes it to the BPMN service, which persists the message and its log. Both
 * services are fetched from the Spring context on first use and then cached in fields.
 */
package uk.co.zaltenex.bpmn.service;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.springframework.context.ApplicationContext;

import uk.co.zaltenex.bpmn.Token;

public class BPMNEventListener implements ActivitiEventListener {
	
	ApplicationContext mApplicationContext;
	private BPMNService mLazyBpmnService;
	private RuntimeService mLazyRuntimeService;

	public BPMNEventListener(ApplicationContext aApplicationContext) {
		mApplicationContext = aApplicationContext;
	}

	public void onEvent(ActivitiEvent aActivitiEvent) {
		System.out.println("Event:" + aActivitiEvent.getType() + "\tThread id: "
				+ Thread.currentThread().getId()  + "\tInstance id: " + aActivitiEvent.getProcessInstanceId());
		switch (aActivitiEvent.getType()) {
			case JOB_EXECUTION_SUCCESS:
				Token token = getRuntimeService().getVariable(aActivitiEvent.getExecutionId(), Token.CONST.BPMN_TOKEN.name(),
						Token.class);
				getBpmnService().updateBPMNMessage(token);
				break;
		}
	}

	
	private RuntimeService getRuntimeService() {
		if (mLazyRuntimeService==null) {
			mLazyRuntimeService=mApplicationContext.getBean(RuntimeService.class);
		}
		return mLazyRuntimeService;
	}

	private BPMNService getBpmnService() {
		if (mLazyBpmnService==null) {
			mLazyBpmnService=mApplicationContext.getBean(BPMNService.class);
		}
		return mLazyBpmnService;
	}

	/**
	 * Returning false makes the engine log and swallow exceptions thrown by onEvent instead of
	 * failing the operation that fired the event.
	 */
	public boolean isFailOnException() {
		
		return false;
	}

}
