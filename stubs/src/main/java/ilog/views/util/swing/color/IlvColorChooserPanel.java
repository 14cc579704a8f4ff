/*
 * Stand-in for the graphics framework's IlvColorChooserPanel: a panel for a JColorChooser that
 * picks a colour by name (the java.awt.Color constants) or as text ("#rrggbb", "r,g,b"), with a
 * grid of swatches. It holds only the members the maps library calls.
 */
package ilog.views.util.swing.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import ilog.views.util.beans.editor.IlvColorPropertyEditor;

public class IlvColorChooserPanel extends AbstractColorChooserPanel {

    private JTextField text;

    public IlvColorChooserPanel() {
    }

    protected void buildChooser() {
        setLayout(new BorderLayout(4, 4));
        ArrayList colors = new ArrayList();
        ArrayList names = new ArrayList();
        Field[] fields = Color.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            // The lower-case constants only (the upper-case ones are the same colours).
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class
                && Character.isLowerCase(f.getName().charAt(0))) {
                try {
                    colors.add(f.get(null));
                    names.add(f.getName());
                } catch (IllegalAccessException e) {
                    // not a readable constant
                }
            }
        }
        JPanel swatches = new JPanel(new GridLayout(0, 7, 2, 2));
        for (int i = 0; i < colors.size(); i++) {
            final Color c = (Color) colors.get(i);
            JButton b = new JButton();
            b.setBackground(c);
            b.setOpaque(true);
            b.setToolTipText((String) names.get(i));
            b.setPreferredSize(new Dimension(18, 18));
            b.setBorder(BorderFactory.createLineBorder(Color.gray));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getColorSelectionModel().setSelectedColor(c);
                }
            });
            swatches.add(b);
        }
        add(swatches, BorderLayout.CENTER);
        text = new JTextField(12);
        text.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IlvColorPropertyEditor editor = new IlvColorPropertyEditor();
                try {
                    editor.setAsText(text.getText());
                    if (editor.getValue() instanceof Color)
                        getColorSelectionModel().setSelectedColor((Color) editor.getValue());
                } catch (IllegalArgumentException ex) {
                    updateChooser();
                }
            }
        });
        add(text, BorderLayout.SOUTH);
    }

    public void updateChooser() {
        if (text == null)
            return;
        IlvColorPropertyEditor editor = new IlvColorPropertyEditor();
        editor.setValue(getColorFromModel());
        text.setText(editor.getAsText());
    }

    public String getDisplayName() {
        return "Names";
    }

    public Icon getSmallDisplayIcon() {
        return null;
    }

    public Icon getLargeDisplayIcon() {
        return null;
    }
}
