/*
 * Stand-in for the diagrammer framework's client script of a JSF diagrammer view: the view shows
 * the image of its static layers under the image of its dynamic layers, both asked of the view's
 * servlet (mapped at /<simple name of the servlet class> in the web application).
 */
function IlvFacesDiagrammerView(id, contextPath, width, height) {
  this.id = id;
  this.contextPath = contextPath;
  this.width = width;
  this.height = height;
  this.servletClass = null;
}

IlvFacesDiagrammerView.prototype.setServletClass = function(servletClass) {
  this.servletClass = servletClass;
};

IlvFacesDiagrammerView.prototype.setClientId = function(clientId) {
  this.clientId = clientId;
};

/* The URL of the view's requests to its servlet. */
IlvFacesDiagrammerView.prototype.getServletURL = function() {
  var name = this.servletClass.substring(this.servletClass.lastIndexOf('.') + 1);
  return this.contextPath + "/" + name + "?id=" + encodeURIComponent(this.id);
};

/* Asks the servlet for the view's images again. */
IlvFacesDiagrammerView.prototype.update = function() {
  var url = this.getServletURL() + "&width=" + this.width + "&height=" + this.height
    + "&t=" + new Date().getTime();
  document.getElementById(this.id + "_image").src = url;
  document.getElementById(this.id + "_dynamic").src = url + "&dynamic&format=png";
};

IlvFacesDiagrammerView.prototype.onLoad = function() {
  this.update();
};
