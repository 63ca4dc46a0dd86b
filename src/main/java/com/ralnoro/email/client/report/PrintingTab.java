package com.ralnoro.email.client.report;

import com.ralnoro.email.client.EmailServerClientUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Edits HTML print scaling as a whole percentage. It is stored as a fraction under the key
 * PrintableEditorPane reads.
 */
public class PrintingTab extends JPanel {
    
    private static final long serialVersionUID = 1L;
    /**
     * 1 to 1000 percent means scale 0.01 to 10.0. The lower bound keeps the scale above zero.
     */
    private static final int MIN_PERCENT = 1;
    private static final int MAX_PERCENT = 1000;
    private static final int PERCENT_INCREMENT = 5;
    private JLabel htmlScalingLabel = null;
    private JSpinner htmlScalingVal = null;
    private SpinnerNumberModel htmlModel = null;
    private ReportViewer rv = null;
    private Properties m_props = EmailServerClientUtils.getProperties();
 
    public PrintingTab(ReportViewer viewer) {
    	rv = viewer;
		htmlScalingLabel = new JLabel(m_props.getProperty("HtmlScale.txt"));
		htmlScalingVal = new JSpinner();
		htmlScalingVal.setPreferredSize(new Dimension(60, 20));

        GridBagConstraints c = new GridBagConstraints();
        setLayout(new GridBagLayout());

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 10);
        add(htmlScalingLabel, c);

        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 0);
        add(htmlScalingVal, c);

		init();
    }

	public void init() {
		// With no viewer no model is set and doOK saves nothing.
		if ( rv == null ) {
			return;	
		}
		// Default 0.5 matches the HTML default in PrintableEditorPane, shown as 50.
		int val = getPercentValue("rv.printing.html.scaling", 0.5);
		// Clamping matters because SpinnerNumberModel rejects an initial value outside its bounds,
		// for example a stored 20.0, which would be 2000 percent.
		if ( val < MIN_PERCENT ) {
			val = MIN_PERCENT;	
		}
		if ( val > MAX_PERCENT ) {
			val = MAX_PERCENT;
		}
		htmlModel = new SpinnerNumberModel(new Integer(val), new Integer(MIN_PERCENT), new Integer(MAX_PERCENT), new Integer(PERCENT_INCREMENT));
		htmlScalingVal.setModel(htmlModel);
	}
	
	/**
	 * The scaling values are stored as double values.  For example,
	 * a value of .5, represents half-scaling.  When this is converted
	 * into a percentage, it is treated as a 50%.  Therefore we need 
	 * to remove the decimal place so that we can display this as 50% 
	 * in the printing tab.
	 * @param pref The preference for which a value (as a percentage) is required
	 * @param defaultVal The default double value for the specified preference
	 * @return The value displayed as a percentage
	 */
	public int getPercentValue(String pref, double defaultVal) {
		int val = 0;
		double doubleVal = rv.getPreferences().getDouble(pref, defaultVal);
		// This value is stored as an "internal" value, and this is just a 
		// conversion so that it can be presented as a human-readable percentage.
		doubleVal *= 100;
		Double d = new Double(doubleVal);
		val = (int) Math.round(d.doubleValue());
		return val;
	}
	
	/**
	 * The scaling values are stored as double values.  For example,
	 * a value of .5, represents half-scaling.  When this is converted
	 * into a percentage, it is treated as a 50%.  Therefore we need 
	 * to remove the decimal place so that we can display this as 50% 
	 * in the printing tab.  Conversely, when this value is saved as
	 * a real double, once parsed by the spinner model, into a double
	 * value.
	 * @param pref The preference value to be stored
	 * @param value The value to be stored
	 */
	public void storeFractionValue(String pref, int value) {
		// Clamped again since callers may pass any int. For example 150 is stored as 1.5.
		if ( value < MIN_PERCENT ) {
			value = MIN_PERCENT;
		}
		if ( value > MAX_PERCENT ) {
			value = MAX_PERCENT;	
		}
		double doubleValue = ( new Double(value).doubleValue() / 100 );
		rv.getPreferences().putDouble(pref, doubleValue);
	}
	
	public void doOK() {
		if ( rv == null ) {
			return;	
		}	
		// The model was built from Integer values, so its value is an Integer.
		int val = ((Integer)htmlScalingVal.getValue()).intValue();
		storeFractionValue("rv.printing.html.scaling", val);
	}
}
