package com.ralnoro.email.client.broadcast.wizard;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.ma.MAExport;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * @brief This is the class used for viewing a MA Export Definition from the
 *        Mail View browser
 */
public class MAExportFieldsDialog extends ClientDialog
{
	private static final long serialVersionUID = 1L;

	private JLabel exportLabel;

	
	private JLabel infoMapLabel;
	private JTextField infoMapField;
	private JScrollPane scrollPane;
	private JTable exportDefinitionFields;
	private MAExportFieldModel exportFieldsModel;
	private JButton okBtn;

	Properties m_props = EmailServerClientUtils.getProperties();
	
	private MAExport m_export = null;

	/**
	 * @brief Constructs the MAExportFieldsDialog class.
	 * 
	 * @param parent
	 *            This is the parent frame/window for this dialog
	 * @param export
	 *            This is the MA export definition object.
	 **/
	public MAExportFieldsDialog(Frame parent, MAExport export)
	{
		// Modal dialog owned by the parent frame.
		super(parent, true);

		// Must be set before _initialize, which reads the export for the info map field and the
		// table model.
		m_export = export;
		// The title of the dialog
		setTitle(EmailServerClientUtils.formatMessage(
				"MAExportField.txt", export.getName()));
		// Closing the window disposes the dialog
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// These items are used to create the elements on the dialog
		_initialize();
		// Uses the widgets created by _initialize, so it must run after it.
		_layoutWidgets();

		pack();
		// Runs after layout because it only walks components already in the container tree.
		// Components added later get no Escape handling.
		addKeyListeners(this, new cKeyHandler());
		setResizable(false); // not resizeable
		
		// center the dialog
		Dimension screenSize = parent.getToolkit().getScreenSize();
		// Read after pack so centering uses the packed size. For example, a 1920x1080 screen and a
		// 420x330 dialog give a location of (750, 375).
		Dimension dialogSize = getSize();
		setLocation((screenSize.width - dialogSize.width) / 2,
				(screenSize.height - dialogSize.height) / 2);

	}
	/** Allows for keylisteners to be attached to all objects on the dialog **/
	protected class cKeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			int eKeyCode = e.getKeyCode();

			switch (eKeyCode)
			{
			case KeyEvent.VK_ESCAPE:
				// Escape closes the dialog the same way as the OK button.
				setVisible(false);
				dispose();
				break;
			}
		}
	}

	/** Creates the items on the dialog **/
	protected void _initialize()
	{
		// Creates the MA Definition Label
		exportLabel = new JLabel(
				m_props.getProperty("MAExpDefFields.txt"));

		infoMapLabel = new JLabel(m_props.getProperty("MAInfoMap.txt"));
		infoMapField = new JTextField(m_export.getMap());
		infoMapField.setEditable(false);

		// Creates the table model for the MA Definition fields
		try
		{
			exportFieldsModel = new MAExportFieldModel(m_export );
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// Creates the MA Definition table
		exportDefinitionFields = new JTable();
		exportDefinitionFields.setModel(exportFieldsModel);

		// Creates the button
		okBtn = new JButton(m_props.getProperty("Common.OK.txt"));
		// Pressing Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okBtn);
		okBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose(); // We destroy this dialog
			}
		});

		// Creates the scroll pane for the MA Definition fields table
		scrollPane = new JScrollPane(exportDefinitionFields);
		scrollPane.setPreferredSize(new Dimension(400, 200));
		// The minimum size stops GridBagLayout from collapsing the table when space is tight.
		scrollPane.setMinimumSize(new Dimension(400, 200));
	}

	/** Creates the layout of items on the dialog **/
	protected void _layoutWidgets()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		getContentPane().setLayout(new GridBagLayout());
		int row = 0;

		/** Adds the Export Definition Fields Label **/
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(exportLabel, gbc);
		row++;

		/** Adds the MA Definition Fields **/
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.anchor = GridBagConstraints.NORTH;
		// Only the table fills in both directions. The other rows fill horizontally at most.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(scrollPane, gbc);
		row++;
		
		/** Adds the Info Map field **/
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(infoMapLabel, gbc);
		row++;

		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(infoMapField, gbc);
		row++;
		
		/** Adds the OK button **/
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		// Keeps the button at its natural size, aligned to the right edge.
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(okBtn, gbc);
	}

	/**
	 * Returns null when the icon resource cannot be loaded.
	 */
	public ImageIcon getImage()
	{
		try
		{
			ImageIcon ic = new ImageIcon(XMLUtility
					.urlFromFile("com/ralnoro/email/client/res/email_source_location.gif"));
			return ic;
		} catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Recurses into nested containers, so Escape works wherever focus is.
	 */
	protected void addKeyListeners(Container container, cKeyHandler keyHandler)
    {
        Component aComps[] = container.getComponents();

        int nComps = aComps.length;

        for (int iComp = 0; iComp < nComps; iComp++)
        {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof Container)
                addKeyListeners((Container) aComps[iComp], keyHandler);
        }
    }
}
