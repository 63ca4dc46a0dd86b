package com.ralnoro.email.client;

import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.CustomLayoutFocusTraversalPolicy;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAPropertyTab;
import com.ralnoro.workspace.WARootPane;
import com.ralnoro.workspace.WASimpleWizardModel;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WAWizardModel;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.WizardTabInfo;
import com.ralnoro.workspace.WsDescriptionWizardTab;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;

/**
 * <p>
 * <b>BulkEmailWizard</b> is a BulkEmailDialog that provides a wizard
 * to the end user.
 * It contains a number of WizardTab objects serving as sub-panels of
 * this dialog.
 * </p>
 */
public class BulkEmailWizard extends BulkEmailDialog {

    private static final long serialVersionUID = 1L;
	/**
	 * Constant indicating the FINISH status from modal dialog
	 *
	 */
	public static final int FINISH = 3;

	private WAdminResource bundle = new WAdminResource(WAWizardDialog.class);

	// Main Wizard Panel (which contains the other panels)
	protected cWizardPanel          m_pnlWizard;

	// Buttons
	protected JButton               m_btnFinish;
	protected JButton               m_btnNext;
	protected JButton               m_btnBack;

	// Wizard Model
    protected WAWizardModel 			m_WizardModel;

    // Protected Tab Data Stored as name/value pairs
    protected HashMap m_wizardData = new HashMap(10);

	// Image used for wizard steps that are added without one.
    protected Icon m_DefaultImage;

    // Constructors
	public BulkEmailWizard(Dialog dlgOwner)
		{ this(dlgOwner, false); }

	public BulkEmailWizard(Dialog dlgOwner, boolean bModal)
		{ this(dlgOwner, null, bModal); }

	public BulkEmailWizard(Dialog dlgOwner, String sTitle)
		{ this(dlgOwner, sTitle, false); }

	public BulkEmailWizard(Frame frmOwner)
		{ this(frmOwner, false); }

	public BulkEmailWizard(Frame frmOwner, boolean bModal)
		{ this(frmOwner, null, bModal); }

	public BulkEmailWizard(Frame frmOwner, String sTitle)
		{ this(frmOwner, sTitle, false); }

	public BulkEmailWizard(Dialog dlgOwner, String sTitle, boolean bModal) {
		super(dlgOwner, sTitle, bModal);
		m_WizardModel = new WASimpleWizardModel();
		m_pnlWizard = new cWizardPanel();
		setMainPanel(m_pnlWizard);
		initialize();
	}

	public BulkEmailWizard(Frame frmOwner, String sTitle, boolean bModal) {
		super(frmOwner, sTitle, bModal);
		m_WizardModel = new WASimpleWizardModel();
		m_pnlWizard = new cWizardPanel();
		setMainPanel(m_pnlWizard);
		initialize();
	}

    /**
     * Loads the first tab (false means no save to the model) under a wait cursor on the owner
     * before showing. The result of the exchange is ignored, so a failed load still shows the
     * dialog.
     */
    public void show() {
		// Prepare data for display
		WizardTabInfo info = (WizardTabInfo) m_WizardModel.getCurrent();
		getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		doDataExchangeOnCurrentPanel(false);
		getParent().setCursor(Cursor.getDefaultCursor());
		// Now show the dialog
		setTitle(info.getTitle());
		m_pnlWizard.showPanel(info);
		super.show();
	}

	/**
	 * Runs after super.initialize(); help is hidden, not removed, so the buttons layout still
	 * gives it a slot and counts it in the button size.
	 */
	protected void initialize() {
		super.initialize();

		// Create navigation buttons
		m_btnFinish = new JButton();
		m_btnNext   = new JButton();
		m_btnBack   = new JButton();

		m_btnBack.setText(bundle.getString( "Common.Back.txt"));
		m_btnNext.setText(bundle.getString( "Common.Next.txt"));
		m_btnFinish.setText(bundle.getString( "Common.Finish.txt"));

		// Each mnemonic is the first character of its resource string, so these resources must be
		// non-empty or charAt(0) throws.
		m_btnBack.setMnemonic(bundle.getString(
			"Common.Back.mnem").charAt(0));
		m_btnNext.setMnemonic(bundle.getString(
			"Common.Next.mnem").charAt(0));
		m_btnFinish.setMnemonic(bundle.getString(
			"Common.Finish.mnem").charAt(0));


		m_btnBack.addActionListener(this);
		m_btnNext.addActionListener(this);
		m_btnFinish.addActionListener(this);

		// Attempts to disable help button.
		m_btnHelp.setVisible(false);
    }


    /**
     * Rebuilds the button bar with the wizard layout. The layout places the five button fields
     * directly, so the order of add() only sets the child order, not the screen position.
     */
    protected void updateButtonsPanel() {
		removeKeyListeners(m_pnlButtons, m_KeyHandler);
		m_pnlButtons.removeAll();
		m_pnlButtons.setLayout(new cWizardButtonsPaneLayout());
		m_pnlButtons.add(m_btnHelp);
		m_pnlButtons.add(m_btnCancel);
		m_pnlButtons.add(m_btnBack);
		m_pnlButtons.add(m_btnNext);
		m_pnlButtons.add(m_btnFinish);
		updateNavigationButtons();
	}

	//===========================
	// WizardData Methods
	//===========================
	/** Add a piece of data to the internal map
	 * @param sKey The key identifying the object
	 * @param oData The object
	 * @return true if the add succeeded, false otherwise
	 */
	public boolean addWizardData(String sKey, Object oData) {
		m_wizardData.put(sKey, oData);
		return true;
	}
	/** Replace a piece of data in the internal map
	 * @param sKey The key identifying the object
	 * @param oData The object
	 */
	public void replaceWizardData(String sKey, Object oData) {
		m_wizardData.put(sKey, oData);
	}
	/** Get the specified piece of data
	 * @param sKey The key identifying the object
	 * @return The Object identified by the key
	 */
	public Object getWizardData(String sKey) {
		return m_wizardData.get(sKey);
	}

	public void removeWizardData(String sKey) {
		m_wizardData.remove(sKey);
	}

	//===========================
	// Wizard Methods
	//===========================
	/** Add a WizardTab to this Dialog.  This method
	 * should not be called after this object
	 * has presented itself to the user via the
     * show () method.
     * @param sTitle String
     * @param tab WAPropertyTab
     * @return WizardTabInfo
	 */
	public WizardTabInfo addTab (String sTitle, WAPropertyTab tab) {
		return addTab(sTitle, null, tab, null, null, false);
	}

	/** Add a WizardTab to this Dialog.  This method
	 * should not be called after this object
	 * has presented itself to the user via the
     * show () method.
     * @param sTitle String
     * @param sTabName String
     * @param tab WAPropertyTab
     * @return WizardTabInfo
	 */
	public WizardTabInfo addTab (String sTitle, String sTabName, WAPropertyTab tab) {
		return addTab(sTitle, sTabName, tab, null, null, false);
	}

	/** Add a WizardTab to this Dialog.  This method
	 * should not be called after this object
	 * has presented itself to the user via the
	 * show () method.
	 * @param sTitle String
	 * @param sTabName String
	 * @param tab WAPropertyTab
	 * @param sImageName String
	 * @param image Icon
	 * @return The WizardTabInfo that was added
     **/
	public WizardTabInfo addTab (String sTitle, String sTabName,
  			 		 WAPropertyTab tab, String sImageName,
  			 		 Icon image)
	{
	  return addTab(sTitle, sTabName, tab, sImageName, image, false);
	}

	/** Add a WizardTab to this Dialog.  This method
	 * should not be called after this object
	 * has presented itself to the user via the
	 * show () method.
	 * @param sTitle String
	 * @param sTabName String
	 * @param tab WAPropertyTab
	 * @param sImageName String
	 * @param image Icon
	 * @param bFinish boolean
	 * @return The WizardTabInfo that was added
	 */
	public WizardTabInfo addTab (String sTitle, String sTabName,
				 WAPropertyTab tab, String sImageName,
				 Icon image, boolean bFinish) {

	    // The tab name is the CardLayout key for the tab, so it falls back to the title and should
	    // be unique across tabs.
	    if (sTabName == null)
		sTabName = sTitle;

        // Fall back to the default email image when none is given
        if (image == null ) {

            // The default image is loaded once and shared by every tab added without one. If
            // loading fails the error is printed and the image stays null, so the next such tab
            // retries.
            if ( m_DefaultImage == null ) {
                try {
                    m_DefaultImage = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email.gif"));
                } catch (Exception e) {
                    System.out.println(e);
                }
            }

            image = m_DefaultImage;
            // All default-image tabs share the card name "email.gif", so showing any of them shows
            // the same image card. If the load failed, addPanel adds no image card and
            // CardLayout.show finds nothing under this name.
            sImageName = "email.gif";
        }

	    WizardTabInfo info = new WizardTabInfo(sTitle, sTabName, tab, sImageName, image, bFinish);

	    // The view and the model must both get the tab, because showPanel looks up by tab name
	    // whatever tab the model returns.
	    m_pnlWizard.addPanel(info);
	    m_WizardModel.addPanel(info);
	    return info;
	}

	/** Add a WizardTab to this Dialog.  This method
	 * should not be called after this object
	 * has presented itself to the user via the
	 * show () method.
	 * @param sTitle String
	 * @param sTabName String
	 * @param tab WAPropertyTab
	 * @param bFinish boolean
	 * @return The WizardTabInfo that was added
	 */
	public WizardTabInfo addTab (String sTitle, String sTabName,
				 WAPropertyTab tab, boolean bFinish)
	{
	    // This overload never uses an image. showPanel then skips the image switch, so the image
	    // of the previous tab stays visible.
	    if (sTabName == null)
		sTabName = sTitle;

	    WizardTabInfo info = new WizardTabInfo(sTitle, sTabName, tab, null, null, bFinish);

	    m_pnlWizard.addPanel(info);
	    m_WizardModel.addPanel(info);
	    return info;
	}

public WAWizardModel getWizardModel() {
	return m_WizardModel;
}

/**
 * Replaces only the model; the panel keeps the cards added under the old model.
 */
public void setWizardModel(WAWizardModel model) {
	m_WizardModel = model;
}
	//===========================
	// ActionListener Methods
	//===========================
	public void actionPerformed(ActionEvent e){
		// The base dialog handles its own buttons first. Finish closes only when onFinish
		// succeeds, so a failed OK keeps the wizard open.
		super.actionPerformed(e);

		Object src = e.getSource();
		if (src == m_btnFinish){
		    if (onFinish()) this.dispose();
		}
		else if (src == m_btnNext){
			onNext();
			updateNavigationButtons();
        }
		else if (src == m_btnBack){
			onBack();
			updateNavigationButtons();
		}
	}

	protected boolean onCancel() {
		boolean brc = super.onCancel ();
		return brc;
	}

	public boolean doCleanup() {
	    super.onOK();
	    return true;
	}
	
	protected boolean onFinish() {
		boolean brc = true;
		brc = super.onOK ();
		return brc;
	}

	/**
	 * Validation failure keeps the current tab and only restores the cursor. Otherwise the leaving
	 * tab's onNext runs before the model advances, and the new tab is loaded only after it is
	 * shown.
	 */
	protected void onNext() {

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		WAPropertyTab tabCurrent = ((WizardTabInfo) m_WizardModel.getCurrent()).getTab();

		if (!tabCurrent.validateData()){
	    	setCursor(Cursor.getDefaultCursor());
            return;
		}
		tabCurrent.onNext ();
		WizardTabInfo info = (WizardTabInfo) m_WizardModel.next();
		setTitle(info.getTitle());
		m_pnlWizard.showPanel(info);
		doDataExchangeOnCurrentPanel(false);
        setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Back skips validation and data loading; the earlier tab reappears with whatever it last
	 * held.
	 */
	protected void onBack () {
		((WizardTabInfo) m_WizardModel.getCurrent()).getTab().onBack ();
		WizardTabInfo info = (WizardTabInfo) m_WizardModel.prev();
		setTitle(info.getTitle());
		m_pnlWizard.showPanel(info);
	}

	protected void updateNavigationButtons()
	{
	    m_btnBack.setEnabled(m_WizardModel.hasPrev());
	    m_btnNext.setEnabled(m_WizardModel.hasNext());
	    m_btnFinish.setEnabled(m_WizardModel.canBeFinish());
            // Set the default button properly for a nice look and feel.
            if (m_btnNext.isEnabled() && !m_WizardModel.canBeFinish())
		((WARootPane) getRootPane()).setRealDefaultButton(m_btnNext);
            else
       	        ((WARootPane) getRootPane()).setRealDefaultButton(m_btnFinish);

            // Hack to guarantee focus gets focus in correct element.
            Component cmp = getDefaultFocusComponent();
            if (cmp != null) {
                cmp.requestFocus();
            }
	}

	/** Call doDataExchange on the current wizard panel
	 * @param bSaveToModel Perform save to Model
	 * @return  True if the dataexchange succeeds, false otherwise
	 * @ParamType bSaveToModel boolean
	 * @ParamType boolean
	 */
	protected boolean doDataExchangeOnCurrentPanel(boolean bSaveToModel) {
		// Any exception from the tab is printed and turned into false.
		try {
			return ((WizardTabInfo) m_WizardModel.getCurrent()).getTab().
			doDataExchange(bSaveToModel);
		}
		catch (Exception e) {
			System.out.println("doDataExchangeOnCurrentPanel failed");
			return false;
		}
	}

	/**
	 * The new panel has no cards; the model keeps its tabs, and they are not re-added here.
	 */
	public void reconstructWizard(){
		m_pnlWizard = new cWizardPanel ();
		setMainPanel(m_pnlWizard);
	}

	//=========================================================================
	// cWizardPanel Class
	//=========================================================================
	protected class cWizardPanel extends WAPanel {

        private static final long serialVersionUID = 1L;

		protected JPanel m_pnlWizardPanes;
		protected JPanel m_pnlImages;

	        protected CardLayout m_cardsWizardPanes;
	        protected CardLayout m_cardsImages;

		protected JSeparator m_separator;

		public cWizardPanel () {
			initialize ();
			layoutWidgets ();
		}

		protected void initialize() {
			m_pnlWizardPanes = new JPanel ();
			m_cardsWizardPanes = new CardLayout ();
			m_pnlWizardPanes.setLayout(m_cardsWizardPanes);
			m_pnlImages = new JPanel ();
			m_cardsImages = new CardLayout ();
			m_pnlImages.setLayout(m_cardsImages);
			m_separator = new JSeparator ();
		}

		/**
		 * The image column is fixed size and spans three rows. The tab area takes all extra width,
		 * and the separator spans all four columns below with a 15 pixel top gap.
		 */
		protected void layoutWidgets() {
	    	setLayout(new GridBagLayout ());
                        add(m_pnlImages, new GridBagConstraints (0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets (0, 0, 0, 0), 0, 0 ));

                        add(m_pnlWizardPanes, new GridBagConstraints (1, 0, 3, 3, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets (0, 12, 0, 5), 0, 0 ));

			add(m_separator, new GridBagConstraints (0, 3,
					      4, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets (15, 0, 0, 5), 0, 1 ));
		}

		public void addPanel (WizardTabInfo info) {
			Icon image = info.getImage();
			if (image != null)
			{
			    JLabel lblImage = new JLabel(info.getImage());

				JPanel pnlImage = new JPanel(new BorderLayout());
				pnlImage.add(lblImage, BorderLayout.CENTER);
				m_pnlImages.add(pnlImage,info.getImageName());
				m_pnlImages.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			}
			// A description tab is unwrapped so the card and its key listeners use the real panel.
			JComponent panel = info.getTab();
			if (panel instanceof WsDescriptionWizardTab)
				panel = ((WsDescriptionWizardTab)panel).getRealPanel();
			m_pnlWizardPanes.add(panel, info.getTabName ());

			// Add KeyListeners to the widgets in the tab.
			BulkEmailWizard.this.addKeyListeners(panel, BulkEmailWizard.this.m_KeyHandler);
		}

		public void showPanel (WizardTabInfo info) {
			m_cardsWizardPanes.show(m_pnlWizardPanes, info.getTabName ());
			if (info.getImageName() != null)
				m_cardsImages.show(m_pnlImages, info.getImageName());
		}

		public boolean validateData()
		{
			return ((WizardTabInfo)m_WizardModel.getCurrent()).getTab().
			    validateData();
		}

		/**
		 * Always true; the real exchange goes through the current tab in
		 * doDataExchangeOnCurrentPanel.
		 */
		public boolean doDataExchange(boolean bSaveToModel) {
		    return true;
		}

		public void saveSettingsAndCleanUp ()
		{
		    // Only tabs the model reports as visited are saved and cleaned up.
		    WizardTabInfo [] aoInfos = ((WizardTabInfo[])m_WizardModel.getVisitedPanels());
		    int nInfos = aoInfos.length;
		    for (int iInfo = 0; iInfo < nInfos; iInfo++)
			aoInfos[iInfo].getTab().saveSettingsAndCleanUp();
		}

		public String getHelpTopic()
		{
		    return ((WizardTabInfo)m_WizardModel.getCurrent()).getTab().getHelpTopic();
		}

		public String getHelpProduct()
		{
		    return ((WizardTabInfo)m_WizardModel.getCurrent()).getTab().getHelpProduct();
		}

		public Component getDefaultFocusComponent()
		{
			WAPropertyTab tab = ((WizardTabInfo)m_WizardModel.getCurrent()).getTab();
			return CustomLayoutFocusTraversalPolicy.getDefaultFocusComponent (tab);
		}

	}

	//=========================================================================
	// Helper Macro functions
	//=========================================================================

	/** This method iterates through the props pages and asks each
	*  tab for the string for the report. */
	public void runFinish() {
		// Finish strings of visited tabs are joined in visit order and nulls skipped. For example
		// "A", null, "B" gives "AB", and no visited tabs gives "". The result replaces any earlier
		// FINISHINFO.
		WizardTabInfo[] aoInfos = (WizardTabInfo[])m_WizardModel.getVisitedPanels();
		int nInfos = aoInfos.length;

		String finishString = "";
		String temp = null;

		for (int iInfo = 0; iInfo < nInfos; iInfo++) {
			temp = aoInfos[iInfo].getTab().createFinishString ();
			if (temp != null)
				finishString = finishString + temp;
	    }
	    addWizardData("FINISHINFO", finishString);
	}

	public JButton getNextButton() { return m_btnNext; }

	public JButton getBackButton() { return m_btnBack; }

	public JButton getFinishButton() { return m_btnFinish; }

	//=========================================================================
	// cWizardButtonsPaneLayout Class
	//=========================================================================
	protected class cWizardButtonsPaneLayout implements LayoutManager {

		protected static final int cxSmallButtonGap = 7;

		protected static final int cxLargeButtonGap = 20;

		/**
		 * 3 large gaps plus 1 small: 20 * 3 + 7 = 67 pixels.
		 */
		protected static final int cxTotalButtonGap = cxLargeButtonGap * 3 +
							  cxSmallButtonGap;

		public void addLayoutComponent(String name, Component c) {};

		public void removeLayoutComponent(Component c) {};

		public Dimension preferredLayoutSize(Container c) {
			Dimension dimButton = getPreferredButtonSize();
			// Five equal buttons plus gaps, e.g. buttons 80 wide give 5 * 80 + 67 = 467 plus
			// insets.
			Dimension dimLayout = new Dimension(dimButton.width * 5 +
						    cxTotalButtonGap, dimButton.height);
			Insets insContainer = c.getInsets();

			dimLayout.width += insContainer.left + insContainer.right;
			dimLayout.height += insContainer.top + insContainer.bottom;
			return dimLayout;
		}

		public Dimension minimumLayoutSize(Container c)
		{ return preferredLayoutSize(c); }

		public void layoutContainer(Container c) {
			Insets insContainer = c.getInsets();
			// REVIEW: What about vertical centering?
			boolean bLeftToRight = getComponentOrientation().isLeftToRight();
			int cxPanel = c.getWidth();
			Dimension dimButton = getPreferredButtonSize();
			int cxButton = dimButton.width;
			int cyButton = dimButton.height;

			// Help sits at the leading edge and Finish at the trailing edge. Next, Back and Cancel
			// step back from Finish with gaps of 20, 7 and 20; right-to-left mirrors this. The
			// remaining large gap is only the minimum room between Help and Cancel.
			int xBtn = bLeftToRight ?
				   insContainer.left : cxPanel - insContainer.right - cxButton;
			m_btnHelp.setBounds(xBtn, insContainer.top, cxButton, cyButton);
			xBtn = bLeftToRight ?
			   cxPanel - insContainer.right - cxButton : insContainer.left;
			m_btnFinish.setBounds(xBtn, insContainer.top, cxButton, cyButton);
			xBtn += bLeftToRight ? -(cxButton + cxLargeButtonGap) :
			  cxButton + cxLargeButtonGap;
			m_btnNext.setBounds(xBtn, insContainer.top, cxButton, cyButton);
			xBtn +=
			    bLeftToRight ? -(cxButton + cxSmallButtonGap) :
						  cxButton + cxSmallButtonGap;
			m_btnBack.setBounds(xBtn, insContainer.top, cxButton, cyButton);
			xBtn +=
			    bLeftToRight ? -(cxButton + cxLargeButtonGap) :
						  cxButton + cxLargeButtonGap;
			m_btnCancel.setBounds(xBtn, insContainer.top, cxButton, cyButton);
		}

		protected Dimension getPreferredButtonSize() {
			// Every button gets the largest width and the largest height among all five, even if
			// they come from different buttons.
			cMaxDimension dim = new cMaxDimension(0, 0);
			dim.max(m_btnHelp.getPreferredSize());
			dim.max(m_btnNext.getPreferredSize());
			dim.max(m_btnBack.getPreferredSize());
			dim.max(m_btnFinish.getPreferredSize());
			dim.max(m_btnCancel.getPreferredSize());
			return dim;
		}

		protected class cMaxDimension extends Dimension {

            private static final long serialVersionUID = 1L;

			public cMaxDimension(int width, int height)
			{ super(width, height); }

			public void max(Dimension dim) {
				width = Math.max(width, dim.width);
				height = Math.max(height, dim.height);
			}
		}
	}
}
