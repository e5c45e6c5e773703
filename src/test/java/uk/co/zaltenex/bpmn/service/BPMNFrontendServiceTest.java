/*
 * Checks BPMNFrontendService against the shared example context. The deployed definition's diagram
 * JSON is searched for shapes and edges through elementOf. A timer catch event's type is checked
 * from inline XML, with no deployment. History JSON is checked after a start and its job, and
 * again after a failed start. The last test checks the order in which the bundled scripts are
 * joined. Each test makes its own message because the context and its database are shared with the
 * other tests.
 */
package uk.co.zaltenex.bpmn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.activiti.engine.RepositoryService;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import uk.co.zaltenex.bpmn.example.Example;
import uk.co.zaltenex.bpmn.example.ExampleMessage;

public class BPMNFrontendServiceTest {
	/**
	 * Loading the class builds or reuses the single context from Example.context().
	 */
	static final ApplicationContext CONTEXT = Example.context();
	static final BPMNFrontendService FRONTEND = CONTEXT.getBean(BPMNFrontendService.class);
	static final Gson GSON = new Gson();

	/**
	 * Scans the named array ("shapeData" or "edgeData") for the object whose bpmnElement matches.
	 * If none matches, an AssertionError names the id and the array.
	 */
	static JsonObject elementOf(JsonObject aDiagram, String aData, String aBpmnElement) {
		for (JsonElement element : aDiagram.getAsJsonArray(aData)) {
			if (element.getAsJsonObject().get("bpmnElement").getAsString().equals(aBpmnElement)) return element.getAsJsonObject();
		}
		throw new AssertionError(aBpmnElement + " not in " + aData);
	}

	@Test
	public void diagramJsonOfTheDeployedProcessHoldsShapesAndEdges() {
		// latestVersion keeps singleResult to one definition even if the key has been deployed
		// more than once.
		String definitionId = CONTEXT.getBean(RepositoryService.class).createProcessDefinitionQuery()
				.processDefinitionKey("example").latestVersion().singleResult().getId();
		JsonObject diagram = GSON.fromJson(FRONTEND.getBPMNJsonDefinition(definitionId), JsonObject.class);
		JsonObject work = elementOf(diagram, "shapeData", "work");
		assertEquals("Work", work.get("name").getAsString());
		assertEquals("serviceTask", work.get("type").getAsString());
		// Bounds hold the XML attribute values as strings, not numbers. The single-quoted literal
		// parses because Gson reads leniently.
		assertEquals(GSON.fromJson("{'x':'250','y':'85','width':'100','height':'60'}", JsonObject.class), work.get("bounds"));
		// a message catch event keeps its tag as type
		assertEquals("intermediateCatchEvent", elementOf(diagram, "shapeData", "waitForReply").get("type").getAsString());
		// Flow f6 runs from the gateway to an end event. Three waypoints mean one bend, and the
		// label position stays a string as well.
		JsonObject flow = elementOf(diagram, "edgeData", "f6");
		assertEquals("exclusiveGateway", flow.get("sourceType").getAsString());
		assertEquals("endEvent", flow.get("targetType").getAsString());
		assertEquals(3, flow.getAsJsonArray("wayPoints").size());
		assertEquals("660", flow.getAsJsonObject("bpmnLabel").get("x").getAsString());
	}

	@Test
	public void timerCatchEventGetsItsOwnType() {
		// A minimal definition holds one catch event with a timer definition and one shape for it
		// with no bounds. bpmnXmlToJson reads it straight from a stream.
		String xml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
				+ " xmlns:bpmndi='http://www.omg.org/spec/BPMN/20100524/DI'><process id='p'>"
				+ "<intermediateCatchEvent id='wait'><timerEventDefinition/></intermediateCatchEvent></process>"
				+ "<bpmndi:BPMNDiagram><bpmndi:BPMNPlane><bpmndi:BPMNShape id='wait_di' bpmnElement='wait'/>"
				+ "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>";
		JsonObject diagram = GSON.fromJson(FRONTEND.bpmnXmlToJson(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), JsonObject.class);
		// Unlike the message catch event in the test above, the timer event's type gets a "timer"
		// prefix.
		assertEquals("timerIntermediateCatchEvent", elementOf(diagram, "shapeData", "wait").get("type").getAsString());
	}

	@Test
	public void historyJsonHoldsTheVisitedShapesAndEdges() {
		ExampleMessage message = Example.newMessage();
		// a message that is not started yet has no log row
		assertEquals("[]", GSON.fromJson(FRONTEND.getInstanceHistoryJson(null, message.getPk()), JsonObject.class).get("activeShapes").toString());
		// Start, then reload for the process instance id, then run the async job, so the history
		// covers both tasks.
		Example.start(message, "150");
		message = Example.reload(message);
		Example.runJob(message);
		JsonObject history = GSON.fromJson(FRONTEND.getInstanceHistoryJson(message.getProcessInstanceId(), message.getPk()), JsonObject.class);
		// Shapes appear in visit order, and the one edge is the flow taken from receive to work.
		assertEquals("[\"receive\",\"work\"]", history.get("activeShapes").toString());
		assertEquals("[\"receive-work\"]", history.get("activeEdges").toString());
		// With no error row the key is left out entirely, not written as an empty array.
		assertFalse(history.has("bpmnErrors"));
	}

	@Test
	public void historyOfAStartThatFailedBeforeAnyTaskHoldsOnlyItsError() {
		ExampleMessage message = Example.newMessage();
		// An unknown key returns instead of throwing. The handler keeps the error in its own
		// transaction.
		CONTEXT.getBean(BPMNService.class).startProcess(message, "noSuchProcess", new byte[0], Map.of());
		JsonObject history = GSON.fromJson(FRONTEND.getInstanceHistoryJson(null, message.getPk()), JsonObject.class);
		// No task ran, so both arrays are empty.
		assertEquals(0, history.getAsJsonArray("activeShapes").size());
		assertEquals(0, history.getAsJsonArray("activeEdges").size());
		JsonArray errors = history.getAsJsonArray("bpmnErrors");
		// The stored text is the root cause message, which names the missing key.
		assertTrue(errors.get(0).getAsJsonObject().get("error").getAsString().contains("noSuchProcess"));
	}

	@Test
	public void viewerScriptHoldsTheViewerThenD3ThenSvgPanZoom() {
		String script = FRONTEND.getBpmnViewerJs();
		// d3 is found by its version string. Requiring d3 > 0 means it is present and does not
		// open the script.
		int d3 = script.indexOf("version:\"3.5.17\"");
		assertTrue(script.indexOf("function BpmnViewer(") >= 0 && d3 > 0);
		// svg-pan-zoom must come after d3, giving the order viewer, d3, svg-pan-zoom.
		assertTrue(script.indexOf("window.svgPanZoom = svgPanZoom") > d3);
	}
}
