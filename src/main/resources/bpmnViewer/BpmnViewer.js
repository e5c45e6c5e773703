/**
 * Draws the diagram JSON of BPMNFrontendService.getBPMNJsonDefinition into aContainer with d3 v3,
 * highlights the shapes and edges of the optional history JSON of getInstanceHistoryJson, lists its
 * errors, and lets the drawing pan and zoom. Returns the svgPanZoom instance.
 */
function BpmnViewer(aContainer, aDiagram, aHistory) {
	var history = aHistory || {};
	var activeShapes = history.activeShapes || [];
	var activeEdges = history.activeEdges || [];
	var colour = function(aActive) { return aActive ? "#d62728" : "#333"; };
	var edgeActive = function(e) { return activeEdges.indexOf(e.sourceRef + "-" + e.targetRef) >= 0; };
	var svg = d3.select(aContainer).append("svg").attr("width", "100%").attr("height", 400);
	var line = d3.svg.line().x(function(p) { return +p.x; }).y(function(p) { return +p.y; });

	svg.selectAll("path").data(aDiagram.edgeData).enter().append("path")
		.attr("d", function(e) { return line(e.wayPoints); })
		.attr("fill", "none")
		.attr("stroke", function(e) { return colour(edgeActive(e)); })
		.attr("stroke-width", function(e) { return edgeActive(e) ? 3 : 1; });

	svg.selectAll("g").data(aDiagram.shapeData).enter().append("g")
		.attr("transform", function(s) { return "translate(" + s.bounds.x + "," + s.bounds.y + ")"; })
		.each(function(s) {
			var g = d3.select(this), w = +s.bounds.width, h = +s.bounds.height, shape;
			var active = activeShapes.indexOf(s.bpmnElement) >= 0;
			if (/Event$/.test(s.type)) {
				shape = g.append("ellipse").attr({cx: w / 2, cy: h / 2, rx: w / 2, ry: h / 2});
			} else if (/Gateway$/.test(s.type)) {
				shape = g.append("polygon").attr("points", [w / 2, 0, w, h / 2, w / 2, h, 0, h / 2].join(" "));
			} else {
				shape = g.append("rect").attr({width: w, height: h, rx: 6});
			}
			shape.attr({fill: active ? "#fde0dd" : "#fff", stroke: colour(active), "stroke-width": active ? 3 : 1});
			// events and gateways are small, so their names go below them
			g.append("text").text(s.name || "").attr({x: w / 2, "text-anchor": "middle", "font-size": 12,
				y: shape.node().tagName === "rect" ? h / 2 + 4 : h + 14});
		});

	d3.select(aContainer).selectAll("p").data(history.bpmnErrors || []).enter().append("p")
		.style("color", colour(true)).text(function(e) { return e.error; });
	return svgPanZoom(svg.node());
}
