/*
 * Stand-in for the graphics framework's IlvManagerDocumentSetupDialog: a dialog with tabs to set
 * up the document of a printing controller (its name, paper orientation and, for a manager
 * document, the rows and columns of pages), an optional preview tab, and buttons to print and
 * close. It holds only the members the maps library calls or overrides (IlvMapDocumentSetupDialog
 * extends it: initComponents builds the tabs, and subclasses add theirs with addTab).
 */
package ilog.views.print;

import ilog.views.util.print.IlvPrintableDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IlvManagerDocumentSetupDialog extends JDialog {

    private final IlvManagerPrintingController controller;
    private final boolean withPreview;
    private JTabbedPane tabs;

    public IlvManagerDocumentSetupDialog(Dialog parent, IlvManagerPrintingController controller,
                                         boolean modal, boolean withPreview) {
        super(parent, "Document Setup", modal);
        this.controller = controller;
        this.withPreview = withPreview;
        build();
    }

    public IlvManagerDocumentSetupDialog(Frame parent, IlvManagerPrintingController controller,
                                         boolean modal, boolean withPreview) {
        super(parent, "Document Setup", modal);
        this.controller = controller;
        this.withPreview = withPreview;
        build();
    }

    private void build() {
        getContentPane().setLayout(new BorderLayout());
        tabs = new JTabbedPane();
        getContentPane().add(tabs, BorderLayout.CENTER);
        initComponents();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton print = new JButton("Print...");
        print.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    controller.print(true);
                } catch (PrinterException ex) {
                    JOptionPane.showMessageDialog(IlvManagerDocumentSetupDialog.this,
                                                  ex.getMessage(), "Print",
                                                  JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        buttons.add(print);
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** The document set up: the controller's. */
    public IlvPrintableDocument getDocument() {
        return controller.getDocument();
    }

    /** Adds a tab showing panel. */
    public void addTab(String title, JPanel panel) {
        tabs.addTab(title, panel);
    }

    /** Builds the tabs: the document's settings, then the preview if asked for. */
    protected void initComponents() {
        final IlvPrintableDocument document = getDocument();
        JPanel settings = new JPanel(new GridLayout(0, 2, 4, 4));
        final JTextField name = new JTextField(document.getName(), 16);
        name.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                document.setName(name.getText());
            }
        });
        settings.add(new JLabel("Name:"));
        settings.add(name);
        final JComboBox orientation = new JComboBox(new String[] { "Portrait", "Landscape" });
        orientation.setSelectedIndex(
            document.getPageFormat().getOrientation() == PageFormat.PORTRAIT ? 0 : 1);
        orientation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageFormat format = (PageFormat) document.getPageFormat().clone();
                format.setOrientation(orientation.getSelectedIndex() == 0
                                      ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
                document.setPageFormat(format);
                repaint();
            }
        });
        settings.add(new JLabel("Orientation:"));
        settings.add(orientation);
        if (document instanceof IlvManagerPrintableDocument) {
            final IlvManagerPrintableDocument managerDocument =
                (IlvManagerPrintableDocument) document;
            final JSpinner rows =
                new JSpinner(new SpinnerNumberModel(managerDocument.getRows(), 1, 20, 1));
            final JSpinner columns =
                new JSpinner(new SpinnerNumberModel(managerDocument.getColumns(), 1, 20, 1));
            ChangeListener pages = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    managerDocument.setRows(((Number) rows.getValue()).intValue());
                    managerDocument.setColumns(((Number) columns.getValue()).intValue());
                    repaint();
                }
            };
            rows.addChangeListener(pages);
            columns.addChangeListener(pages);
            settings.add(new JLabel("Rows:"));
            settings.add(rows);
            settings.add(new JLabel("Columns:"));
            settings.add(columns);
        }
        JPanel page = new JPanel(new BorderLayout());
        page.add(settings, BorderLayout.NORTH);
        addTab("Document", page);
        if (withPreview)
            addTab("Preview", new Preview());
    }

    /** Shows the first page of the document, scaled to the panel. */
    private class Preview extends JPanel {
        Preview() {
            setPreferredSize(new java.awt.Dimension(220, 280));
            setBackground(Color.gray);
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            IlvPrintableDocument document = getDocument();
            if (document.getPageCount() == 0)
                return;
            PageFormat format = document.getPageFormat();
            double scale = Math.min((getWidth() - 10) / format.getWidth(),
                                    (getHeight() - 10) / format.getHeight());
            if (scale <= 0)
                return;
            try {
                BufferedImage image = controller.printToImage(0, scale);
                g.drawImage(image, (getWidth() - image.getWidth()) / 2,
                            (getHeight() - image.getHeight()) / 2, null);
            } catch (PrinterException e) {
                // no preview
            }
        }
    }
}
