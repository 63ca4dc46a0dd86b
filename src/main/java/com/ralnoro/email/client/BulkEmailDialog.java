package com.ralnoro.email.client;

import com.ralnoro.workspace.WARootPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * <p>
 * <b>BulkEmailDialog</b> is the base of the client's dialogs and wizards: a main panel above a
 * row of OK, Cancel and Help buttons.
 * </p>
 * Subclasses create their widgets in initialize() (after super.initialize()), may override
 * layoutWidgets() (calling setMainPanel and then super.layoutWidgets()), and validateData(),
 * onOK(), onCancel() and onHelp(). The layout is made the first time the dialog is packed or
 * shown.
 */
public class BulkEmailDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

	// Buttons
	protected JButton               m_btnOK;
	protected JButton               m_btnCancel;
	protected JButton               m_btnHelp;

	// Panels
	protected JPanel                m_pnlMain;
	protected JPanel                m_pnlButtons;

	// Escape cancels the dialog wherever the focus is
	protected KeyListener           m_KeyHandler;

	private boolean                 m_bLaidOut = false;

    // Constructors
	public BulkEmailDialog(Dialog dlgOwner, boolean bModal)
		{ this(dlgOwner, null, bModal); }

	public BulkEmailDialog(Frame frmOwner, boolean bModal)
		{ this(frmOwner, null, bModal); }

	public BulkEmailDialog(Dialog dlgOwner, String sTitle, boolean bModal) {
		super(dlgOwner, sTitle, bModal);
	}

	public BulkEmailDialog(Frame frmOwner, String sTitle, boolean bModal) {
		super(frmOwner, sTitle, bModal);
	}

	/**
	 * The wizards cast the root pane to WARootPane to set their default button.
	 */
	protected JRootPane createRootPane() {
		JRootPane rp = new WARootPane();
		rp.setOpaque(true);
		return rp;
	}

	/**
	 * Creates the buttons and the button panel. Subclasses call it first from their own
	 * initialize().
	 */
	protected void initialize() {
		m_btnOK     = new JButton(EmailServerClientUtils.okString());
		m_btnCancel = new JButton(EmailServerClientUtils.cancelString());
		m_btnHelp   = new JButton(EmailServerClientUtils.helpString());

		m_btnOK.addActionListener(this);
		m_btnCancel.addActionListener(this);
		m_btnHelp.addActionListener(this);

		m_pnlButtons = new JPanel();
		m_KeyHandler = new cKeyHandler();
	}

	/**
	 * Puts the main panel above the buttons. Before the first layout the panel is only kept.
	 */
	protected void setMainPanel(JPanel pnlMain) {
		if (m_bLaidOut && m_pnlMain != null) {
			removeKeyListeners(m_pnlMain, m_KeyHandler);
			getContentPane().remove(m_pnlMain);
		}
		m_pnlMain = pnlMain;
		if (m_bLaidOut && m_pnlMain != null) {
			getContentPane().add(m_pnlMain, BorderLayout.CENTER);
			removeKeyListeners(m_pnlMain, m_KeyHandler);
			addKeyListeners(m_pnlMain, m_KeyHandler);
			getContentPane().validate();
		}
	}

	/**
	 * Fills the button panel with OK, Cancel and Help, right aligned.
	 */
	protected void updateButtonsPanel() {
		removeKeyListeners(m_pnlButtons, m_KeyHandler);
		m_pnlButtons.removeAll();
		m_pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		m_pnlButtons.add(m_btnOK);
		m_pnlButtons.add(m_btnCancel);
		m_pnlButtons.add(m_btnHelp);
		getRootPane().setDefaultButton(m_btnOK);
	}

	/**
	 * Lays the main panel and the button panel into the content pane.
	 */
	protected void layoutWidgets() {
		updateButtonsPanel();
		m_pnlButtons.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5));

		Container content = getContentPane();
		content.removeAll();
		content.setLayout(new BorderLayout());
		if (m_pnlMain != null)
			content.add(m_pnlMain, BorderLayout.CENTER);
		content.add(m_pnlButtons, BorderLayout.SOUTH);
		// Removed first, so components that already have the handler (such as wizard pages) get
		// it only once.
		removeKeyListeners(content, m_KeyHandler);
		addKeyListeners(content, m_KeyHandler);
		m_bLaidOut = true;
	}

	public void pack() {
		if (!m_bLaidOut)
			layoutWidgets();
		super.pack();
		// A dialog placed relative to a component before it had a size is placed again now.
		if (m_bRelativeUnsized) {
			m_bRelativeUnsized = false;
			super.setLocationRelativeTo(m_relativeTo);
		}
	}

	private boolean m_bRelativeUnsized = false;
	private Component m_relativeTo = null;

	public void setLocationRelativeTo(Component c) {
		super.setLocationRelativeTo(c);
		m_bRelativeUnsized = getWidth() == 0;
		m_relativeTo = c;
	}

	public void show() {
		if (!m_bLaidOut) {
			pack();
			setLocationRelativeTo(getParent());
		}
		super.show();
	}

	/**
	 * The component that should get the focus when the dialog or a page of it is shown: the
	 * first one the focus policy picks among those showing.
	 */
	protected Component getDefaultFocusComponent() {
		if (getFocusTraversalPolicy() == null)
			return null;
		return getFocusTraversalPolicy().getDefaultComponent(this);
	}

	//===========================
	// ActionListener Methods
	//===========================
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == m_btnOK) {
			if (onOK()) dispose();
		}
		else if (src == m_btnCancel) {
			if (onCancel()) dispose();
		}
		else if (src == m_btnHelp) {
			onHelp();
		}
	}

	/**
	 * @return true when the entries are acceptable; the dialog then closes on OK.
	 */
	public boolean validateData() {
		return true;
	}

	/**
	 * @return true when the dialog may close.
	 */
	protected boolean onOK() {
		return validateData();
	}

	/**
	 * @return true when the dialog may close.
	 */
	protected boolean onCancel() {
		return true;
	}

	protected void onHelp() {
	}

	/**
	 * Adds the handler to every component inside the container, recursing into nested
	 * containers. Only components present at the time of the call get it.
	 */
	protected void addKeyListeners(Container container, KeyListener keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].addKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				addKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	protected void removeKeyListeners(Container container, KeyListener keyHandler) {
		Component[] aComps = container.getComponents();
		int nComps = aComps.length;
		for (int iComp = 0; iComp < nComps; iComp++) {
			aComps[iComp].removeKeyListener(keyHandler);
			if (aComps[iComp] instanceof Container)
				removeKeyListeners((Container) aComps[iComp], keyHandler);
		}
	}

	protected class cKeyHandler extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				if (onCancel()) dispose();
			}
		}
	}
}
