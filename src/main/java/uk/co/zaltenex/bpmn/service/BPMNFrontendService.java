/*
 * Serves what a browser-side process viewer needs. That is a deployed definition's diagram
 * converted from BPMN XML to JSON, one message's run history rebuilt from its stored task log and
 * error, and the viewer's script bundle. History is read through the error and log DAOs inside a
 * transaction. The diagram comes from the repository's process model stream, parsed with jOOX.
 * Both JSON outputs go through the context holder's shared Gson. The script bundle is read from
 * classpath resources once and kept in a field.
 */
package uk.co.zaltenex.bpmn.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joox.JOOX;
import org.joox.Match;
import org.springframework.stereotype.Service;

import uk.co.zaltenex.bpmn.context.BPMNContextHolder;
import uk.co.zaltenex.bpmn.dao.BpmnErrorDao;
import uk.co.zaltenex.bpmn.dao.BpmnLogDao;
import uk.co.zaltenex.bpmn.domain.BPMNError;
import uk.co.zaltenex.bpmn.domain.BPMNLog;
import uk.co.zaltenex.bpmn.exception.BPMNException;

@Service
public final class BPMNFrontendService {
   @Resource
   RepositoryService mRepositoryService;
   @Resource
   HistoryService mHistoryService;
   @Resource
   ManagementService mManagementService;
   @Resource
   BPMNContextHolder mBpmnContextHolder;
   @Resource
   BpmnErrorDao mBpmnErrorDao;
   @Resource
   BpmnLogDao mBpmnLogDao;

   String mBpmnViewerJs;

   public String getInstanceHistoryJson(String aProcInstId,Long aBpmnMessagePk) {
      // Both DAO reads and the JSON build run in one transaction template call, and the string the
      // callback returns becomes the method's result.
      return mBpmnContextHolder.getTransactionTemplate().execute(aTransactionStatus -> {
         BPMNError bpmnError = mBpmnErrorDao.getByBpmnMessageFk(aBpmnMessagePk);
         BPMNLog bpmnLog = mBpmnLogDao.getByBpmnMessageFk(aBpmnMessagePk);
         List<String> activeShapes = new ArrayList<>();
         List<String> activeEdges = new ArrayList<>();

         // The stored log is the {"log":[names]} object that BPMNService.writeLog produces.
         // A message with no log row yet reads as {}.
         JsonObject jsonObject = mBpmnContextHolder.getGson().fromJson(bpmnLog==null ? "{}" : bpmnLog.getContentAsString(),JsonObject.class);
         // A start that failed before any task ran stored {} with no log.
         JsonArray logElements = jsonObject.has("log") ? jsonObject.getAsJsonArray("log") : new JsonArray();

         // consecutive log entries form the traversed edges
         String lastElement = null;
         // Trace: a log of ["start","taskA","end"] gives shapes start, taskA and end, and edges
         // "start-taskA" and "taskA-end". A single entry gives no edge, and repeated names are
         // added again rather than merged.
         for(JsonElement jsonElement:logElements) {
            String serviceTaskName = jsonElement.getAsString();
            activeShapes.add(serviceTaskName);
            if (lastElement!=null){
               activeEdges.add(lastElement+"-"+serviceTaskName);
            }
            lastElement = serviceTaskName;
         }

         System.out.println(jsonObject);

         Map<String,List<?>> history = new HashMap<>();
         history.put("activeShapes",activeShapes);
         history.put("activeEdges",activeEdges);
         history.put("callActivities",Collections.singletonList("No implementend yet"));
         // The bpmnErrors key is left out entirely when the message has no error row, so readers
         // of this JSON must treat it as optional.
         if (bpmnError!=null) {
            history.put("bpmnErrors",Collections.singletonList(bpmnError));
         }
         return mBpmnContextHolder.getGson().toJson(history);
      });
   }

   public String getBPMNJsonDefinition(String aProcessDefinitionId) {
      // The model stream is closed after conversion, and any failure, including a parse error, is
      // rethrown wrapped in BPMNException.
      try (InputStream xmlStream = mRepositoryService.getProcessModel(aProcessDefinitionId)) {
         return bpmnXmlToJson(xmlStream);
      } catch (Exception aEx) {
         throw new BPMNException(aEx);
      }
   }

   /**
    * Each BPMNShape and BPMNEdge becomes one map. It is joined to the process element whose id
    * equals its bpmnElement attribute, using a "#id" selector over the whole document. Attribute
    * values stay strings, so bounds, waypoints and label coordinates serialize as strings, not
    * numbers.
    */
   public String bpmnXmlToJson(InputStream aXmlInputStream) {

      try {
         List<HashMap<String,Object>> shapeData = new ArrayList<>();
         List<HashMap<String,Object>> edgeData = new ArrayList<>();

         Match dom = JOOX.$(aXmlInputStream);
         dom.find("BPMNShape").forEach(bpmnShape -> {

            HashMap<String,Object> shape = new HashMap<>();
            String bpmnElement = bpmnShape.getAttribute("bpmnElement");
            shape.put("bpmnElement",bpmnElement);
            shape.put("id",bpmnShape.getAttribute("id"));
            // When no element has that id, the shape keeps only bpmnElement, id and bounds, and
            // name, type, extId and documentation stay absent.
            dom.find("#"+bpmnElement).forEach(el -> {
               shape.put("name",el.getAttribute("name"));
               String type = el.getTagName();
               // An intermediate catch event whose first child is a timer definition is reported
               // under the type timerIntermediateCatchEvent. Other catch events keep the plain tag
               // name.
               if (StringUtils.equals(type,"intermediateCatchEvent")) {
                  String firstChild = JOOX.$(el).child(0).tag();
                  if (StringUtils.equals(firstChild,"timerEventDefinition")) {
                     type = "timerIntermediateCatchEvent";
                  }
               }
               shape.put("type",type);
               shape.put("extId",el.getAttribute("activiti:extensionId"));

               // With several documentation children, each one overwrites the previous, so the
               // last text wins.
               JOOX.$(el).find("documentation").each().forEach(docTag -> {
                  shape.put("documentation",docTag.text());
               });
            });

            // Likewise, when a shape has several Bounds elements, the last one found is the one
            // kept.
            JOOX.$(bpmnShape).find("Bounds").forEach(boundsEl -> {
               HashMap<String,Object> bounds = new HashMap<>();
               bounds.put("height",boundsEl.getAttribute("height"));
               bounds.put("width",boundsEl.getAttribute("width"));
               bounds.put("x",boundsEl.getAttribute("x"));
               bounds.put("y",boundsEl.getAttribute("y"));
               shape.put("bounds",bounds);
            });
            shapeData.add(shape);
         });

         dom.find("BPMNEdge").forEach(bpmnEdge -> {
            HashMap<String,Object> edge = new HashMap<>();
            String bpmnElement = bpmnEdge.getAttribute("bpmnElement");
            edge.put("bpmnElement",bpmnElement);
            edge.put("id",bpmnEdge.getAttribute("id"));
            dom.find("#"+bpmnElement).forEach(el -> {
               edge.put("name",el.getAttribute("name"));
               edge.put("type",el.getTagName());
               edge.put("sourceRef",el.getAttribute("sourceRef"));
               // Source and target types are the tag names of the first elements with those ids.
               // For example, a flow from a startEvent to a userTask gets sourceType startEvent
               // and targetType userTask.
               edge.put("sourceType",dom.find("#"+el.getAttribute("sourceRef")).first().tag());
               edge.put("targetRef",el.getAttribute("targetRef"));
               edge.put("targetType",dom.find("#"+el.getAttribute("targetRef")).first().tag());
            });

            ArrayList<HashMap<String,String>> wayPoints = new ArrayList<>();
            // Waypoints are kept in document order, which is the order that defines the edge's
            // path.
            JOOX.$(bpmnEdge).find("waypoint").forEach(waypointEl -> {
               HashMap<String,String> waypoint = new HashMap<>();
               waypoint.put("x",waypointEl.getAttribute("x"));
               waypoint.put("y",waypointEl.getAttribute("y"));
               wayPoints.add(waypoint);
            });
            edge.put("wayPoints",wayPoints);

            // Only the first Bounds inside a label is read, and the bpmnLabel key is absent when
            // the edge has no BPMNLabel.
            JOOX.$(bpmnEdge).find("BPMNLabel").forEach(bpmnLabel -> {
               Match bounds = JOOX.$(bpmnLabel).find("Bounds").first();
               HashMap<String,String> label = new HashMap<>();
               label.put("x",bounds.attr("x"));
               label.put("y",bounds.attr("y"));
               label.put("height",bounds.attr("height"));
               label.put("width",bounds.attr("width"));
               edge.put("bpmnLabel",label);
            });
            edgeData.add(edge);

         });
         // The result has the shape {"shapeData":[...],"edgeData":[...]}.
         HashMap<String,Object> bpmnJson = new HashMap<>();
         bpmnJson.put("shapeData",shapeData);
         bpmnJson.put("edgeData",edgeData);
         return mBpmnContextHolder.getGson().toJson(bpmnJson);
      } catch (Exception aEx) {
         throw new BPMNException(aEx);
      }

   }

   /**
    * The three scripts are concatenated in a fixed order: viewer, then d3, then svg-pan-zoom. The
    * field is checked without locking, so concurrent first calls may each read the resources, but
    * each builds the same string.
    */
   public String getBpmnViewerJs() {
      if (mBpmnViewerJs==null) {

         try (InputStream bpmnViewerStream = getClass().getResourceAsStream("/bpmnViewer/BpmnViewer.js");
               InputStream d3Stream = getClass().getResourceAsStream("/bpmnViewer/d3.v3.min.js");
               InputStream svgPanZoomStream = getClass().getResourceAsStream("/bpmnViewer/svg-pan-zoom.js")) {
            StringBuilder bpmnViewJs = new StringBuilder();
            // IOUtils.toString without a charset argument decodes with the platform default
            // charset.
            bpmnViewJs.append(IOUtils.toString(bpmnViewerStream));
            bpmnViewJs.append(IOUtils.toString(d3Stream));
            bpmnViewJs.append(IOUtils.toString(svgPanZoomStream));
            mBpmnViewerJs=bpmnViewJs.toString();

         } catch (Exception aEx) {
            throw new BPMNException(aEx);
         }
      }
      return mBpmnViewerJs;
   }

}
