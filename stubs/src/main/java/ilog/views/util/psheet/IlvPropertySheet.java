/*
 * Stand-in for the graphics framework's IlvPropertySheet: a Swing table of the bean properties of
 * a target object, one row per property (a name column and a value column, named from the
 * "ilog.views.util.psheet.messages" bundle). Each row has a java.beans property editor; a value
 * is edited as text, through the editor's tags, or through its custom editor, written to the
 * target, and announced to the target property change listeners as an IlvPropertyChangeEvent.
 * It holds only the members the maps library calls or overrides.
 */
package ilog.views.util.psheet;

import ilog.views.util.beans.IlvPropertyEditorManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class IlvPropertySheet extends JPanel {

    /** The object whose properties are shown; null for none. */
    protected Object target;

    private IlvPropertyDescriptor[] descriptors = new IlvPropertyDescriptor[0];
    private PropertyEditor[] editors = new PropertyEditor[0];
    private boolean autoSort = true;
    private boolean updating;
    private final ArrayList targetListeners = new ArrayList();
    private final Model model = new Model();
    private final JTable table;
    private final PropertyChangeListener editorListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            if (!updating)
                editorChanged((PropertyEditor) e.getSource());
        }
    };

    public IlvPropertySheet(Object target) {
        super(new BorderLayout());
        table = createTable(model);
        table.getTableHeader().setReorderingAllowed(false);
        TableColumn value = table.getColumnModel().getColumn(1);
        value.setCellRenderer(new ValueRenderer());
        value.setCellEditor(new ValueEditor());
        add(new JScrollPane(table), BorderLayout.CENTER);
        setTarget(target);
    }

    /** Creates the table showing the given model; subclasses may return their own JTable. */
    protected JTable createTable(TableModel model) {
        return new JTable(model);
    }

    public JTable getTable() {
        return table;
    }

    /** The bundle of the sheet's own strings (keys "property" and "value": the column names). */
    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("ilog.views.util.psheet.messages");
    }

    /** The view column in which values are edited. */
    protected int getEditorColumn() {
        return 1;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * Shows the properties of a new target (none for null).
     */
    public void setTarget(Object target) {
        if (table != null && table.getCellEditor() != null)
            table.getCellEditor().cancelCellEditing();
        this.target = target;
        rebuild();
    }

    /** Reads every shown value again from the target. */
    public void updateTarget() {
        for (int i = 0; i < descriptors.length; i++)
            reload(i);
        model.fireTableRowsUpdated(0, Math.max(0, descriptors.length - 1));
    }

    /** Reads the value of the named property again from the target and repaints its cell. */
    public void refreshCell(String propertyName) {
        for (int i = 0; i < descriptors.length; i++)
            if (descriptors[i].getName().equals(propertyName)) {
                reload(i);
                table.repaint(table.getCellRect(i, getEditorColumn(), true));
            }
    }

    /** Sorts the rows by shown name (the default) or keeps the order of the descriptors. */
    public void setAutoSort(boolean autoSort) {
        if (this.autoSort != autoSort) {
            this.autoSort = autoSort;
            rebuild();
        }
    }

    /** The descriptors of the shown rows, in row order. */
    public IlvPropertyDescriptor[] getPropertyDescriptors() {
        return descriptors;
    }

    /** The property editors of the shown rows, in row order (null for a row without editor). */
    public PropertyEditor[] getEditors() {
        return editors;
    }

    /** Adds a listener told of each value edited in the sheet, with IlvPropertyChangeEvents. */
    public void addTargetPropertyChangeListener(PropertyChangeListener listener) {
        targetListeners.add(listener);
    }

    /**
     * Returns the properties of the target found by introspection, as created by
     * createPropertyDescriptor; the sheet shows those that are public.
     */
    protected IlvPropertyDescriptor[] getPropertyDescriptors(Object target) {
        try {
            BeanInfo info = Introspector.getBeanInfo(target.getClass());
            PropertyDescriptor[] pds = info.getPropertyDescriptors();
            ArrayList list = new ArrayList();
            for (int i = 0; i < pds.length; i++) {
                IlvPropertyDescriptor pd = createPropertyDescriptor(pds[i]);
                if (pd.isPublic())
                    list.add(pd);
            }
            return (IlvPropertyDescriptor[]) list.toArray(new IlvPropertyDescriptor[list.size()]);
        } catch (Exception e) {
            return new IlvPropertyDescriptor[0];
        }
    }

    /** Wraps a java.beans descriptor; subclasses may return their own kind. */
    protected IlvPropertyDescriptor createPropertyDescriptor(PropertyDescriptor pd) {
        return new BeanPropertyDescriptor(pd);
    }

    /**
     * Returns a new editor holding value for the property of the target: one of the descriptor's
     * editor class, else the one registered for the property type; null if there is none.
     */
    protected PropertyEditor getPropertyEditor(Object target, IlvPropertyDescriptor descriptor,
                                               Object value) {
        PropertyEditor editor = null;
        try {
            if (descriptor.getPropertyEditorClass() != null)
                editor = (PropertyEditor) descriptor.getPropertyEditorClass()
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // use the editor of the type
        }
        if (editor == null && descriptor.getPropertyType() != null)
            editor = IlvPropertyEditorManager.findEditor(descriptor.getPropertyType());
        if (editor != null)
            editor.setValue(value);
        return editor;
    }

    // builds the rows for the current target
    private void rebuild() {
        for (int i = 0; i < editors.length; i++)
            if (editors[i] != null)
                editors[i].removePropertyChangeListener(editorListener);
        ArrayList list = new ArrayList();
        IlvPropertyDescriptor[] all = target == null ? null : getPropertyDescriptors(target);
        for (int i = 0; all != null && i < all.length; i++)
            if (all[i] != null && all[i].isPublic())
                list.add(all[i]);
        IlvPropertyDescriptor[] pds =
            (IlvPropertyDescriptor[]) list.toArray(new IlvPropertyDescriptor[list.size()]);
        if (autoSort)
            Arrays.sort(pds, new Comparator() {
                public int compare(Object a, Object b) {
                    return String.valueOf(((IlvPropertyDescriptor) a).getDisplayName())
                        .compareToIgnoreCase(String.valueOf(((IlvPropertyDescriptor) b).getDisplayName()));
                }
            });
        PropertyEditor[] eds = new PropertyEditor[pds.length];
        updating = true;
        try {
            for (int i = 0; i < pds.length; i++) {
                eds[i] = getPropertyEditor(target, pds[i], read(pds[i]));
                if (eds[i] != null)
                    eds[i].addPropertyChangeListener(editorListener);
            }
        } finally {
            updating = false;
        }
        descriptors = pds;
        editors = eds;
        model.fireTableDataChanged();
    }

    private Object read(IlvPropertyDescriptor pd) {
        try {
            return pd.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    // puts the target's value of row i in its editor
    private void reload(int i) {
        if (editors[i] == null)
            return;
        updating = true;
        try {
            editors[i].setValue(read(descriptors[i]));
        } finally {
            updating = false;
        }
    }

    // writes the editor's value to the target if it differs (for editors that fire no event)
    private void commit(PropertyEditor editor) {
        int row = Arrays.asList(editors).indexOf(editor);
        if (row >= 0) {
            Object value = editor.getValue();
            Object current = read(descriptors[row]);
            if (value == null ? current != null : !value.equals(current))
                editorChanged(editor);
        }
    }

    // an editor's value changed: writes it to the target and tells the listeners
    private void editorChanged(PropertyEditor editor) {
        int row = Arrays.asList(editors).indexOf(editor);
        if (row < 0)
            return;
        IlvPropertyDescriptor pd = descriptors[row];
        Object oldValue = read(pd);
        Object newValue = editor.getValue();
        try {
            pd.set(target, newValue);
        } catch (Exception e) {
            // the target refuses the value: the editor shows the target's value again
            reload(row);
            table.repaint();
            return;
        }
        model.fireTableRowsUpdated(row, row);
        PropertyChangeEvent event =
            new IlvPropertyChangeEvent(editor, pd.getName(), pd.getDisplayName(), oldValue, newValue);
        Object[] listeners = targetListeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((PropertyChangeListener) listeners[i]).propertyChange(event);
    }

    private boolean isWritable(int row) {
        IlvPropertyDescriptor pd = descriptors[row];
        return editors[row] != null
            && !(pd instanceof BeanPropertyDescriptor
                 && ((BeanPropertyDescriptor) pd).getPropertyDescriptor().getWriteMethod() == null);
    }

    private class Model extends AbstractTableModel {
        public int getRowCount() {
            return descriptors.length;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return getResourceBundle().getString(column == 0 ? "property" : "value");
        }

        public boolean isCellEditable(int row, int column) {
            return column == 1 && isWritable(row);
        }

        public Object getValueAt(int row, int column) {
            if (column == 0)
                return descriptors[row].getDisplayName();
            PropertyEditor ed = editors[row];
            if (ed == null)
                return String.valueOf(read(descriptors[row]));
            try {
                return ed.getAsText();
            } catch (RuntimeException e) {
                return null;
            }
        }

        public void setValueAt(Object text, int row, int column) {
            PropertyEditor ed = editors[row];
            if (column != 1 || ed == null || !(text instanceof String))
                return;
            try {
                if (!text.equals(ed.getAsText()))
                    ed.setAsText((String) text);
            } catch (RuntimeException e) {
                // a text the editor refuses leaves the property as it was
                reload(row);
                return;
            }
            commit(ed);
        }
    }

    // shows the value as the editor's text, or painted by the editor when it has no text
    private class ValueRenderer extends DefaultTableCellRenderer {
        private PropertyEditor editor;

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            editor = row < editors.length ? editors[row] : null;
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                                       row, column);
        }

        public void paint(Graphics g) {
            if (editor != null && editor.isPaintable() && getText() == null) {
                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(getForeground());
                editor.paintValue(g, new Rectangle(0, 0, getWidth(), getHeight()));
            } else
                super.paint(g);
        }
    }

    // edits the value with a text field, a combo box of the editor's tags, or a button that opens
    // the editor's custom editor
    private class ValueEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        private final JTextField text = new JTextField();
        private final JComboBox tags = new JComboBox();
        private final JButton custom = new JButton();
        private JComponent active;
        private PropertyEditor editor;

        ValueEditor() {
            text.setBorder(null);
            text.addActionListener(this);
            tags.addActionListener(this);
            custom.addActionListener(this);
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int row, int column) {
            editor = editors[row];
            String s = value == null ? null : value.toString();
            String[] t = editor == null ? null : editor.getTags();
            if (t != null) {
                tags.removeActionListener(this);
                tags.removeAllItems();
                for (int i = 0; i < t.length; i++)
                    tags.addItem(t[i]);
                tags.setSelectedItem(s);
                tags.addActionListener(this);
                active = tags;
            } else if (editor != null && editor.supportsCustomEditor()
                       && (s == null || editor.isPaintable())) {
                custom.setText(s == null ? "..." : s);
                active = custom;
            } else {
                text.setText(s);
                active = text;
            }
            return active;
        }

        public Object getCellEditorValue() {
            if (active == text)
                return text.getText();
            if (active == tags)
                return tags.getSelectedItem();
            return null;
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == custom && editor != null) {
                Object old = editor.getValue();
                int answer = JOptionPane.showConfirmDialog(custom, editor.getCustomEditor(),
                                                           null, JOptionPane.OK_CANCEL_OPTION,
                                                           JOptionPane.PLAIN_MESSAGE);
                if (answer != JOptionPane.OK_OPTION)
                    editor.setValue(old);
                else
                    commit(editor);
            }
            stopCellEditing();
        }
    }
}
