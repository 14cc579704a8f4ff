<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="urn:maps-faces" prefix="maps" %>
<html>
<body>
<f:view>
  <h:form id="form">
    <maps:mapView id="map" data="/maps/map.ivl" width="200" height="100"/>
    <maps:layerVisibilityTool id="layers" viewId="map" title="Layers" style="font-size:small"/>
    <h:commandButton id="apply" value="Apply"/>
  </h:form>
</f:view>
</body>
</html>
