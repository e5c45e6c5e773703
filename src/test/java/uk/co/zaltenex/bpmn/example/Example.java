/*
 * Shares one Spring context built from ExampleConf and helpers that the example and both test
 * classes call. inTransaction runs a piece of work in the context's TransactionTemplate against
 * the current Hibernate session; newMessage and reload use it to save a message and read it back.
 * start and runJob drive BPMNService. runJob reads the process instance id from the message, so it
 * must be given a reloaded message. main chains the steps in order and ends by writing an HTML
 * page that joins the viewer script, the diagram JSON and the history JSON.
 */
package uk.co.zaltenex.bpmn.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Function;

import org.activiti.engine.ManagementService;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;

import uk.co.zaltenex.bpmn.Token;
import uk.co.zaltenex.bpmn.service.BPMNFrontendService;
import uk.co.zaltenex.bpmn.service.BPMNService;

/**
 * Runs a message through the example's process the way an application would: start, the async
 * job, the reply, a start that fails, and a page that draws the diagram with its history.
 */
public final class Example {
	static AnnotationConfigApplicationContext sContext;

	/**
	 * The example's one Spring context, made on first use and shared by the tests.
	 */
	public static synchronized AnnotationConfigApplicationContext context() {
		// The method is synchronized, so two threads calling it first cannot each build a context.
		if (sContext == null) sContext = new AnnotationConfigApplicationContext(ExampleConf.class);
		return sContext;
	}

	/**
	 * getCurrentSession only works inside the transaction that the template opens, so every
	 * session use goes through here. The work's result is returned to the caller after commit.
	 */
	public static <T> T inTransaction(Function<Session,T> aWork) {
		SessionFactory sessionFactory = context().getBean(SessionFactory.class);
		return context().getBean(TransactionTemplate.class).execute(aStatus -> aWork.apply(sessionFactory.getCurrentSession()));
	}

	public static ExampleMessage newMessage() {
		ExampleMessage message = new ExampleMessage();
		// Hibernate's save fills the generated pk into the message, so callers can use getPk once
		// this returns.
		inTransaction(aSession -> aSession.save(message));
		return message;
	}

	/**
	 * The message as the framework left it in the database.
	 */
	public static ExampleMessage reload(ExampleMessage aMessage) {
		// Loads a fresh instance in a new session rather than refreshing the one passed in.
		return inTransaction(aSession -> aSession.get(ExampleMessage.class, aMessage.getPk()));
	}

	public static Token start(ExampleMessage aMessage, String aPayload) {
		// Starts process key "example" with the payload as UTF-8 and the header sender=alice,
		// which the tests expect to see kept as SENDER.
		return context().getBean(BPMNService.class).startProcess(aMessage, "example",
				aPayload.getBytes(StandardCharsets.UTF_8), Map.of("sender", "alice"));
	}

	/**
	 * Executes the message's async job with the framework's error handling.
	 */
	public static Token runJob(ExampleMessage aMessage) {
		ManagementService managementService = context().getBean(ManagementService.class);
		// singleResult expects exactly one job for the instance, which is the async boundary left
		// after start.
		String jobId = managementService.createJobQuery().processInstanceId(aMessage.getProcessInstanceId())
				.singleResult().getId();
		// The callback only executes the job and returns null. BPMNService hands back the token,
		// whose task log and variables the callers read.
		return context().getBean(BPMNService.class).doJobWithErrorHandling(jobId, aStatus -> {
			managementService.executeJob(jobId);
			return null;
		});
	}

	public static void main(String[] aArgs) throws Exception {
		BPMNService bpmnService = context().getBean(BPMNService.class);
		BPMNFrontendService frontendService = context().getBean(BPMNFrontendService.class);

		ExampleMessage message = newMessage();
		// The payload "150" is what the async task later parses into the amount 150.
		Token token = start(message, "150");
		message = reload(message);
		System.out.println("start: task log " + token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG)
				+ ", process instance " + message.getProcessInstanceId() + ", definition " + message.getProcessDefId());
		token = runJob(message);
		System.out.println("job: task log " + token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG)
				+ ", amount " + token.getPersistentVariable(ExampleTask.VARS.AMOUNT));
		// Sends event "reply" with sender=bob. An amount over 100 then ends the process at
		// "large", as BPMNServiceTest shows.
		token = bpmnService.resumeProcess(message, "reply", "ok".getBytes(StandardCharsets.UTF_8), Map.of("sender", "bob"));
		System.out.println("resume: task log " + token.getPersistentVariable(Token.CONST.BPMN_TASK_LOG));

		ExampleMessage failed = newMessage();
		// The unknown key does not throw. A token comes back and the failure is kept as the
		// message's error, so the history below holds it even with a null process instance id.
		token = bpmnService.startProcess(failed, "noSuchProcess", new byte[0], Map.of());
		System.out.println("start of an unknown process: token returned, history "
				+ frontendService.getInstanceHistoryJson(null, failed.getPk()));

		String diagram = frontendService.getBPMNJsonDefinition(message.getProcessDefId());
		String history = frontendService.getInstanceHistoryJson(message.getProcessInstanceId(), message.getPk());
		System.out.println("history: " + history);
		Path page = Paths.get("target", "bpmn-example.html");
		Files.createDirectories(page.getParent());
		// The diagram and history JSON are inlined as the second and third arguments of
		// BpmnViewer, after the script that defines it.
		Files.write(page, ("<!DOCTYPE html>\n<html><body><div id=\"diagram\"></div>\n<script>"
				+ frontendService.getBpmnViewerJs() + "</script>\n<script>BpmnViewer(document.getElementById('diagram'), "
				+ diagram + ", " + history + ");</script></body></html>\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("viewer page: " + page.toAbsolutePath());
		context().close();
	}
}
