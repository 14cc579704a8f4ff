package ilog.views.maps.export;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.oracle.IlvSDOUtil;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOWriter;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * An exporter that exports map features to Oracle SDO format.
 */
public class IlvSDOExporter
    implements IlvMapExportManager.IlvMapExporter
{
    SDOConnectionPanel connectionPanel;
    Hashtable writersByLayer;
    Long srid  = null;
    
    public IlvSDOExporter () {
	connectionPanel  = new SDOConnectionPanel();
    }

    public String toString() {
	return IlvMapUtil.getString(getClass(),"IlvSDOExporter.ExportToOracle");
    }
    

     public void exportFeature(IlvMapFeature feature,
			       IlvMapLayer layer) {
       
	 /**
	  * Retrieve the SDO writer, and write the feature.
	  */

	 IlvObjectSDOWriter writer = (IlvObjectSDOWriter)
	     writersByLayer.get(layer);
	 if (writer != null) {
	     try {
		 writer.writeFeature(feature, true, srid);
	     } catch (Exception ex) {
		 ex.printStackTrace();
	     }
	 }
    }
    
    /**
      * Initiates the export. Prompts the user for a
      * database connection if none has been specified.
      */

     public void initExport(IlvMapLayer [] layers) {
	 //ensure that a connection has been specified.
	 if (!connectionPanel.isConnected()) {
	     // The connection dialog is shown with no parent. If the user still does not connect, no
	     // writers are created and the export becomes a no-op.
	     showConfigurationDialog(null);
	 }
	 // The writer map is replaced on each export, so writers from an earlier run are not reused.
	 writersByLayer = new Hashtable();

	 if (!connectionPanel.isConnected()) {
	     return;
	 }
	 //initialize an SDO writer for each layer.

	 for (int i = 0; i < layers.length; i++) {
	     if (layers[i] != null) {
		 try {
		     //derive a table name from the layer name.
		     String layerName = sanitizeTableName(layers[i].getName());
		     IlvAttributeInfoProperty attrProp = null;
		     if (layers[i].getStyle() != null) {
			 attrProp  = layers[i].getStyle().getAttributeInfo();
		     }
		     
		     // When the table already exists, the writer is told not to create it.
		     boolean layerExists= IlvSDOUtil.
			 CheckLayerExistence
			 (connectionPanel.getConnection().getConnection(),
			  connectionPanel.getConnection().getUser(), layerName);
		     IlvObjectSDOWriter writer
			 = new IlvObjectSDOWriter
			 (connectionPanel.getConnection().getConnection(),
			  layerName,
			  "GEOMETRY",
			  "x",
			  "y",
			  !layerExists,
			  attrProp,
			  null,
			  null);
		     // A layer whose writer setup fails has no entry in the map, so its features are
		     // skipped in exportFeature.
		     writersByLayer.put(layers[i], writer);
		     
		     	     
		 } catch (SQLException ex) {
		     ex.printStackTrace();
		 }
	     }
	 }
    }


     /**
      * Spaces are removed, letters are kept and every other character becomes "_". The result is
      * cut to 16 characters. For example, "Roads 2" becomes "Roads_". Different layer names can
      * therefore map to the same table.
      */
     private String sanitizeTableName(String tableName) {
	 StringBuffer res = new StringBuffer();
	 StringBuffer tbn = new StringBuffer(tableName);
	 for (int i = 0; i < tbn.length(); i++) {
	     char c = tbn.charAt(i);
	     if(!Character.isSpaceChar(c)) {
		 if (Character.isLetter(c)) {
		     res.append(c);
		 } else {
		     res.append("_");
		 }
	     }
	 }
	 if (res.length() > 16) {
	     res.setLength(16);
	 }
	 return res.toString();
     }
    
    /**
     * Closes the writers and finishes the export.
     */
    
    public void finishExport() {
	// This finishes only if the connection is still open. If one writer fails to close, the rest
	// are left unclosed.
	if (!connectionPanel.isConnected()) {
	    return;
	}
	try {
	    for (Enumeration e = writersByLayer.elements();
		 e.hasMoreElements(); ) {

		IlvObjectSDOWriter writer = (IlvObjectSDOWriter)e.nextElement();
		/**
		 * Close the writer using the configured SRID.
		 */
		writer.close(1e-5 ,srid);
	       
	    }
	} catch (SQLException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Defines the SRID to be used for the layer tables created
     * in Oracle.
     * @param srid This parameter may be null if no SRID should be used.
     */
    
    public void setSRID(Long srid) {
	this.srid = srid;
    }
  
    
    public void showConfigurationDialog(JDialog parent) {
	JOptionPane.showMessageDialog(parent, connectionPanel);
    }
}
