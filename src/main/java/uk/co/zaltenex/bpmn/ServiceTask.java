package uk.co.zaltenex.bpmn;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.apache.commons.lang3.StringUtils;

import uk.co.zaltenex.bpmn.context.BPMNContextHolder;

/**
 * Contract for BPMN when called by Activiti.
 */
public abstract class ServiceTask implements JavaDelegate{
	@Resource RuntimeService 		mRuntimeService;
	@Resource BPMNContextHolder	    mBPMNContextHolder;
	
	/**
	 * Set on every execute so code run from doProcess on the same thread can reach the token
	 * without it being passed in.
	 */
	public static ThreadLocal<Token> THREAD_TOKEN = new ThreadLocal<>();

	/**
	 * Executes the service task. BPMN will automatically call the implementing subclass passing this activity through the arguments.
	 */
	public final void execute(DelegateExecution aExecution) throws Exception {
		System.out.println("Service task thread: " + Thread.currentThread().getId());
		// The token must already be a process variable. If it is missing, updateProcessKeys throws
		// NullPointerException.
		Token token = (Token) aExecution.getVariable(Token.CONST.BPMN_TOKEN.name());
		THREAD_TOKEN.set(token);
		updateProcessKeys(token, aExecution);
		logTask(aExecution, token);
		doProcess(aExecution, token);
		// Written back after doProcess so the task's persistent changes are stored on the
		// execution. If doProcess throws, the token is not written back.
		aExecution.setVariable(Token.CONST.BPMN_TOKEN.name(), token);
	}
	
	/**
	 * Concrete Implementation will form the actual business logic of the process.
	 */
	public abstract void doProcess(DelegateExecution aExecution, Token aPayload) throws Exception;

	public final void updateProcessKeys(Token aToken, DelegateExecution aExecution) {
		// Set only once, so later tasks, including ones inside called subprocesses, keep the
		// top-level ids. The cast requires the execution to be an ExecutionEntity.
		if(StringUtils.isBlank(aToken.getPersistentVariable(Token.CONST.BPMN_PROCESS_INSTANCE_ID))) {
			// Walk up to the outermost process so the keys refer to the top-level instance
			ExecutionEntity topLevelProcess = (ExecutionEntity) aExecution;
			while(topLevelProcess.getSuperExecution() != null) topLevelProcess = topLevelProcess.getSuperExecution();
			aToken.setPersistentVariable(Token.CONST.BPMN_PROCESS_INSTANCE_ID, topLevelProcess.getProcessInstanceId());
			aToken.setPersistentVariable(Token.CONST.BPMN_PROCESS_DEF_ID, topLevelProcess.getProcessDefinitionId());
		}
	}

	@SuppressWarnings("unchecked" )
	private final void logTask(DelegateExecution aExecution, Token aToken) {
		// Adds one activity id per task run. The list is set again because its stored JSON is
		// taken only when set.
		List<String> log = aToken.getPersistentVariable(Token.CONST.BPMN_TASK_LOG);
		if(log == null) log = new ArrayList<String>();
		log.add(aExecution.getCurrentActivityId());
		aToken.setPersistentVariable(Token.CONST.BPMN_TASK_LOG, log);
	}
}
