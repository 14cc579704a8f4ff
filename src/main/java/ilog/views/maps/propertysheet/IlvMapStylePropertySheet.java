/*
 * Shows the bean properties of a target in a table with an extra narrow first column of triangle
 * check boxes that switch each property between inherited and set on an IlvInheritable target. The
 * value column gets a wrapping editor and a renderer that paints through the sheet's property
 * editors. Descriptors come from the base sheet and can be extended by a target that implements
 * PropertyProvider. setTarget stops any pending edit, picks the provider from the target, and
 * tells IlvPropertyDescriptorManager about each bean property name. Later changes on the target
 * repaint the matching row and are forwarded to the same manager. Text-field editors commit their
 * value when they lose focus.
 */
package ilog.views.maps.propertysheet;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.IlvInheritable;
import ilog.views.maps.graphic.style.IlvPropertyDescriptorManager;
import ilog.views.util.IlvImageUtil;
import ilog.views.util.psheet.BeanPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertyChangeEvent;
import ilog.views.util.psheet.IlvPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertySheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This property sheet is a customization of {@link IlvPropertySheet} with an additional
 * inheritance status column.
 */
public class IlvMapStylePropertySheet extends IlvCompactPropertySheet {
    
    private static final long serialVersionUID = -2309168970709949378L;
    /**
     * A target that implements this is installed as the descriptor provider by setTarget. It
     * receives the base descriptors and returns extra ones. Only extras whose names are not
     * already present are appended, and a null return adds nothing.
     */
    public static interface PropertyProvider {
        public IlvPropertyDescriptor[] getAdditionalDescriptors(Object target, 
                                                                IlvPropertyDescriptor[] original);
    }
    /**
     * Replaced on every setTarget call, and null whenever the target does not implement
     * PropertyProvider.
     */
    private PropertyProvider descriptorProvider;

    /**
     * A listener list of its own, filled only through the Litteral add and remove methods and kept
     * apart from the target listeners registered in the constructor.
     */
    private java.beans.PropertyChangeSupport nobeanPCS = new java.beans.PropertyChangeSupport(this);

    /**
     * Static, so it is shared by every sheet. It maps a Class to an ArrayList of property names;
     * setIgnoredProperty fills it and isIgnoredProperty reads it.
     */
    private static HashMap ignoredProperties = new HashMap();
    /**
     * One instance serves every text-field editor, which lets isFocusListenerAttached find it by
     * identity.
     */
    private EditingFocusListener editingFocusListener = new EditingFocusListener();


    /**
     * Creates a new <code>IlvMapStylePropertySheet</code>.
     * @param target the object to control.
     */
    public IlvMapStylePropertySheet(Object target) {
        // The value column is found by its localized header text. Its current editor is read and
        // passed into the wrapper before being replaced, so the wrapper can delegate to it.
        super(target);
        // use our own renderer for the value column
        getTable().getColumn(getResourceBundle().getString("value")).
                setCellRenderer(new IlvMapStylePropertySheet.PropertyCellRenderer(this));
        // wrap the value column's cell editor, the old one is kept in StylePropertyCellEditor
        getTable().getColumn(getResourceBundle().getString("value")).
                setCellEditor(new StylePropertyCellEditor(this,
                                                          getTable().
                                                          getColumn(getResourceBundle().
                                                                    getString("value")).
                                                          getCellEditor()));
        // The status and value renderers index getPropertyDescriptors() and getEditors() by table
        // row, so rows have to keep descriptor order.
        setAutoSort(false);

        TableColumnModel columnModel = getTable().getColumnModel();
        TableCellEditor  statusCellEditor   = new StatusButtonCellEditor();
        TableCellRenderer statusCellRenderer = new StatusCellRenderer();

        // Model index 1 and width 15. The identifier is overridden so that
        // getColumn(STATUS_ICON_COLUMN_ID) finds this column. StatusCellRenderer ignores the cell
        // value and looks up the property name by row instead.
        columnModel.addColumn(new TableColumn(1, 15, statusCellRenderer, statusCellEditor) {
            public Object getIdentifier() {
                return STATUS_ICON_COLUMN_ID;
            }
        });

        // addColumn appends at the end, so the column moves from the last index to 0. For example,
        // with two existing columns it goes from index 2 to 0. It then becomes the first column,
        // capped at 15 pixels.
        columnModel.moveColumn(columnModel.getColumnCount() - 1, 0);
        getTable().getColumnModel().getColumn(0).setMaxWidth(15);
        // This is the same editor instance already given to the TableColumn constructor, now set
        // again through the column identifier.
        getTable().getColumn(STATUS_ICON_COLUMN_ID).setCellEditor(statusCellEditor);

        // The name comes from getPropertyName, so it is the key for IlvPropertyChangeEvent and the
        // plain name otherwise. Only the first row whose descriptor has that name is repainted,
        // and only its status cell in column 0.
        addTargetPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                JTable table = getTable();
                // Repaints are skipped while the table is not on screen; a hidden sheet still
                // reaches IlvPropertyDescriptorManager.
                String name = getPropertyName(e);
                IlvPropertyDescriptor[] descriptors = getPropertyDescriptors();
                if (table.isShowing() && descriptors != null) {
                    for(int i=0; i<descriptors.length; i++) {
                        IlvPropertyDescriptor pd = descriptors[i];
                        if (pd != null && name.equals(pd.getName())) {
                            table.repaint(table.getCellRect(i, 0, true));
                            break;
                        }
                    }
                }
                // This runs even when the table is hidden. getNewPropertyValue throws if an
                // IlvPropertyChangeEvent comes from an editor that this sheet does not hold.
                IlvPropertyDescriptorManager.notify(IlvMapStylePropertySheet.this,
                                                    getPropertyName(e),
                                                    getNewPropertyValue(e));
            }
        });
    }

    /**
     * Returns the IlvPropertyDescriptor provider.
     */
    public IlvMapStylePropertySheet.PropertyProvider getPropertyDescriptorProvider() {
        return descriptorProvider;
    }

    /**
     * Compares by identity, so a text field that the table reuses for a later edit does not get
     * the shared listener added twice.
     */
    private boolean isFocusListenerAttached(Component c) {
        FocusListener[] l = c.getFocusListeners();
        for (int i = 0; i < l.length; ++i) {
            if (l[i] == editingFocusListener) {
                return true;
            }
        }
        return false;
    }

    private void detachFocusListener(Component c) {
        c.removeFocusListener(editingFocusListener);
    }

    /**
     * The table adds the focus listener to each text-field editor when an edit starts and removes
     * it when the edit ends.
     */
    protected JTable createTable(TableModel model) {
        return new JTable(model) {

                public Component prepareEditor(TableCellEditor editor,
                                               int row, int column) {
                    Component c = super.prepareEditor(editor, row, column);
                    if (c instanceof JTextField) {
                        if (!isFocusListenerAttached(c)) {
                            c.addFocusListener(editingFocusListener);
                        }
                    }
                    return c;
                }

                public void removeEditor() {
                    // The editor component is read before super.removeEditor(), because JTable
                    // clears its editor component reference in that call.
                    Component c = getEditorComponent();
                    if (c instanceof JTextField) {
                        detachFocusListener(c);
                    }
                    super.removeEditor();
                }
            };
    }

    /**
     * Sets the target object being controlled by this property sheet.
     */
    public void setTarget(Object target) {
        // A pending edit is stopped first so its value is committed while the old target and
        // descriptors are still in place.
        JTable table = getTable();
        if (table != null) {
            TableCellEditor  edit = table.getCellEditor();
            if (edit != null) {
                edit.stopCellEditing();
            }
        }

        // The provider is chosen before super.setTarget, so any descriptor collection that call
        // triggers uses the new target's provider rather than the previous one.
        if (target instanceof IlvMapStylePropertySheet.PropertyProvider) {
            setPropertyDescriptorProvider((IlvMapStylePropertySheet.PropertyProvider)target);
        } else {
            setPropertyDescriptorProvider(null);
        }
        super.setTarget(target);

        // Introspects the target's class, not the merged descriptor list, so names added only by a
        // provider are not notified here. Introspection failures are printed and not rethrown.
        if (target != null) {
            try {
                PropertyDescriptor[] descrs = Introspector.getBeanInfo(target.getClass()).
                                                   getPropertyDescriptors();
                for (int i = 0; i < descrs.length; i++) {
                    IlvPropertyDescriptorManager.notify(this, descrs[i].getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the IlvPropertyDescriptor provider.
     */
    public void setPropertyDescriptorProvider(IlvMapStylePropertySheet.PropertyProvider provider) {
        descriptorProvider = provider;
    }

    /**
     * Returns the preview component.
     */
    public Component getPreviewComponent() {
        // Always null in this class.
        return null;
    }

    /**
     * Adds a listener to this sheet's own list of property change listeners.
     */
    public void addLitteralPropertyChangeListener(PropertyChangeListener pcl) {
        nobeanPCS.addPropertyChangeListener(pcl);
    }

    public void removeLitteralPropertyChangeListener(PropertyChangeListener pcl) {
        nobeanPCS.removePropertyChangeListener(pcl);
    }

    /**
     * Returns a list of property descriptors for <code>target</code>.
     */
    protected IlvPropertyDescriptor[] getPropertyDescriptors(Object target) {
        // The merged list has its bean display names rewritten in place, from resources, before it
        // is returned.
        IlvPropertyDescriptor[] pd = collectPropertyDescriptors(target);
        setPropertyDescriptorDisplayNameFromResources(target, pd);
        return pd;
    }

    /**
     * Defaults to true. It is only stored and read through isSort, and is separate from the
     * setAutoSort(false) call in the constructor.
     */
    private boolean sort = true;

    /**
     * Sets to use a sorted list of property descriptors.
     */
    public void setSort(boolean sort) {
        this.sort = sort;
    }

    /**
     * Returns whether to use a sorted list of property descriptors.
     */
    public boolean isSort() {
        return sort;
    }

    /**
     * Returns a list of property descriptors for <code>target</code>.
     */
    public IlvPropertyDescriptor[] getOriginalPropertyDescriptors(Object target) {
        // The base class list, without provider extras or localized names.
        return super.getPropertyDescriptors(target);
    }

    // collect descriptors
    private IlvPropertyDescriptor[] collectPropertyDescriptors(Object target) {
        // Base descriptors keep their order, and provider extras follow in the order the provider
        // returns them. Each extra is checked by name against the list built so far, which
        // includes extras added just before it. For example, base [color, width] plus extras
        // [width, alpha, alpha] gives [color, width, alpha].
        ArrayList  descriptors = new ArrayList();

        IlvPropertyDescriptor[] ds = getOriginalPropertyDescriptors(target);
        for (int i = 0; i < ds.length; i++) {
            descriptors.add(ds[i]);
        }

        if (descriptorProvider != null) {
            IlvPropertyDescriptor[] ads = descriptorProvider.getAdditionalDescriptors(target,
                                                                                      ds);
            if (ads != null) {
                for (int i = 0; i < ads.length; i++) {
                    IlvPropertyDescriptor ad = ads[i];
                    boolean add = true;
                    for (int j = 0; j < descriptors.size(); j++) {
                        IlvPropertyDescriptor  d = (IlvPropertyDescriptor)descriptors.get(j);
                        if (d.getName().equals(ad.getName())) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        descriptors.add(ad);
                    }
                }
            }
        }
        return (IlvPropertyDescriptor[])descriptors.toArray(new IlvPropertyDescriptor[0]);
    }

    /**
     * Ignore property <code>name</code> whose declaring class is <code>type</code> and its subclasses.
     */
    public static void setIgnoredProperty(Class type, String name) {
        // Creates the name list on the first registration for a type. A name already listed for
        // that type is not added again. Since the map is static, the setting applies to every
        // sheet.
        ArrayList  list = (ArrayList)ignoredProperties.get(type);
        if (list == null) {
            list = new ArrayList();
            list.add(name);
            ignoredProperties.put(type, list);
        } else if (!list.contains(name)) {
            list.add(name);
        }
    }

    /**
     * Whether property <code>name</code> whose declaring class is <code>type</code> is ignored.
     */
    protected boolean isIgnoredProperty(Class type, String name) {
        // Checks the given class and each superclass, stopping before Object, so an entry
        // registered on Object.class never matches. For example, with ("x" on A) registered and B
        // extending A, a query (B, "x") checks B and then A, and returns true.
        while (type != Object.class) {
            ArrayList  list = (ArrayList)ignoredProperties.get(type);
            if (list != null && list.contains(name)) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * Adds a listener rather than replacing one, so calling it twice registers both listeners.
     */
    public final void setTargetPropertyChangeListener(PropertyChangeListener listener) {
        addTargetPropertyChangeListener(listener);
    }

    /**
     * IlvPropertyChangeEvent carries its own property key. Any other event falls back to the
     * standard property name.
     */
    public String getPropertyName(PropertyChangeEvent e) {
        if (e instanceof IlvPropertyChangeEvent) {
            return ((IlvPropertyChangeEvent) e).getPropertyKey();
        } else {
            return e.getPropertyName();
        }
    }

    /**
     * For an IlvPropertyChangeEvent, finds the sheet editor that is the event source, by identity.
     * It returns that editor's text, or its raw value when getAsText returns null or throws
     * IllegalArgumentException. When no editor matches, it throws a RuntimeException naming the
     * property.
     */
    public Object getNewPropertyValue(PropertyChangeEvent e) {
        if (e instanceof IlvPropertyChangeEvent) {
            PropertyEditor[] peds = getEditors();
            for (int i = 0; i < peds.length; i++) {
                PropertyEditor ped = peds[i];
                if (ped == e.getSource()) {
                    String s = null;
                    try {
                        s = ped.getAsText();
                    } catch (IllegalArgumentException ex) {
                    }
                    return s != null ? s : ped.getValue();
                }
            }

            String key = e.getPropertyName();
            throw new RuntimeException("property "+key+" not found in property sheet");
        } else {
            return e.getNewValue();
        }
    }

    // =========== inheritable part ===========

    void fireInherit(InheritEvent evt) {
        // Notifies listeners in registration order. The list stays null until the first
        // addInheritedListener, so callers check it first, as the button's action does.
        for (int i = 0; i < inheritedListeners.size(); i++) {
            ((InheritListener) inheritedListeners.get(i)).inherit(evt);
        }
    }

    public void addInheritedListener(InheritListener l) {
        if (inheritedListeners == null) {
            inheritedListeners = new ArrayList();
        }
        inheritedListeners.add(l);
    }

    public void removeInheritedListener(InheritListener l) {
        if (inheritedListeners == null) {
            return;
        }
        inheritedListeners.remove(l);
    }

    /**
     * Takes all metadata from the wrapped descriptor, but get and set run on the object that
     * getRealTarget derives from the sheet's target. setPropertyDescriptorDisplayNameFromResources
     * unwraps it so names are localized against that real object.
     */
    public static abstract class IlvRetargetedPropertyDescriptor implements IlvPropertyDescriptor {

        private IlvPropertyDescriptor original;
        public IlvRetargetedPropertyDescriptor(IlvPropertyDescriptor d) {
            this.original = d;
        }

        public boolean isPublic() {
            return original.isPublic();
        }

        public String getName() {
            return original.getName();
        }

        public String getDisplayName() {
            return original.getDisplayName();
        }

        public String getShortDescription() {
            return original.getShortDescription();
        }

        public Class getPropertyType() {
            return original.getPropertyType();
        }

        public Class getPropertyEditorClass() {
            return original.getPropertyEditorClass();
        }

        public void setPropertyEditorClass(Class type) {
            original.setPropertyEditorClass(type);
        }

        public String getGetDocumentation() {
            return original.getGetDocumentation();
        }

        public String getSetDocumentation() {
            return original.getSetDocumentation();
        }

        public Object get(Object target) throws Exception {
            return original.get(getRealTarget(target));
        }

        public void set(Object target, Object value) throws Exception {
            original.set(getRealTarget(target), value);
        }

        public IlvPropertyDescriptor getOriginalDescriptor() {
            return original;
        }

        /**
         * Maps the sheet's target to the object that actually holds the property.
         */
        public abstract Object getRealTarget(Object target);
    }

    /**
   * Creates a new button for the specified property.
   *
   */
    InheritanceButton createInheritanceButton(String propertyName) {
        // The property name is not used, and each call creates a new button tied to this sheet.
        return this.new InheritanceButton();
    }

    /**
     * A single button is shared by every row. Each use first stamps it with the row's property
     * name, so its name is always the one from the most recent render or edit.
     */
    InheritanceButton getInheritanceButton(String propertyName) {
        if (inheritanceButton == null) {
            inheritanceButton = createInheritanceButton(propertyName);
        }
        inheritanceButton.setPropertyName(propertyName);
        return inheritanceButton;
    }

    /**
     * Always false, so the button background follows the table colours.
     */
    private boolean usesInheritedBackground(AbstractButton inheritanceButton) {
        return false;
    }

    /**
     * The target must implement IlvInheritable, otherwise the cast fails. A null target counts as
     * not inherited.
     */
    boolean isInherited(String propertyName) {
        IlvInheritable target = (IlvInheritable) getTarget();
        if (target == null) {
            return false;
        }
        return target.isInherited(propertyName);
    }

    /**
     * A null target is ignored. Otherwise the inherited flag for the named property is written on
     * the target.
     */
    void setInherited(String propertyName, boolean inherited) {
        IlvInheritable target = (IlvInheritable) getTarget();
        if (target == null) {
            return;
        }

        target.setInherited(propertyName, inherited);
    }

    ArrayList inheritedListeners;
    InheritanceButton inheritanceButton;
    /**
     * Colours follow the row's selection. The checked state is read from the target only while
     * inheritance is enabled. When it is disabled, setEnabled(false) swaps in blank icons, so any
     * stale checked state does not show.
     */
    InheritanceButton configureInheritanceButton(JTable table, String propertyName, boolean isSelected) {
        InheritanceButton declarationButton = getInheritanceButton(propertyName);
        if (declarationButton == null) {
            declarationButton = createInheritanceButton(propertyName);
        }
        if (declarationButton == null) {
            throw new RuntimeException("null declaration status button");
        }
        if (isInheritEnabled()) {
            if (isSelected) {
                declarationButton.setForeground(table.getSelectionForeground());
                declarationButton.setBackground(usesInheritedBackground(declarationButton) ?
                                                inheritedColor : table.getSelectionBackground());
            } else {
                declarationButton.setForeground(table.getForeground());
                declarationButton.setBackground(usesInheritedBackground(declarationButton) ?
                                                inheritedColor : table.getBackground());
            }
            declarationButton.setSelected(isInherited(propertyName));
        }
        declarationButton.setEnabled(isInheritEnabled());
        return declarationButton;
    }

    private Color inheritedColor = new Color(139,231,234);
    /**
     * False by default. Until setInheritEnabled(true) is called, the status column shows blank
     * icons, and a disabled Swing button ignores doClick, so clicks change nothing.
     */
    private boolean inheritEnabled;

    /**
     * Enables or disables PropertyDeclarationStatus buttons.
     */
    public void setInheritEnabled(boolean enabled) {
        inheritEnabled = enabled;
    }

    /**
     * Whether PropertyDeclarationStatus buttons are enabled.
     */
    public boolean isInheritEnabled() {
        return inheritEnabled;
    }

    /**
     * Unwraps one level of IlvRetargetedPropertyDescriptor and uses its real target for the
     * lookup. Only BeanPropertyDescriptor entries are renamed; all others keep their names. A null
     * target leaves every name unchanged.
     */
    protected void setPropertyDescriptorDisplayNameFromResources(Object target,
                                                                 IlvPropertyDescriptor[] pds) {
        if (target == null) {
            return;
        }
        for (int i = 0; i < pds.length; i++) {
            IlvPropertyDescriptor pd = pds[i];
            Object t = target;
            if (pd instanceof IlvRetargetedPropertyDescriptor) {
                IlvRetargetedPropertyDescriptor rpd = (IlvRetargetedPropertyDescriptor)pd;
                pd = rpd.getOriginalDescriptor();
                t = rpd.getRealTarget(target);
            }
            if (pd instanceof BeanPropertyDescriptor) {
                BeanPropertyDescriptor bpd = (BeanPropertyDescriptor)pd;
                String name = displayNameFor(t, bpd);
                ((BeanPropertyDescriptor)pd).getPropertyDescriptor().setDisplayName(name);
            }
        }
    }

    /**
     * Walks from the target's class up through its superclasses, building a key from the simple
     * class name and the property name. It returns the first resource string that differs from its
     * key. For example, a class a.b.Style with property color tries "Style.color", then its
     * superclass key, and so on. If nothing matches it returns the last key tried, which ends with
     * the Object class.
     */
    static String displayNameFor(Object target, BeanPropertyDescriptor pd) {
        String qname = null;
        Class cls = target.getClass();
        while (cls != null) {
            String className = cls.toString();
            int index = className.lastIndexOf('.');
            if (index != -1) {
                className = className.substring(index+1);
            }

            qname = className + "." + pd.getName();
            String localized = IlvMapUtil.getString(cls, qname);
            if (!qname.equals(localized)) {
                return localized;
            }

            cls = cls.getSuperclass();
        }
        return qname;
    }

    /**
     * getMethod finds only a public setTarget(Object), inherited ones included. Editors without
     * such a method, or whose call fails, are returned unchanged, and the exception is dropped.
     */
    protected PropertyEditor getPropertyEditor(Object target, IlvPropertyDescriptor descriptor, Object value) {
        PropertyEditor editor = super.getPropertyEditor(target, descriptor, value);
        if (editor != null) {
            // hand the target to editors that have a setTarget(Object) method
            Class editorClass = editor.getClass();
            try {
                editorClass.getMethod("setTarget", Object.class).invoke(editor, target);
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                     | IllegalAccessException | InvocationTargetException e) {
            }
        }
        return editor;
    }

    /**
     * The identifier of the status column, used by getColumn lookups in both the constructor and
     * the status editor.
     */
    private static final String STATUS_ICON_COLUMN_ID = "StatusIconColumn";

    // ======= private status cell with triangle and its editor   
    private static final int UP_IMAGE_ID = 0;
    private static final int RIGHT_IMAGE_ID = 1;
    static Image triangleUpImage;
    static Image triangleRightImage;
    static Icon triangleUpIcon;
    static Icon triangleRightIcon;
    static Icon blankIcon;

    static {
        // MediaTracker needs a component, so an empty anonymous one is used. Waiting on both IDs
        // blocks class initialization until the two images finish loading. Load and interrupt
        // failures are printed.
        MediaTracker  tracker = new MediaTracker(new Component() {});
        try {
            triangleUpImage = IlvImageUtil.
                                     getImageFromFile(IlvMapStylePropertySheet.class,
                                                      "/images/triangleup.png");
            triangleRightImage = IlvImageUtil.
                                        getImageFromFile(IlvMapStylePropertySheet.class,
                                                         "/images/triangleright.png");
            tracker.addImage(triangleUpImage, UP_IMAGE_ID);
            tracker.addImage(triangleRightImage, RIGHT_IMAGE_ID);
            tracker.waitForID(UP_IMAGE_ID);
            tracker.waitForID(RIGHT_IMAGE_ID);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // Sizes come from the image, with the private component as observer. The image reports -1
        // while its size is still unknown.
        triangleUpIcon = new Icon() {
                Component c = new Component() {};
                
                public int getIconHeight() {
                    return triangleUpImage.getWidth(c);
                }
                
                public int getIconWidth() {
                    return triangleUpImage.getHeight(c);
                }
                
                public void paintIcon(Component comp, Graphics g, int x, int y) {
                    g.drawImage(triangleUpImage, x, y, comp);
                }
            };

        triangleRightIcon = new Icon() {
                Component c = new Component() {};
                
                public int getIconHeight() {
                    return triangleRightImage.getWidth(c);
                }
                
                public int getIconWidth() {
                    return triangleRightImage.getHeight(c);
                }
                
                public void paintIcon(Component comp, Graphics g, int x, int y) {
                    g.drawImage(triangleRightImage, x, y, comp);
                }
            };

        // Takes its size from the right-pointing triangle but paints nothing, so disabled buttons
        // keep the same footprint.
        blankIcon = new Icon() {
                Component c = new Component() {};
                
                public int getIconHeight() {
                    return triangleRightImage.getWidth(c);
                }
                
                public int getIconWidth() {
                    return triangleRightImage.getHeight(c);
                }
                
                public void paintIcon(Component comp, Graphics g, int x, int y) {
                    // nop
                }
            };
    }

    /**
     * Has no editor component of its own. When an edit starts, it gets the shared button for that
     * row through the status renderer, which sets the name and state. It then clicks the button to
     * toggle it, ends editing, and repaints the cell.
     */
    private static class StatusButtonCellEditor extends AbstractCellEditor
    implements TableCellEditor {
        public java.awt.Component getTableCellEditorComponent(JTable table,
                                                              Object aValue,
                                                              boolean isSelected,
                                                              int rowIndex,
                                                              int vColIndex) {
            InheritanceButton declarationStatusButton = (InheritanceButton) 
                                                        table.getColumn(STATUS_ICON_COLUMN_ID)
		.getCellRenderer()
                        .getTableCellRendererComponent(table, aValue, isSelected, false,
                                                       rowIndex, vColIndex);
            declarationStatusButton.doClick();

            fireEditingStopped();
            table.repaint(table.getCellRect(rowIndex, vColIndex, true));

            // JTable treats a null editor component as a declined edit, so no editor is installed
            // and the cell never stays in editing mode.
            return null;
        }

        /**
         * No edited value is produced; the toggle is applied through the button's action listener
         * instead.
         */
        public Object getCellEditorValue() {
            return null;
        }
    }


    /**
     * The cell value is ignored. The property name comes from the descriptor at the same row
     * index.
     */
    private class StatusCellRenderer implements TableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {

            String propertyName = getPropertyDescriptors()[row].getName();
            return configureInheritanceButton(table, propertyName, isSelected);
        }
    }

    /**
     * Unchecked shows the right-pointing triangle and checked shows the upward one. Checked means
     * inherited, because the action passes isSelected() to setInherited.
     */
    class InheritanceButton extends JCheckBox {

        String propertyName;
        public void setEnabled(boolean b) {
            super.setEnabled(b);
            if (b) {
                this.setIcon(triangleRightIcon);
                this.setSelectedIcon(triangleUpIcon);
            } else {
                this.setIcon(blankIcon);
                this.setSelectedIcon(blankIcon);
            }

        }

        InheritanceButton() {
            super(triangleRightIcon);

            setSelectedIcon(triangleUpIcon);
            // By the time the listener runs, the click has already toggled the selection, so
            // isSelected() is the new inherited state. Listeners are told first, then the target
            // is updated, then the row's cells refresh.
            this.addActionListener(
                                   new ActionListener() {
                                       public void actionPerformed(ActionEvent evt) {
                                           boolean inherit = ((InheritanceButton) evt.getSource()).isSelected();
                                           if (inheritedListeners != null) {
                                               fireInherit(new InheritEvent(InheritanceButton.this.propertyName, inherit));
                                           }
                                           setInherited(InheritanceButton.this.propertyName, inherit);
                                           refreshCell(InheritanceButton.this.propertyName);

                                           IlvPropertyDescriptor[] descriptors = getPropertyDescriptors();
                                           for (int i = 0; i < descriptors.length; i++) {
                                               IlvPropertyDescriptor pd = descriptors[i];
                                               if (pd != null && InheritanceButton.this.propertyName.equals(pd.getName())) {
                                                   final JTable table = getTable();
                                                   // Repaints column 2 of the matching row, the same
                                                   // index that getEditorColumn returns.
                                                   table.repaint(table.getCellRect(i, 2, true));
                                                   break;
                                               }
                                           }

                                       }
                                   });
        }

        void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

    }

    /*
      EditingFocusListener: works on each cell in this table when it is a JTextField;
      when focus is lost on this component, it stops the editing, not cancels it,
      thus the value entered will take effect.
    */

    class EditingFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            // Uses the table's current editor rather than the field's own, so the cell being
            // edited when focus leaves is committed.
            getTable().getCellEditor().stopCellEditing();
        }

    }


    /**
     * Forwards every editor call to the wrapped editor, and only sets the table font on the
     * returned component. Listener registrations go straight to the wrapped editor, so the table
     * hears its events directly. The wrapped editor must return a JComponent, since its result is
     * cast to one.
     */
    static class StylePropertyCellEditor extends ComponentAdapter 
    implements TableCellEditor, ActionListener {
    
        private IlvMapStylePropertySheet sheet;
        private TableCellEditor cellEditor;
        StylePropertyCellEditor(IlvMapStylePropertySheet sheet,
                                TableCellEditor cellEditor) {
            this.sheet = sheet;
            this.cellEditor = cellEditor;
        }
    
        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            JComponent c = (JComponent) cellEditor.
                                    getTableCellEditorComponent(table, value,
                                                                isSelected,
                                                                row, column);
            c.setFont(sheet.getTable().getFont());
            return c;
        }
    
        public Object getCellEditorValue() {
            return cellEditor.getCellEditorValue();
        }

        public boolean isCellEditable(java.util.EventObject anEvent) {
            return cellEditor.isCellEditable(anEvent);
        }

        public boolean shouldSelectCell(java.util.EventObject anEvent)  {
            return cellEditor.shouldSelectCell(anEvent);
        }

        public boolean stopCellEditing() {
            return cellEditor.stopCellEditing();
        }
    
        public void cancelCellEditing() {
            cellEditor.cancelCellEditing();
        }
    
        public void addCellEditorListener(javax.swing.event.CellEditorListener l) {
            cellEditor.addCellEditorListener(l);
        }

        public void removeCellEditorListener(javax.swing.event.CellEditorListener l) {
            cellEditor.removeCellEditorListener(l);
        }

        /**
         * Empty; the wrapper reacts to no actions.
         */
        public void actionPerformed(ActionEvent e) {
        }

    }


    public static class PropertyCellRenderer extends PropertyCellRendererComponent
    implements TableCellRenderer {
        /**
         * Used for both lookups in getTableCellRendererComponent: the editor and the descriptor at
         * the rendered row.
         */
        IlvPropertySheet propertySheet;
    
        public PropertyCellRenderer(IlvPropertySheet propertySheet) {
            this.propertySheet = propertySheet;
        }
    
        /**
         * The editor and tooltip come from the sheet's editor and descriptor arrays at the same
         * row, so those arrays must follow table row order.
         */
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {
 
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            setFont(table.getFont());
            setEditor(propertySheet.getEditors()[row]);
            setToolTipText(propertySheet.getPropertyDescriptors()[row].getShortDescription());
            return this;
        }
    }
    
    
    static class PropertyCellRendererComponent extends JLabel {
        private PropertyEditor editor;
    
        public void setEditor(PropertyEditor editor) {
            this.editor = editor;
        }
    
        /**
         * With no editor, nothing is painted, not even the label. An editor that is both paintable
         * and has a custom editor draws its value over the label's whole size, using the label
         * font and foreground. Otherwise the label shows getAsText(), or no text when that throws.
         */
        public void paint(Graphics g) {
            if (editor ==  null) {
                return;
            }
            if (editor.isPaintable() && editor.supportsCustomEditor()) {
                setText(null);
                Dimension d = getSize();
                g.setFont(getFont());
                g.setColor(getForeground());
                Rectangle r = new Rectangle(0, 0, d.width, d.height);
                editor.paintValue(g, r);
            } else {
                String text = null;
                try {
                    text = editor.getAsText();
                } catch (Exception e) {
                }
                setText(text);
                super.paint(g);
            }
        }
    }

    /**
     * Index 2 is also the column that the inheritance button repaints after a toggle.
     */
    @Override
    protected int getEditorColumn() {
        return 2;
    }
}
