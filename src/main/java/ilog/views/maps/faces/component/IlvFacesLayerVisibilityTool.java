package ilog.views.maps.faces.component;

import ilog.views.faces.IlvFacesUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.component.IlvFacesComponentBase;
import ilog.views.faces.component.IlvMessageBox;
import ilog.views.faces.component.IlvViewHelper;
import ilog.views.faces.component.IlvViewHelperImpl;

import javax.faces.context.FacesContext;

/**
 * This class represents the JSF layer visibility tool component.
 * <p>
 * It holds the style, enabled state, message box and message text
 * properties of the tool, and delegates its view handling to a view helper.
 * </p>
 */
public class IlvFacesLayerVisibilityTool extends IlvFacesComponentBase implements IlvViewHelper {

    /**
     * Runs during field initialization, before any constructor body, so a subclass override of
     * createViewHelper sees its own fields still unset.
     */
    private IlvViewHelper viewHelper = createViewHelper();

    private String style;
    private String styleClass;
    private String enabled;
    private String title;
    private String message;
    private Object messageBox;
    private Object messageBoxId;


    /**
     * The family and the component type are both the fully qualified class name.
     */
    @Override
    public String getFamily() {
        return IlvFacesLayerVisibilityTool.class.getName();
    }

   /**
    * Returns the canonical component name.
    */
    public static String getComponentType() {
        return IlvFacesLayerVisibilityTool.class.getName();
    }

    /**
     * Override point for subclasses wanting another helper; view and view id calls are delegated
     * to it.
     */
    protected IlvViewHelper createViewHelper(){
        return new IlvViewHelperImpl(this);
    }

    public IlvBasicView getView() {
        return viewHelper.getView();
    }

    public String getViewId(){
        return viewHelper.getViewId();
    }


    public void setView(IlvBasicView view) {
        viewHelper.setView(view);
    }

    public IlvMessageBox getMessageBox() {
        // The value returned by IlvFacesUtil.getPropertyValue may differ from the locally set
        // field; the same lookup is used by every getter here.
        return (IlvMessageBox) IlvFacesUtil.getPropertyValue(this, "messageBox", messageBox);
    }

    public void setMessageBox(IlvMessageBox messageBox) {
        this.messageBox = messageBox;
    }

    public String getMessageBoxId() {
        return (String) IlvFacesUtil.getPropertyValue(this, "messageBoxId", messageBoxId);
    }

    public void setMessageBoxId(String messageBoxId) {
        this.messageBoxId = messageBoxId;
    }

    public void setViewId(String viewId) {
        this.viewHelper.setViewId(viewId);
    }

   /**
    * Gets the style attribute.
    * @return the style
    */
    public String getStyle() {
        return (String) IlvFacesUtil.getPropertyValue(this, "style", style);
    }

   /**
    * Sets the enabled attribute.
    * @param enabled the enabled state
    */
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

   /**
    * Returns the enabled attribute.
    * @return enabled
    */
    public String getEnabled() {
        return (String) IlvFacesUtil.getPropertyValue(this, "enabled", enabled);
    }

   /**
    * Defines the title to use in the message dialog box.
    * @param title the text
    */
    public void setTitle (String title) {
	this.title = title; 
    }

   /**
    * Returns the title to use in the message dialog box.
    * @return title 
    */
    public String getTitle() {
        return (String) IlvFacesUtil.getPropertyValue(this, "title", title);
    }
   /**
    * Returns the text to use in the message dialog box.
    * @return message
    */
    public String getMessage() {
        return (String) IlvFacesUtil.getPropertyValue(this, "message", message);
    }

     /**
    * Defines the text to use in the message dialog box.
    */ 
    public void setMessage(String message) {
        this.message = message;
    }

   /**
    * Sets the style attribute.
    * @param style the style
    */
    public void setStyle(String style) {
        this.style = style;
    }

   /**
    * Return the styleClass attribute.
    * @return the styleClass
    */
    public String getStyleClass() {
        return (String) IlvFacesUtil.getPropertyValue(this, "styleClass", styleClass);
    }

   /**
    * Sets the styleClass attribute.
    * @param styleClass the styleClass
    */
    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

   /**
    * Updates the values of the component into its model.
    * @param context a FacesContext instance that contains the state of the current request.
    */
    @Override
    public void updateModel(FacesContext context) {
        // Pushes each locally held attribute to its model binding; messageBox is left out here and
        // in the saved state, so it is not restored after a request.
        super.updateModel(context);
        IlvFacesUtil.updateModelFromValue(context, this, "style", style);
        IlvFacesUtil.updateModelFromValue(context, this, "styleClass", styleClass);
        IlvFacesUtil.updateModelFromValue(context, this, "enabled", enabled);
        IlvFacesUtil.updateModelFromValue(context, this, "title", title);
        IlvFacesUtil.updateModelFromValue(context, this, "message", message);
        IlvFacesUtil.updateModelFromValue(context, this, "messageBoxId", messageBoxId);
        viewHelper.updateModel(context);
    }

   /**
    * Saves a representation of the component state.
    * @param context a FacesContext instance that contains the state of the current request.
    */
    @Override
    public Object saveState(FacesContext context) {
        // Slot layout: 0 superclass state, 1 view helper state, 2 to 7 the attributes;
        // restoreState reads the same indexes, so both must change together.
        Object values[] = new Object[8];
        values[0] = super.saveState(context);
        values[1] = viewHelper.saveState(context);
        values[2] = style;
        values[3] = styleClass;
        values[4] = enabled;
        values[5] = title;
        values[6] = message;
        values[7] = messageBoxId;
        return ((Object) (values));
    }

   /**
    * Restores serialized values of the component.
    * @param context a FacesContext instance that contains the state of the current request.
    * @param state values of the component.
    */
    @Override
    public void restoreState(FacesContext context, Object state) {
        // Expects the eight-slot array built by saveState; a shorter array fails with an index
        // error.
        Object values[] = (Object[]) state;
        super.restoreState(context, values[0]);
        viewHelper.restoreState(context, values[1]);
        setStyle((String) values[2]);
        setStyleClass((String) values[3]);
        setEnabled((String)values[4]);
        setTitle((String) values[5]);
        setMessage((String) values[6]);
        setMessageBoxId((String) values[7]);
    }

}
