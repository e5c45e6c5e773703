/*
 * Drives BPMNService through the example process on the shared context. The tests cover a start,
 * the async job run both through doJobWithErrorHandling and directly, a resume that reaches the
 * gateway, and a failed start and a failed job kept as BPMNError rows. A final test checks the
 * bean wiring. logOf and errorOf read the stored rows through the DAOs in a transaction, so the
 * tests check what was committed and not just the returned token.
 */
package uk.co.zaltenex.bpmn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import uk.co.zaltenex.bpmn.Token;
import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.dao.BpmnErrorDao;
import uk.co.zaltenex.bpmn.dao.BpmnLogDao;
import uk.co.zaltenex.bpmn.domain.BPMNError;
import uk.co.zaltenex.bpmn.example.Example;
import uk.co.zaltenex.bpmn.example.ExampleMessage;
import uk.co.zaltenex.bpmn.example.ExampleTask;
import uk.co.zaltenex.bpmn.exception.BPMNException;

public class BPMNServiceTest {
	static final ApplicationContext CONTEXT = Example.context();
	static final BPMNService SERVICE = CONTEXT.getBean(BPMNService.class);

	static String logOf(ExampleMessage aMessage) {
		// The log row holds UTF-8 JSON bytes, which getContentAsString decodes into a string such
		// as {"log":["receive"]}.
		return Example.inTransaction(aSession -> CONTEXT.getBean(BpmnLogDao.class).getByBpmnMessageFk(aMessage.getPk()).getContentAsString());
	}

	static String errorOf(ExampleMessage aMessage) {
		BPMNError error = Example.inTransaction(aSession -> CONTEXT.getBean(BpmnErrorDao.class).getByBpmnMessageFk(aMessage.getPk()));
		// A null here means no error row exists, which lets tests assert that nothing failed.
		return error == null ? null : error.getError();
	}

	@Test
	public void startRunsTheTaskWithTheTokenAndRecordsTheProcessOnTheMessage() {
		ExampleMessage message = Example.newMessage();
		Token token = Example.start(message, "150");
		// Only "receive" is logged, because the process stops at the async boundary before "work".
		assertEquals(List.of("receive"), token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG));
		assertEquals("alice", token.getPersistentVariable(ExampleTask.VARS.SENDER));
		ExampleMessage stored = Example.reload(message);
		// The id kept in the token matches the one stored on the message row.
		assertEquals(token.getPersistentVariable(Token.CONST.BPMN_PROCESS_INSTANCE_ID), stored.getProcessInstanceId());
		// The definition id begins with the key "example" and a colon.
		assertTrue(stored.getProcessDefId().startsWith("example:"));
		assertEquals("{\"log\":[\"receive\"]}", logOf(message));
		assertNull(errorOf(message));
	}

	@Test
	public void failedStartIsReturnedAndKeptAsOneErrorOfTheMessage() {
		ExampleMessage message = Example.newMessage();
		SERVICE.startProcess(message, "noSuchProcess", new byte[0], Map.of());
		// The same message fails twice, so the handler's lookup by foreign key must find and
		// update the first row.
		Token token = SERVICE.startProcess(message, "noSuchProcess", new byte[0], Map.of());
		// The token still carries the message pk, although no process was started.
		assertEquals(message.getPk(), token.getPersistentVariable(Token.CONST.BPMN_MESSAGE_PK));
		// the dao's uniqueResult throws if the second failure added a row
		assertTrue(errorOf(message).contains("no processes deployed with key 'noSuchProcess'"));
	}

	@Test
	public void jobWithErrorHandlingReturnsTheTokenThatCrossedTheWaitState() {
		ExampleMessage message = Example.newMessage();
		Example.start(message, "150");
		// The reload supplies the process instance id that runJob needs to find the job.
		Token token = Example.runJob(Example.reload(message));
		assertEquals(List.of("receive", "work"), token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG));
		// the payload lasted one cycle; the async task read the amount from the stored JSON
		assertNull(token.getCurrentPayload());
		// ExampleTask got no payload in the job's cycle, so it parsed the kept "150" with
		// Integer.valueOf into 150.
		assertEquals(Integer.valueOf(150), token.getPersistentVariable(ExampleTask.VARS.AMOUNT));
		assertEquals("{\"log\":[\"receive\",\"work\"]}", logOf(message));
	}

	@Test
	public void failingJobIsRecordedAsAnErrorOfTheMessage() {
		ExampleMessage message = Example.newMessage();
		// The payload "abc" makes the async task's Integer.valueOf throw a NumberFormatException.
		Example.start(message, "abc");
		// The job failure comes back as a returned token, not as an exception.
		Token token = Example.runJob(Example.reload(message));
		assertEquals(message.getPk(), token.getPersistentVariable(Token.CONST.BPMN_MESSAGE_PK));
		// getRootCauseMessage gives the short class name, a colon, then the exception's message.
		assertEquals("NumberFormatException: For input string: \"abc\"", errorOf(message));
	}

	@Test
	public void listenerUpdatesTheLogWhenAJobSucceeds() {
		ExampleMessage message = Example.newMessage();
		Example.start(message, "150");
		ManagementService managementService = CONTEXT.getBean(ManagementService.class);
		// The job runs without the wrapper. The log still gains "work", so its update does not
		// depend on doJobWithErrorHandling.
		managementService.executeJob(managementService.createJobQuery()
				.processInstanceId(Example.reload(message).getProcessInstanceId()).singleResult().getId());
		assertEquals("{\"log\":[\"receive\",\"work\"]}", logOf(message));
	}

	@Test
	public void resumeDeliversTheEventToTheDecisionTaskAndTheGatewayReadsTheToken() {
		ExampleMessage message = Example.newMessage();
		Example.start(message, "150");
		message = Example.reload(message);
		Example.runJob(message);
		// An empty payload is still non-null, so ExampleTask stores "" as PAYLOAD and replaces
		// alice with bob as SENDER. The amount stays 150 from the job.
		Token token = SERVICE.resumeProcess(message, "reply", new byte[0], Map.of("sender", "bob"));
		assertEquals(List.of("receive", "work", "decide"), token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG));
		assertEquals("bob", token.getPersistentVariable(ExampleTask.VARS.SENDER));
		// the amount over 100 takes the gateway's conditional flow
		assertEquals("large", CONTEXT.getBean(HistoryService.class).createHistoricProcessInstanceQuery()
				.processInstanceId(message.getProcessInstanceId()).singleResult().getEndActivityId());
		// The decision task adds "decide" to the stored log.
		assertEquals("{\"log\":[\"receive\",\"work\",\"decide\"]}", logOf(message));
	}

	@Test(expected = BPMNException.class)
	public void resumeThrowsWhenNothingWaitsForTheEvent() {
		ExampleMessage message = Example.newMessage();
		// Without runJob the instance has not reached the reply catch event, so the resume below
		// has nothing to deliver to.
		Example.start(message, "150");
		// the process still waits at its async job, not for the reply
		SERVICE.resumeProcess(Example.reload(message), "reply", new byte[0], Map.of());
	}

	@Test
	public void configurationGivesTheEngineServicesAndTheHolderFindsTheBeansByType() {
		// The runtime service bean is the engine's own instance, not a second copy.
		assertSame(CONTEXT.getBean(ProcessEngine.class).getRuntimeService(), CONTEXT.getBean(RuntimeService.class));
		BPMNContextHolder holder = CONTEXT.getBean(BPMNContextHolder.class);
		// The holder finds the SessionFactory, TransactionTemplate and PlatformTransactionManager
		// that ExampleConf declares by their types alone.
		assertSame(CONTEXT.getBean(SessionFactory.class), holder.getSessionFactory());
		assertSame(CONTEXT.getBean(TransactionTemplate.class), holder.getTransactionTemplate());
		assertSame(CONTEXT.getBean(PlatformTransactionManager.class), holder.getPlatformTransactionManager());
	}
}
