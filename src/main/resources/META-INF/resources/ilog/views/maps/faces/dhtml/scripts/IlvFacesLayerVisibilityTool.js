/*
 * The client of the JSF layer visibility tool (IlvFacesLayerVisibilityToolRenderer loads it):
 * lists the layers of its view, asked of the view's servlet (request=layers), as check boxes in
 * the tool's div; unchecking or checking one posts the layer's visibility to the servlet
 * (request=visibility) and updates the view.
 */
function IlvFacesLayerVisibilityTool(layersElementId) {
  this.layersElementId = layersElementId;
  this.enabled = true;
}

IlvFacesLayerVisibilityTool.prototype.setClientId = function(v) { this.clientId = v; };
IlvFacesLayerVisibilityTool.prototype.setTitle = function(v) { this.title = v; };
IlvFacesLayerVisibilityTool.prototype.setMessage = function(v) { this.message = v; };
IlvFacesLayerVisibilityTool.prototype.setStyle = function(v) { this.style = v; };
IlvFacesLayerVisibilityTool.prototype.setStyleClass = function(v) { this.styleClass = v; };
IlvFacesLayerVisibilityTool.prototype.setEnabled = function(v) { this.enabled = v; };
IlvFacesLayerVisibilityTool.prototype.setViewId = function(v) { this.viewId = v; };
IlvFacesLayerVisibilityTool.prototype.setView = function(v) { this.view = v; };
IlvFacesLayerVisibilityTool.prototype.setMessageBoxId = function(v) { this.messageBoxId = v; };
IlvFacesLayerVisibilityTool.prototype.setMessageBox = function(v) { this.messageBox = v; };

IlvFacesLayerVisibilityTool.prototype.onLoad = function() {
  this.refresh();
};

/* Asks the servlet for the layers (a line each: index, visible, name) and lists them. */
IlvFacesLayerVisibilityTool.prototype.refresh = function() {
  var tool = this;
  var request = new XMLHttpRequest();
  request.open("GET", this.view.getServletURL() + "&request=layers", true);
  request.onload = function() {
    if (request.status == 200)
      tool.showLayers(request.responseText);
  };
  request.send(null);
};

IlvFacesLayerVisibilityTool.prototype.showLayers = function(text) {
  var div = document.getElementById(this.layersElementId);
  if (this.style)
    div.setAttribute("style", this.style);
  if (this.styleClass)
    div.className = this.styleClass;
  while (div.firstChild)
    div.removeChild(div.firstChild);
  if (this.title) {
    var title = document.createElement("div");
    title.appendChild(document.createTextNode(this.title));
    div.appendChild(title);
  }
  var lines = text.split("\n");
  for (var i = 0; i < lines.length; i++) {
    var fields = lines[i].split("\t");
    if (fields.length < 3 || fields[2] == "")
      continue;
    var label = document.createElement("label");
    var box = document.createElement("input");
    box.type = "checkbox";
    box.checked = fields[1] == "true";
    box.disabled = this.enabled === false || this.enabled == "false";
    box.onclick = this.toggler(fields[2], box);
    label.appendChild(box);
    label.appendChild(document.createTextNode(fields[2]));
    div.appendChild(label);
    div.appendChild(document.createElement("br"));
  }
};

IlvFacesLayerVisibilityTool.prototype.toggler = function(name, box) {
  var tool = this;
  return function() {
    var request = new XMLHttpRequest();
    request.open("POST", tool.view.getServletURL(), true);
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    request.onload = function() {
      if (request.status == 200)
        tool.view.update();
      else if (tool.message)
        alert(tool.message);
    };
    request.send("request=visibility&layer=" + encodeURIComponent(name) + "&visible=" + box.checked);
  };
};
