package com.ralnoro.jdbc.util.viewer;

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
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * 	About dialog showing the application name, version, copyright and system information.
 */
public class AboutDialog extends ClientDialog implements AboutInterface {
	private static final long serialVersionUID = 1L;

	/**
	 *	The main label for the app title
	 */
	protected JLabel		    nameLabel;
	
	/**
	 *  Version number label
	 */
	protected JLabel		    versionLabel;
	
	/**
	 *  A multiline area for copyright info
	 */
	protected WATextArea 		copyrightTextArea;
	
	/**
	 *	An icon for the app title
	 */
	protected JLabel 		    iconLabel;
	
	/**
	 * A description of the app
	 */
	protected WATextArea 		descriptionTextArea;
	
	/**
	 * A scroll pane for the info list
	 */
	protected JScrollPane		infoScrollPane;
	
	/**
	 * The info list
	 */
	protected JList		infoList;
	
	/**
	 * A Vector that defines the contents of infoList
	 */
	protected Vector		additionalInfo;
	
	
	/**
	 *  Ok button
	 */
	protected JButton		    okBtn;
	
	/**
	 *  Second Version number label
	 */
	protected JLabel		versionLabel2;
	
	/**
	 * Static and set by each constructor; the getters read it, so they only work once a dialog has
	 * assigned it.
	 */
	private static ResourceBundle bundle 	= null;
	
	public AboutDialog(Frame parent) {
		super(parent, true);                        //modal
	
		// Must run before _initialize, because getFormalName, getCopyright, getDescription and
		// getAdditionalInfo all read bundle.
		bundle = JDBCUtils.getResourceBundle();
		setTitle(bundle.getString("AboutDialog.Title.txt"));
		
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		_initialize();
		_layoutWidgets();
	
		// Packing first gives getSize the real preferred size for centering; for example, a
		// 1920x1080 screen and a 400x300 dialog give the location (760, 390).
		pack();
		setResizable(false);
		
		/*
		 *  Put ourselves in the center of the screen
		 */
		Dimension screenSize = parent.getToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		setLocation((screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);
	}
	
	/**
	 *	Initialize the widgets
	 */
	protected void _initialize() {
		//
		// Populate the data in the various widgets
		//
		
		// iconLabel - This is an icon
		iconLabel = new JLabel();
		// getImage returns null if the lookup throws, and the label then shows no icon.
		iconLabel.setIcon( getImage() );
		iconLabel.setMaximumSize(new Dimension(32, 32));
		
		// nameLabel - This is the formal name of your app
		nameLabel = new JLabel(getFormalName());
		
		// versionLabel - This is the version # of your app
		versionLabel = new JLabel(bundle.getString("AboutDialog.Version.txt"));
		
		// copyrightTextArea
		copyrightTextArea = new WATextArea(getCopyright());
		copyrightTextArea.setBehavior(1);
		copyrightTextArea.setLineWrap(false);
		copyrightTextArea.setWrapStyleWord(true);
		copyrightTextArea.setFont(nameLabel.getFont());

		// descriptionTextArea
		descriptionTextArea  = new WATextArea(getDescription());
		descriptionTextArea.setBehavior(1);
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);
	
		// okBtn
		okBtn = new JButton(bundle.getString("OK.txt"));
		// As the default button, OK also fires when Enter is pressed, which disposes the dialog
		// the same way closing the window does.
		getRootPane().setDefaultButton(okBtn);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	
		// List
		infoScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
									  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The white viewport fills the list area even when no list is added below.
		infoScrollPane.getViewport().setBackground(Color.white);
		infoScrollPane.setBorder(BorderFactory.createEtchedBorder());

		 
		// The assignment also stores the vector in the field; when it is null or empty, no list is
		// built, infoList stays null and the scroll pane stays empty.
		if((additionalInfo = getAdditionalInfo()) != null && additionalInfo.size() > 0) {
			Object tempObj = additionalInfo.get(0);	
			int i;
	
			infoList = new JList();
			DefaultListModel listModel = new DefaultListModel();
			
			// Items that are not Strings are skipped, but they still count toward i.
			for(i = 0; i < additionalInfo.size(); i++) {
				tempObj = additionalInfo.get(i);
				
				// Only display String-based items right now
				if(tempObj instanceof String)
					listModel.addElement((String)tempObj);

				// Sets the same model again on each pass once it holds a String, so the list ends
				// with every String item in order.
				if(listModel.getSize() > 0) 
					infoList.setModel(listModel);
			}
			
			// After the loop, i equals additionalInfo.size(), so skipped items still add rows; the
			// default getAdditionalInfo gives 9 rows.
			infoList.setVisibleRowCount(i);
			infoScrollPane.getViewport().setView(infoList);
		}
	}
	
	/**
	 * Set up the layout.
	 */
	protected void _layoutWidgets() {
		JPanel 				panel;
		GridBagConstraints 	gbc;
		int					ypos;
		JSeparator			hsep;
	
		// The content pane has two columns: the icon in column 0 and the text panel in column 1,
		// with the separator and OK button in rows below.
		getContentPane().setLayout(new GridBagLayout());
	
		panel = new JPanel(new GridBagLayout());
	
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(12, 12, 6, 12);
		getContentPane().add(iconLabel, gbc);
	
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Only the panel has horizontal weight in the content pane, so it takes any extra width
		// while the icon keeps its own size.
		gbc.weightx = 2;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(12, 12, 6, 12);
		getContentPane().add(panel, gbc);
	
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(nameLabel, gbc);
	
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(versionLabel, gbc);
	
		// The panel rows are 0, 2, 4, 6 and 8; GridBagLayout collapses empty rows, so only their
		// order matters.
		ypos = 4;
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(copyrightTextArea, gbc);
	
		ypos += 2;
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(25, 12, 0, 0);
		panel.add(descriptionTextArea, gbc);
	
		ypos += 2;
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		// The info pane is the only panel cell with weights, so it gets whatever extra space the
		// panel has.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(5, 12, 0, 0);
		panel.add(infoScrollPane, gbc);
	
		// ypos is 9 here and 10 for the OK button, but these rows belong to the content pane, not
		// to the panel.
		ypos += 1;
		hsep = new JSeparator(SwingConstants.HORIZONTAL);
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = ypos;
		// Starting at column 0 with a width of 3 lets the separator span both content-pane
		// columns.
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 12, 0, 12);
		getContentPane().add(hsep, gbc);
	
		ypos += 1;
		gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.gridy = ypos;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(6, 0, 0, 12);
		// Placed in column 1 and anchored east, the button sits at the right edge under the text
		// panel.
		getContentPane().add(okBtn, gbc);
	}
	
	/**
	 *  Get the image needed to display the icon representing this app
	 */
	public ImageIcon getImage() {
		try {
			// Any exception while resolving or loading the resource gives null, so the dialog
			// still opens without an icon.
			return new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/jdbc/util/res/gen_select_table.gif"));
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the copyright info for this dialog
	 */
	public String getCopyright() {
		return (bundle.getString("AboutDialog.Copyright.txt"));
	}
	
	/**
	 *  Get additional strings to display in the scroll pane
	 */
	public Vector getAdditionalInfo() {
		Vector info = new Vector(10);
		// Each entry is a bundle label followed by the property value; a missing property becomes
		// the text "null" through string concatenation.
		info.addElement(new String(bundle.getString("AboutDialog.JavaHome.txt")+ System.getProperty("java.home")));
		info.addElement(new String(bundle.getString("AboutDialog.JavaVersion.txt")+ System.getProperty("java.version")));
		info.addElement(new String(bundle.getString("AboutDialog.JavaVendor.txt")+ System.getProperty("java.vendor")));
		info.addElement(new String(bundle.getString("AboutDialog.OSName.txt")+ System.getProperty("os.name")));
		info.addElement(new String(bundle.getString("AboutDialog.OSVersion.txt")+ System.getProperty("os.version")));
		info.addElement(new String(bundle.getString("AboutDialog.OSAchitecture.txt")+ System.getProperty("os.arch")));
		info.addElement(new String(bundle.getString("AboutDialog.UserName.txt")+ System.getProperty("user.name")));
		info.addElement(new String(bundle.getString("AboutDialog.UserHome.txt")+ System.getProperty("user.home")));
		info.addElement(new String(bundle.getString("AboutDialog.UserWorkingDir.txt")+ System.getProperty("user.dir")));

		return (info);
	}
	/**
	 *  Get the formal name of the app
	 */
	public String getFormalName() {
		return bundle.getString("AboutDialog.FormalName.txt");
	}
		/**
	 *  Get the version of the program
	 */
	public String getVersion() {
		// The version label in _initialize takes its text from the bundle, not from this value.
		return "2.1";
	}
	/**
	 * Get a description of the app
	 */
	public String getDescription() {	
		return (bundle.getString("AboutDialog.SystemInformation.txt") );
	}

}
