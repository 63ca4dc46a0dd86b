package com.ralnoro.xsl.editor.dialogs;

import com.ralnoro.xsl.editor.MainPanel;
import com.ralnoro.xsl.editor.OutputEditorPane;
import com.ralnoro.xsl.editor.Utils;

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
 * A printing tab for XSL Editor.
 * Display fields for setting the percent scaling
 * applied to a text document using the PrintWrapper,
 * and to an HTML document.
 */
public class PrintingTab
	extends JPanel {
	private static final long serialVersionUID = 1L;
	// minimum percent that is allowed as input
	private static final int MIN_PERCENT = 1;
	// maximum percent that is allowed as input
	private static final int MAX_PERCENT = 1000;
	// increment for spinner input click
	private static final int PERCENT_INCREMENT = 5;

	// labels and spinners for data
	private JLabel  textScalingLabel = null;
	private JSpinner textScalingVal = null;
	private JLabel  htmlScalingLabel = null;
	private JSpinner htmlScalingVal = null;

	// models for numeric data
	private SpinnerNumberModel textModel = null;
	private SpinnerNumberModel htmlModel = null;

	// a reference to prefs used in setting values
	private MainPanel ceditor = null;

	// properties for text from MessageBundle.txt
	private Properties m_props = Utils.getProperties();


	/**
	 * Constructor
	 * @param cced   the enclosing XSL editor
	 */
	public PrintingTab(MainPanel cced)
	{
		super();

		ceditor = cced;

		// labels
		textScalingLabel = new JLabel(m_props.getProperty("TextScale.txt"));
		// value fields
		textScalingVal = new JSpinner();
		textScalingVal.setPreferredSize(new Dimension(60,20));

		htmlScalingLabel = new JLabel(m_props.getProperty("HtmlScale.txt"));
		htmlScalingVal = new JSpinner();
		htmlScalingVal.setPreferredSize(new Dimension(60,20));

		//set up the GridBag and constraints
		GridBagConstraints c = new GridBagConstraints();
		setLayout(new GridBagLayout());

		//place the labels
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=1;
		c.gridheight=1;
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(0,0,10,10);
		add(textScalingLabel,c);
		// place the entry field
		c.gridx=1;
		c.gridy=0;
		c.gridwidth=1;
		c.gridheight=1;
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(0,0,10,0);
		add(textScalingVal,c);

		//place the labels
		c.gridx=0;
		c.gridy=1;
		c.gridwidth=1;
		c.gridheight=1;
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(0,0,0,10);
		add(htmlScalingLabel,c);
		// place the entry field
		c.gridx=1;
		c.gridy=1;
		c.gridwidth=1;
		c.gridheight=1;
		c.anchor=GridBagConstraints.NORTHWEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.insets=new Insets(0,0,0,0);
		add(htmlScalingVal,c);

		// init runs after layout so that the spinners get their models from the stored fractions.
		init();
	}

	/**
	 * Initialize the spinners from the preferences.
	 */
	public void init() {

		// Without a main panel the spinners keep their default models. doOK also returns early
		// then, so nothing is read or stored.
		if (ceditor == null) {
			return;
		}

		// get the printing text path percent scaling
		// with XSLEditor pref = "xe.printing.text.scaling"
		// and default = 1
		int val = getPercentValue("xe.printing.text.scaling", OutputEditorPane.TEXT_DEFAULT_SCALING);
		// validate
		if (val < MIN_PERCENT) {
			// The value is clamped to 1..1000 because SpinnerNumberModel rejects an initial value
			// outside its bounds. A stored 0.004 gives 0, which is shown as 1.
			val = MIN_PERCENT;
		}
		if (val > MAX_PERCENT) {
			val = MAX_PERCENT;
		}
		// make a model for it
		textModel = new SpinnerNumberModel(new Integer(val), 
		                                   new Integer(MIN_PERCENT),
		                                   new Integer(MAX_PERCENT),
		                                   new Integer(PERCENT_INCREMENT));
		// give it to the spinner
		textScalingVal.setModel(textModel);


		// get the printing html scaling
		// with XSLEditor pref = "xe.printing.html.scaling"
		// and default = 0.5
		val = getPercentValue("xe.printing.html.scaling", OutputEditorPane.HTML_DEFAULT_SCALING);
		// validate
		if (val < MIN_PERCENT) {
			// This is the same clamp. The default fraction 0.5 is shown as 50.
			val = MIN_PERCENT;
		}
		if (val > MAX_PERCENT) {
			val = MAX_PERCENT;
		}
		// make a model for it
		htmlModel = new SpinnerNumberModel(new Integer(val), 
		                                   new Integer(MIN_PERCENT),
		                                   new Integer(MAX_PERCENT),
		                                   new Integer(PERCENT_INCREMENT));
		// give it to the spinner
		htmlScalingVal.setModel(htmlModel);
	}

	/**
	 * Get a fraction percentage from preferences, and return it as the
	 * value times 100, but as an integer.
	 * @param pref  the name of the preference
	 * @param defaultVal  the default value
	 * @return the val times 100
	 */
	public int getPercentValue(String pref, double defaultVal) {
		// This needs a non-null main panel. init checks for one before calling.
		int val = 0;
		double doubleVal =
			ceditor.getPreferences().getDouble(pref, defaultVal);
		// convert the fraction to a percentage
		doubleVal *= 100;
		Double d = new Double(doubleVal);
		val = (int) Math.round(d.doubleValue());
		return val;
	}

	/**
	 * Take the percentage as an integer and convert it to a double,
	 * and store that in the preferences.
	 * @param pref  the name of the preference
	 * @param value the percentage value as an integer
	 */
	public void storeFractionValue(String pref, int value) {
		// This clamps again, so any int passed in is stored as a fraction between 0.01 and 10.0.
		if (value < MIN_PERCENT) {
			value = MIN_PERCENT;
		}
		if (value > MAX_PERCENT) {
			value = MAX_PERCENT;
		}
		double doubleValue = (new Double(value)).doubleValue();
		// get the decimal fraction value
		doubleValue = doubleValue / 100;
		// For example, 75 is stored as 0.75, which init reads back as 75.
		ceditor.getPreferences().putDouble(pref, doubleValue);
	}

	/**
	 * Save the dialog entries.
	 */
	public void doOK() {

		// The Integer casts below rely on the Integer models set in init. Without a main panel
		// both steps are skipped together.
		if (ceditor == null) {
			return;
		}

		// Text scaling
		int val = ((Integer) textScalingVal.getValue()).intValue();
		// put the percent as a fraction
		storeFractionValue("xe.printing.text.scaling", val);


		// HTML scaling
		val = ((Integer) htmlScalingVal.getValue()).intValue();
		// put the percent as a fraction
		storeFractionValue("xe.printing.html.scaling", val);

	}  // doOK

}   // class PrintingTab
