/*
 * Engine service-task delegate that forwards execution to the ServiceTask bean named by the
 * injected decisionTaskBean field. The name is cleared after every execution, including failed
 * ones.
 */
package uk.co.zaltenex.bpmn.service;

import javax.annotation.Resource;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.el.FixedValue;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import uk.co.zaltenex.bpmn.ServiceTask;

@Service("BPMNDecisionServiceTaskDelegation")
public final class DecisionServiceDelegation implements JavaDelegate {
	@Resource
	ApplicationContext mApplicationContext;

	// the delegate is a shared bean, so the injected field value is kept per thread
	final static ThreadLocal<String> mDecisionBeanName = new ThreadLocal<String>();

	/**
	 * The engine calls this setter with the field's fixed expression, and the expression text
	 * becomes the bean name for this thread's next execution.
	 */
	public void setDecisionTaskBean(FixedValue aValue) {
		mDecisionBeanName.set(aValue.getExpressionText());
	}

	public void execute(DelegateExecution aDelegateExecution) throws Exception {
		try {
			// Lookup is by name and type, so a name with no matching ServiceTask bean makes Spring
			// throw before any task runs.
			ServiceTask serviceTask = mApplicationContext.getBean(mDecisionBeanName.get(),ServiceTask.class);
			serviceTask.execute(aDelegateExecution);
		} finally {
			mDecisionBeanName.remove();
		}
	}

}
