package com.ralnoro.jdbc.explorer;

import com.ralnoro.email.server.BuildInfo;
import com.ralnoro.jdbc.util.JDBCUtils;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATextArea;
import com.ralnoro.workspace.plugins.AboutInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

/**
 * Standard implementation of AboutDialog.
 */

public class ExplorerAboutDialog extends ClientDialog implements
		AboutInterface {
	private static final long serialVersionUID = 1L;

	protected JLabel nameLabel;

	protected JLabel versionLabel;

	protected WATextArea copyrightTextArea;

	protected JLabel iconLabel;

	protected WATextArea descriptionTextArea;

	protected JScrollPane infoScrollPane;

	protected JList infoList;

	protected Vector additionalInfo;

	protected JButton okBtn;

	protected JLabel versionLabel2;
	
	 private static ResourceBundle bundle = null;

	/**
	 * Creates a new instance of ExplorerAboutDialog, using specified parent frame
	 * and making it modal.
	 * 
	 * @param parent
	 *            The parent frame which owns this dialog.
	 */
	public ExplorerAboutDialog(Frame parent) {
		super(parent, true);
		// bundle is static and only assigned here, so it must be set before _initialize() and the
		// getters below, which all read it.
		bundle = JDBCUtils.getExplorerResourceBundle();

		// Set the title
		this.setTitle(bundle.getString("AboutDialog.Explorer.txt"));

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		_initialize();
		_layoutWidgets();

		// pack() comes first because the centering math needs the packed size. For example, a
		// 1920x1080 screen and a 400x300 dialog give a location of (760, 390).
		this.pack();
		this.setResizable(false);
		// Where should it appear?
		// Put it in the center of the screen for now
		Dimension screenSize = parent.getToolkit().getScreenSize();
		Dimension dialogSize = this.getSize();
		this.setLocation((screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);
	}

	/**
	 * Instantiate the widgets that will be laid out in the dialog.
	 */
	protected void _initialize() {
		// Initialize the JLabel for the icon
		this.iconLabel = new JLabel();
		// getImage() returns null on any failure, which leaves the label without an icon.
		this.iconLabel.setIcon(this.getImage());
		this.iconLabel.setMaximumSize(new Dimension(32, 32));

		// Initialize the JLabels for the name and version
		this.nameLabel = new JLabel(this.getFormalName());
		versionLabel = new JLabel(bundle.getString("AboutDialog.Version.txt") + ": " + this.getVersion());

		this.copyrightTextArea = new WATextArea(this.getCopyright());
		copyrightTextArea.setBehavior(1);
		this.copyrightTextArea.setLineWrap(false);
		this.copyrightTextArea.setWrapStyleWord(true);
		this.copyrightTextArea.setFont(this.nameLabel.getFont());

		this.descriptionTextArea = new WATextArea(this.getDescription());
		descriptionTextArea.setBehavior(1);
		this.descriptionTextArea.setLineWrap(true);
		this.descriptionTextArea.setWrapStyleWord(true);

		// Initialize the OK button
		this.okBtn = new JButton(bundle.getString("OK.txt"));
		// Enter presses OK, which disposes the dialog.
		this.getRootPane().setDefaultButton(okBtn);
		// This button should simply dispose of the dialog
		this.okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ExplorerAboutDialog.this.dispose();
			}
		});

		// Set up the scroll pane to display the additional information list
		this.infoScrollPane = new JScrollPane(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.infoScrollPane.getViewport().setBackground(Color.white);
		this.infoScrollPane.setBorder(BorderFactory.createEtchedBorder());

		this.additionalInfo = this.getAdditionalInfo();
		// The list is built only for a non-empty Vector. Otherwise the scroll pane keeps its
		// white, empty viewport.
		if ((this.additionalInfo != null) && (this.additionalInfo.size() > 0)) {
			Object tempObj = this.additionalInfo.get(0);
			this.infoList = new JList();
			int i = 0;

			// Collect the String entries of the Vector into the list model
			DefaultListModel listModel = new DefaultListModel();
			for (i = 0; i < this.additionalInfo.size(); i++) {
				tempObj = this.additionalInfo.get(i);
				if (tempObj instanceof String) {
					listModel.addElement(tempObj);
				}

				// The model is installed only once it holds at least one String. If no entry is a
				// String, infoList keeps its default empty model.
				if (listModel.getSize() > 0) {
					this.infoList.setModel(listModel);
				}
			}

			// After the loop, i equals the Vector's full size, counting non-String entries too.
			// The default getAdditionalInfo() gives 9 entries, so 9 visible rows.
			this.infoList.setVisibleRowCount(i);
			this.infoScrollPane.getViewport().setView(this.infoList);
		}

	}

	/**
	 * Do the layout of the basic widgets used in the dialog.
	 */
	protected void _layoutWidgets() {
		getContentPane().setLayout(new GridBagLayout());

		// We'll lay out most of the widgets in the main portion of the
		// dialog on a separate panel
		JPanel panel = new JPanel(new GridBagLayout());

		// We use a GridBagLayout for this dialog to better
		// control placement of the components throughout the
		// dialog
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Content pane row 0 has the icon in column 0 and the text panel in column 1. The panel
		// takes the extra width through weightx.
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(12, 12, 6, 12);
		this.getContentPane().add(this.iconLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 2.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(12, 12, 6, 12);
		this.getContentPane().add(panel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Panel rows use gridy 0, 2, 4, 6 and 8. GridBagLayout gives empty rows no height, so the
		// gaps don't change the spacing.
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(this.nameLabel, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(this.versionLabel, gbc);

		int ypos = 4;
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(this.copyrightTextArea, gbc);

		ypos += 2;
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(this.descriptionTextArea, gbc);

		ypos += 2;
		// Add the additional information panel
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0F;
		// The info scroll pane is the only panel component with weighty, so it takes any spare
		// height in the panel.
		gbc.weighty = 1.0F;
		gbc.insets = new Insets(5, 12, 0, 0);
		panel.add(this.infoScrollPane, gbc);

		// Lay out a separator between the information panel and the
		// OK button
		ypos++;
		JSeparator hsep = new JSeparator(JSeparator.HORIZONTAL);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		// A width of 3 spans both content pane columns, so the separator runs under the icon and
		// the panel.
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 12, 0, 12);
		this.getContentPane().add(hsep, gbc);

		// And finally, the OK button
		ypos++;
		gbc = new GridBagConstraints();
		// The button sits in column 1, anchored east, so it lines up with the right edge of the
		// text panel.
		gbc.gridx = 1;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(6, 0, 0, 12);
		this.getContentPane().add(this.okBtn, gbc);

	}

	/**
	 * Answer the image that will be used in the "icon" portion of the dialog.
	 * 
	 * @return The image to be used for the icon.
	 */
	public ImageIcon getImage() {

		// Any failure to locate or load the image is swallowed, and the method returns null.
		try {
			ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/jdbc/util/res/gen_select_table.gif"));
			return ic;
		}

		catch (Exception e) {
		}

		return null;
	}

	/**
	 * Answer the copyright message for the product that the dialog is displayed
	 * about.
	 * 
	 * @return The message to go into the copyright portion of the dialog.
	 */
	public String getCopyright() {
		return bundle.getString("AboutDialog.Copyright.txt");
	}

	/**
	 * Construct and return a Vector of Strings containing information specific
	 * to the dialog.
	 * 
	 * @return The Vector to display in the information area of the dialog.
	 */
	public Vector getAdditionalInfo() {
		// This produces nine label-plus-value lines. A missing system property is appended as the
		// text "null".
		Vector info = new Vector(10);

		/* ----- Add Java information to the dialog ----- */
		info.addElement(new String(bundle.getString("AboutDialog.JavaHome.txt")
				+ System.getProperty("java.home")));
		info.addElement(new String(bundle
				.getString("AboutDialog.JavaVersion.txt")
				+ System.getProperty("java.version")));
		info.addElement(new String(bundle
				.getString("AboutDialog.JavaVendor.txt")
				+ System.getProperty("java.vendor")));

		/* ----- Add operating system information to the dialog ----- */
		info.addElement(new String(bundle.getString("AboutDialog.OSName.txt")
				+ System.getProperty("os.name")));
		info.addElement(new String(bundle.getString("AboutDialog.OSVersion.txt")
				+ System.getProperty("os.version")));
		info.addElement(new String(bundle
				.getString("AboutDialog.OSAchitecture.txt")
				+ System.getProperty("os.arch")));

		/* ----- Add user information to the dialog ----- */
		info.addElement(new String(bundle.getString("AboutDialog.UserName.txt")
				+ System.getProperty("user.name")));
		info.addElement(new String(bundle.getString("AboutDialog.UserHome.txt")
				+ System.getProperty("user.home")));
		info.addElement(new String(bundle
				.getString("AboutDialog.UserWorkingDir.txt")
				+ System.getProperty("user.dir")));

		return info;
	}

	/**
	 * Answer the formal, i.e. long, name of the product this dialog is about.
	 * 
	 * @return The name of the product.
	 */
	public String getFormalName() {
		return bundle.getString("AboutDialog.ExplorerFormalName.txt");
	}

	/**
	 * Answer the version of the product for the dialog.
	 * 
	 * @return The version of the product.
	 */
	public String getVersion() {
		// The build's version, from the jar manifest, as the monitor's About shows it.
		try {
			return BuildInfo.getBuildInfoVersion();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Answer a description of the product for the dialog.
	 * 
	 * @return The description to be used for the product.
	 */
	public String getDescription() {
		return(bundle.getString("AboutDialog.SystemInformation.txt"));
	}
}
