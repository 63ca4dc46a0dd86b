package com.ralnoro.email.client.content.preferences;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.content.ContentEditor;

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
 *  Panel that contains the Printing Content Editor preferences
 */
public class PrintingTab extends JPanel {
	private static final long serialVersionUID = 1L;
/**
   * Values used in spinner control
   */
  private static final int MIN_PERCENT = 1;
  private static final int MAX_PERCENT = 1000;
  private static final int PERCENT_INCREMENT = 5;

  /** Text printing scaling value */
  private JLabel textScalingLabel = null;
  private JSpinner textScalingVal = null;

  /** HTML printing scaling value */
  private JLabel htmlScalingLabel = null;
  private JSpinner htmlScalingVal = null;

  /** Text printing scaling model */
  private SpinnerNumberModel textModel = null;

  /** HTML printing scaling model */
  private SpinnerNumberModel htmlModel = null;

  /** Content Editor object to get current settings */
  private ContentEditor ceditor = null;

  /** Message strings */
  private Properties m_props = EmailServerClientUtils.getProperties();

  /** Constructor */
  public PrintingTab(ContentEditor ced) {
	  ceditor = ced;

	//Labels for scaling parameters
	textScalingLabel = new JLabel(m_props.getProperty("TextScale.txt"));
	textScalingVal = new JSpinner();
	textScalingVal.setPreferredSize(new Dimension(60,20));

	htmlScalingLabel = new JLabel(m_props.getProperty("HtmlScale.txt"));
	htmlScalingVal = new JSpinner();
	htmlScalingVal.setPreferredSize(new Dimension(60,20));

	// Build dialog box
	GridBagConstraints c = new GridBagConstraints();
	setLayout(new GridBagLayout());


	// Constraints for text scaling label.
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.NONE;
	c.insets = new Insets(0,0,10,10);
	add(textScalingLabel, c);

	// Constraints for text scaling value spinner
	c.gridx = 1;
	c.gridy = 0;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(0,0,10,0);
	add(textScalingVal, c);

	// Constraints for html scaling label.
	c.gridx = 0;
	c.gridy = 1;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.NONE;
	c.insets = new Insets(0,0,0,10);
	add(htmlScalingLabel, c);

	// Constraints for html scaling value spinner
	c.gridx = 1;
	c.gridy = 1;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(0,0,0,0);
	add(htmlScalingVal, c);


    init();
  }

  /** Initialize this class */
  public void init() {
    if (ceditor == null)
    {
		return;
	}

	// Set up the text scaling spinner control
	int val = this.getPercentValue("ce.printing.text.scaling",
								   1.0);

	// Validate limits
	if(val < MIN_PERCENT)
	{
		val = MIN_PERCENT;
	}
	if(val > MAX_PERCENT)
	{
		val = MAX_PERCENT;
	}

	textModel = new SpinnerNumberModel(new Integer(val),
									   new Integer(MIN_PERCENT),
									   new Integer(MAX_PERCENT),
									   new Integer(PERCENT_INCREMENT));
	textScalingVal.setModel(textModel);

	// Set up the html scaling spinner control
	val = this.getPercentValue("ce.printing.html.scaling",
								   0.5);
	// Validate limits
	if(val < MIN_PERCENT)
	{
		val = MIN_PERCENT;
	}
	if(val > MAX_PERCENT)
	{
		val = MAX_PERCENT;
	}

	htmlModel = new SpinnerNumberModel(new Integer(val),
									   new Integer(MIN_PERCENT),
									   new Integer(MAX_PERCENT),
									   new Integer(PERCENT_INCREMENT));
	htmlScalingVal.setModel(htmlModel);
  }

  /** getPercentValue
   *  Retrieves a spinner number value from preferences
   */
  	public int getPercentValue(String pref, double defaultVal)
  	{
		int val = 0;

		// Get the preference and turn it into a percentage value
		double doubleVal = ceditor.getPreferences().getDouble(pref, defaultVal);
		doubleVal *= 100;
		Double d = new Double(doubleVal);
		val = (int) Math.round(d.doubleValue());

		return val;
	}

 /** storeFractionValue
   *  Stores the spinner value as a fraction in preferences
   */
    public void storeFractionValue(String pref, int value)
    {
		 // Validate limits
		if(value < MIN_PERCENT)
		{
			value = MIN_PERCENT;
		}
		if(value > MAX_PERCENT)
		{
			value = MAX_PERCENT;
		}

		double doubleValue = new Double(value).doubleValue();
		doubleValue /= 100;
	  ceditor.getPreferences().putDouble(pref, doubleValue);

	}

   /** Handle ok button preference saving */
  public void doOK() {
	if (ceditor == null) {
		return;
	}

    int val = ((Integer) textScalingVal.getValue()).intValue();
	this.storeFractionValue("ce.printing.text.scaling",
							val);

	val = ((Integer) htmlScalingVal.getValue()).intValue();
	this.storeFractionValue("ce.printing.html.scaling",
							val);
  }
}
