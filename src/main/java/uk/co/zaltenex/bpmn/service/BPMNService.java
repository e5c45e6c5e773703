/*
 * Drives process instances for stored messages: starting one, resuming one at a message event, and
 * running a job. Each runs in its own transaction, with failures passed to the context's exception
 * handler instead of thrown. A Token carries the payload, headers and message into the engine as
 * the BPMN_TOKEN variable. After each run, the per-thread token held by ServiceTask is cleared.
 * updateBPMNMessage then writes the instance ids and task log back to the message row in a second
 * transaction, at most once per token.
 */
package uk.co.zaltenex.bpmn.service;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.Job;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

import uk.co.zaltenex.bpmn.ServiceTask;
import uk.co.zaltenex.bpmn.Token;
import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.dao.BpmnLogDao;
import uk.co.zaltenex.bpmn.domain.BPMNLog;
import uk.co.zaltenex.bpmn.domain.BPMNMessage;
import uk.co.zaltenex.bpmn.exception.BPMNException;

@Service
public final class BPMNService {
	@Resource
	ApplicationContext mApplicationContext;
	@Resource
	RuntimeService mRuntimeService;
	@Resource
	RepositoryService mRepositoryService;
	@Resource
	HistoryService mHistoryService;
	@Resource
	ManagementService mManagementService;
	@Resource
	BPMNContextHolder mBpmnContextHolder;
	@Resource
	BpmnLogDao mBpmnLogDao;

	/**
	 * The token is built before the transaction, so it still reaches the handler and
	 * updateBPMNMessage when the start fails. Engine errors are handled, not propagated, and the
	 * same token is returned either way.
	 */
	public Token startProcess(BPMNMessage aBPMNMessage,String aProcessName,byte[] aPayload,
			Map<String,Object> aHeaders) {
		Token token = new Token();
		token.setCurrentPayload(aPayload);
		token.setCurrentHeaders(aHeaders);
		token.setBPMNMessage(aBPMNMessage);

		try {
			mBpmnContextHolder.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(final TransactionStatus status) {
					mRuntimeService.startProcessInstanceByKey(aProcessName,
							Collections.singletonMap(Token.CONST.BPMN_TOKEN.name(),token));
				}
			});
		} catch (Exception aEx) {
			// The return inside catch still runs the finally block first, so on failure the thread
			// token is also cleared and the message updated.
			mBpmnContextHolder.getBPMNExceptionHandler().handleException(token,aEx);
			return token;
		} finally {
			ServiceTask.THREAD_TOKEN.remove();
			updateBPMNMessage(token);
		}
		return token;
	}

	public Token doJobWithErrorHandling(String aJobId,TransactionCallback aTransactionCallback) {
		Job job = mManagementService
			.createJobQuery()
			.jobId(aJobId)
			.singleResult();

		Token token = null;
		try {
			// Whatever the callback runs sets ServiceTask's thread-local token. That token is read
			// in finally, after success or handling, and then removed so later work on this thread
			// does not see it.
			mBpmnContextHolder.getTransactionTemplate().execute(aTransactionCallback);
		} catch (Exception aEx) {
			mBpmnContextHolder.getBPMNExceptionHandler().handleException(ServiceTask.THREAD_TOKEN.get(),aEx);
		} finally {
			token = ServiceTask.THREAD_TOKEN.get();
			ServiceTask.THREAD_TOKEN.remove();
			updateBPMNMessage(token);

		}
		return token;
	}

	public Token resumeProcess(final BPMNMessage aBPMNMessage,final String aMessageEvent,
			byte[] aPayload,Map<String,Object> aHeaders) {

		// When no waiting execution or stored token is found, this throws BPMNException before any
		// transaction starts. Because it is outside the try, that exception reaches the caller.
		Pair<Token,Execution> tokenAndExecution = getTokenAndExecution(aBPMNMessage,aMessageEvent);
		final Token token = tokenAndExecution.getLeft();
		final Execution execution = tokenAndExecution.getRight();

		// The stored token is given the new payload, headers and message, then passed back in as
		// the variable, so the resumed path sees them.
		token.setCurrentPayload(aPayload);
		token.setCurrentHeaders(aHeaders);
		token.setBPMNMessage(aBPMNMessage);

		try {
			mBpmnContextHolder.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(final TransactionStatus status) {
					mRuntimeService.messageEventReceived(aMessageEvent,execution.getId(),
							Collections.singletonMap(Token.CONST.BPMN_TOKEN.name(),token));
				}
			});
		} catch (Exception aEx) {
			mBpmnContextHolder.getBPMNExceptionHandler().handleException(token,aEx);
			return token;
		} finally {
			ServiceTask.THREAD_TOKEN.remove();
			updateBPMNMessage(token);
		}
		return token;
	}

	private Pair<Token,Execution> getTokenAndExecution(BPMNMessage aBPMNMessage,String aMessageEvent) {
		// singleResult expects at most one execution of this instance subscribed to that message
		// name, and the engine throws if it finds more than one.
		Execution execution = mRuntimeService.createExecutionQuery().processInstanceId(
				aBPMNMessage.getProcessInstanceId()).messageEventSubscriptionName(aMessageEvent)
			.singleResult();
		if (execution==null) {
			throw new BPMNException(String.format(
					"Unable to find execution of process instance id: %s and Event: %s",
					aBPMNMessage.getProcessInstanceId(),aMessageEvent));
		}

		Token token = (Token) mRuntimeService.getVariable(execution.getId(),Token.CONST.BPMN_TOKEN.name());
		if (token==null) {
			throw new BPMNException(String.format(
					"No token available for process instance id: %s and Event: %s and execution %s ",
					aBPMNMessage.getProcessInstanceId(),aMessageEvent,execution.getId()));
		}
		return Pair.of(token,execution);
	}

	/**
	 * Loads the message entity by the class name and primary key held in the token, copies the
	 * process instance and definition ids onto it, rewrites its log, and saves both in one
	 * transaction. The flag is set only after the transaction returns, so a failed write leaves it
	 * unset and a later call tries again.
	 */
	protected void updateBPMNMessage(Token aToken) {
		// the flag makes sure the message and its log are written only once per token
		if (aToken.getNonPersistentVariable(Token.CONST.BPMN_LOG_WRITTEN)==null) {
			mBpmnContextHolder.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {

				@Override
				protected void doInTransactionWithoutResult(final TransactionStatus aTransactionStatus) {
					Session currentSession = mBpmnContextHolder.getSessionFactory().getCurrentSession();
					Class<?> clazz = null;
					try {
						clazz = Class.forName(
								aToken.getPersistentVariable(Token.CONST.BPMN_MESSAGE_CLASS));
					} catch (Exception aEx) {
						throw new BPMNException(aEx);
					}
					BPMNMessage bpmnMessage = (BPMNMessage) currentSession.get(clazz,
							aToken.getPersistentVariable(Token.CONST.BPMN_MESSAGE_PK));
					bpmnMessage.setProcessInstanceId(
							aToken.getPersistentVariable(Token.CONST.BPMN_PROCESS_INSTANCE_ID));
					bpmnMessage.setProcessDefId(
							aToken.getPersistentVariable(Token.CONST.BPMN_PROCESS_DEF_ID));

					writeLog(aToken,bpmnMessage);
					currentSession.saveOrUpdate(bpmnMessage);
				}
			});
			aToken.setNonPersistentVariable(Token.CONST.BPMN_LOG_WRITTEN,true);

		}
	}

	private void writeLog(Token aToken,BPMNMessage aBPMNMessage) {
		// The log row is fetched or created by the message's pk. Its content is then replaced
		// entirely with the token's task log, for example {"log":["start","taskA"]}.
		BPMNLog bpmnLog = mBpmnLogDao.getOrCreateLog(aBPMNMessage.getPk());
		List<String> taskLog = aToken.getPersistentVariable(
				Token.CONST.BPMN_TASK_LOG);
		Gson gson = mBpmnContextHolder.getGson();
		Map<String,Object> logMap = new HashMap<>();
		logMap.put("log",taskLog);
		bpmnLog.setContentFromString(gson.toJson(logMap));
		mBpmnLogDao.saveOrUpdate(bpmnLog);

	}

}
