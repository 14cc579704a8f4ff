package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvImageUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A map scale control.
 * This component allows users to change the map scale without touching the zoom
 * level. The user can change the map scale by double-clicking on the scale field.
 * To unlock the scale field, the user can click on the edit button.
 * The component accepts any scale in the 1/xxxxx notation.
 * The map component redisplay the map at the specified scale. If the target protocol
 * does not enable this level of zoom, the map will not change its scale and will stay
 * at the closest allowed scale.
 * <p>
 * To use this component in situation where the JViews Maps supports a list of zoom
 * level rather than allowing any zoom level, you can override the method
 * {@link #checkScale(double) checkScale}
 */
public class IlvJMapScaleControl extends JPanel
{

    /**
     * Edit button that unlocks the field. createButton falls back to a text label when the icon
     * cannot be read.
     */
    private final JButton setButton = createButton("/icons/edit_scale_icon.gif",
                                                   "IlvJMapScaleControl.setButtonLabel");
    private final JTextField scaleField = new JTextField();
    private IlvManagerView view;
    private DecimalFormat scaleFormat = new DecimalFormat();
    private String prefix = "1/";
    private String suffix = null;
    /**
     * Keeps the field in step with zooms made elsewhere, such as by interactors or code. It is
     * muted while applyScale drives the zoom itself, so the field is rewritten once at the end
     * rather than after every pass.
     */
    private TransformerListener transformerListener = new TransformerListener()
    {
        @Override
        public void transformerChanged(TransformerChangedEvent event)
        {
            if (!adjustingScale && getView() != null)
            {
                double d = IlvMapUtil.computeViewScale(getView());
                updateScaleField(d);
            }
        }
    };
    /**
     * True only around the zoom call in applyScale.
     */
    boolean adjustingScale;
    private boolean allowScaleEdition;

    /**
     * Builds an icon button, or a text button labelled from altKey when the image cannot be
     * loaded. The tooltip always comes from altKey + "Tip". Zero margins keep the button as small
     * as its icon.
     */
    static JButton createButton(String imageLocation, String altKey)
    {
        JButton b;
        try
        {
            Image image = IlvImageUtil.getImageFromFile(IlvJMapScaleControl.class,
                                                        imageLocation);
            b = new JButton(new ImageIcon(image));
        }
        catch (IOException exc)
        {
            b = new JButton(IlvMapUtil.getString(IlvJMapScaleControl.class, altKey));
        }

        b.setToolTipText(IlvMapUtil.getString(IlvJMapScaleControl.class, altKey + "Tip"));
        b.setMargin(new Insets(0, 0, 0, 0));
        return b;
    }

    /**
     * Constructor
     */
    public IlvJMapScaleControl()
    {
        this(null);
    }

    /**
     * Returns the scale field
     * @return the scale field
     */
    public JTextField getScaleField()
    {
        return scaleField;
    }

    /**
     * Returns the "Set" button
     * @return the "Set" button
     */
    public JButton getSetButton()
    {
        return setButton;
    }

    /**
     * Order matters here. The field first shows the bare prefix and suffix and is read-only.
     * setView runs last so the first real scale replaces the placeholder and the listener gets
     * registered.
     */
    public IlvJMapScaleControl(IlvManagerView view)
    {
        super(new BorderLayout());

        setBorder(BorderFactory.createEtchedBorder());

        scaleField.setBorder(UIManager.getBorder("Label.border"));
        scaleField.setFont(UIManager.getFont("Label.font"));
        scaleFormat.setGroupingSize(3);
        // NaN shows only the prefix and suffix, e.g. "1/", until a view supplies a scale.
        updateScaleField(Double.NaN);
        setEditable(false);
        setAllowScaleEdition(true);

        scaleField.addMouseListener(new DoubleClickListener());
        setButton.addActionListener(new SetEditableListener());
        scaleField.addActionListener(new ChangeScaleListener());
        scaleField.addFocusListener(new ChangeScaleListener());

        add(scaleField, BorderLayout.CENTER);
        add(setButton, BorderLayout.LINE_END);

        setView(view);
    }

    /**
     * Set the manager view
     * @param view the manager view
     */
    public void setView(IlvManagerView view)
    {
        // Detach from the previous view first, so its later zooms no longer rewrite this field.
        if (getView() != null)
        {
            getView().removeTransformerListener(transformerListener);
        }
        this.view = view;
        if (getView() != null)
        {
            double d = IlvMapUtil.computeViewScale(getView());
            updateScaleField(d);
            getView().addTransformerListener(transformerListener);
        }
    }

    /**
     * Returns the manager view.
     * @return the manager view
     */
    public IlvManagerView getView()
    {
        return this.view;
    }

    /**
     * Zero and NaN show only the prefix and suffix. Scales above 100 are truncated to whole
     * numbers before formatting, so 25000.7 shows as "1/25,000" with the default prefix and groups
     * of three. Smaller scales keep whatever fraction the format allows.
     */
    void updateScaleField(double scale)
    {
        if (scale == 0 || Double.isNaN(scale))
        {
            scaleField.setText((prefix != null ? prefix : "") + (suffix != null ? suffix : ""));
        }
        else
        {
            String scaleAsText;
            if (scale > 100)
            {
                scaleAsText = scaleFormat.format((int) scale);
            }
            else
            {
                scaleAsText = scaleFormat.format(scale);
            }
            if (prefix != null)
            {
                scaleAsText = prefix + scaleAsText;
            }
            if (suffix != null)
            {
                scaleAsText = scaleAsText + suffix;
            }
            scaleField.setText(scaleAsText);
        }
    }

    /**
     * Allow editing of the scale
     * @param editable If <code>true</code> the scale becomes editable, otherwise the scale
     * becomes are read only field;
     */
    public void setEditable(boolean editable)
    {
        // The button is enabled only while the field is read-only, so it acts purely as an unlock
        // switch.
        scaleField.setEditable(editable);
        setButton.setEnabled(!editable);
    }

    /**
     * Returns the prefix for the scale in the scale field. The prefix is "1/" by default.
     * @return the prefix
     */
    public String getPrefix()
    {
        return prefix;
    }

    /**
     * Set the prefix to be used for the scale format.
     * @param prefix the prefix to be used for the scale format.
     * If you set a null String, no prefix will be used
     */
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * Return the decimal format
     * @return The decimal format
     */
    public DecimalFormat getScaleFormat()
    {
        return scaleFormat;
    }

    /**
     * Set the decimal format to be used to show the scale
     * @param scaleFormat the decimal format to be used to show the scale
     */
    public void setScaleFormat(DecimalFormat scaleFormat)
    {
        this.scaleFormat = scaleFormat;
    }

    /**
     * Returns the suffix to be used for the scale format.
     * @return the suffix to be used for the scale format.
     * The suffix is null by default.
     */
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * Set the suffix to be used for the scale format.
     * @param suffix the suffix to be used for the scale format.
     */
    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    /**
     * The prefix and suffix are optional in the typed text, so "50000" and "1/50000" give the same
     * scale. Unparseable text, or a value refused by checkScale, leaves the view and the field
     * text untouched.
     */
    void applyScale(String scaleText)
    {
        if (scaleText == null)
        {
            return;
        }
        if (prefix != null && scaleText.startsWith(prefix))
        {
            scaleText = scaleText.substring(prefix.length());
        }
        if (suffix != null && scaleText.endsWith(suffix))
        {
            scaleText = scaleText.substring(0, scaleText.length() - suffix.length());
        }
        double newScale;
        try
        {
            // DecimalFormat.parse reads from the start and stops at the first character it cannot
            // use, so trailing text after the number is ignored.
            newScale = scaleFormat.parse(scaleText).doubleValue();
        }
        catch (ParseException e)
        {
            return;
        }
        if (!checkScale(newScale))
        {
            return;
        }

        double oldScale;
        if (getView() != null)
        {
            // Up to two zooms are made; the second corrects what the first missed. Scales are
            // compared as truncated integers, so 25000.4 against 25000.9 counts as reached.
            int looping = 0;

            // Up to two zoom passes to get closer to the requested scale.
            while (looping < 2)
            {
                oldScale = IlvMapUtil.computeViewScale(view);
                int newScaleInt = (int) newScale;
                int oldScaleInt = (int) oldScale;
                if (newScaleInt != oldScaleInt)
                {
                    // Stops the transformer listener from rewriting the field in the middle of the
                    // loop.
                    adjustingScale = true;
                    Dimension size = getView().getSize();
                    // Zooms about the view centre, rounded down to whole pixels. Going from
                    // 1/50000 to 1/25000 gives s = 2.
                    float cx = (float) Math.floor(size.width / 2.0f);
                    float cy = (float) Math.floor(size.height / 2.0f);
                    double s = oldScale / newScale;
                    getView().zoom(new IlvPoint(cx, cy), s, s, true);
                    adjustingScale = false;
                }
                else
                {
                    break;
                }
                looping++;
            }
        }
        // Shows the scale actually reached, which can differ from the request when the view cannot
        // reach it.
        updateScaleField(IlvMapUtil.computeViewScale(getView()));
    }

    /**
     * Check if the scale can be displayed in the map.
     * The method should be overridden if the underlying layer
     * can't display all the scales
     * @param scale The scale to check
     * @return <code>true</code> if the Scale can be set on the map, <code>false</code> otherwise
     */
    public boolean checkScale(double scale)
    {
        if (scale == 0)
        {
            return false;
        }
        // Every other parsed value is accepted here, negatives included. Subclasses narrow
        // this.
        return true;
    }

    /**
     * Returns <code>true</code> if the user is allowed to change the scale. <code>false</code>
     * if the user is not allowed to change the scale
     * @return <code>true</code> if the user is allowed to change the scale
     */
    public boolean isAllowScaleEdition()
    {
        return allowScaleEdition;
    }

    /**
     * Allow the user to change the scale
     * @param allowScaleEdition Allow the user to change the scale
     */
    public void setAllowScaleEdition(boolean allowScaleEdition)
    {
        // Turning edition off while the field is being edited closes the edit and discards the
        // typed text, restoring the view's current scale.
        this.allowScaleEdition = allowScaleEdition;
        setButton.setVisible(allowScaleEdition);
        if (!allowScaleEdition && scaleField.isEditable())
        {
            setEditable(false);
            if (getView() != null)
            {
                updateScaleField(IlvMapUtil.computeViewScale(getView()));
            }
        }
    }

    private class SetEditableListener implements ActionListener
    {
        private final IlvJMapScaleControl control;

        private SetEditableListener()
        {
            control = IlvJMapScaleControl.this;
        }

        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e)
        {
            control.setEditable(true);
        }

    }

    /**
     * Both Enter and loss of focus commit the edit. focusLost checks editability so it does
     * nothing after Enter has already made the field read-only.
     */
    private class ChangeScaleListener extends FocusAdapter implements ActionListener
    {
        private final IlvJMapScaleControl control;

        private ChangeScaleListener()
        {
            control = IlvJMapScaleControl.this;
        }

        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e)
        {
            control.applyScale(control.getScaleField().getText());
            control.setEditable(false);
        }

        public void focusLost(FocusEvent e)
        {
            if (control.getScaleField().isEditable())
            {
                control.applyScale(control.getScaleField().getText());
                control.setEditable(false);
            }
        }
    }

    private class DoubleClickListener extends MouseAdapter
    {

        private final IlvJMapScaleControl control;

        private DoubleClickListener()
        {
            control = IlvJMapScaleControl.this;
        }

        /**
         * Invoked when the mouse has been clicked on a component.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (!control.isAllowScaleEdition())
            {
                return;
            }

            // Only a left-button double click unlocks the field, and only while edition is
            // allowed.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
            {
                control.setEditable(true);
            }
        }

    }
}
