/*
 * Shows expression templates fetched from the server so the user can pick one, fill in its
 * placeholders and insert the result into an editor pane. The constructor builds the widgets and
 * loads the list. It then selects the template used last and calls show(); once that returns, it
 * records the size and divider position. Picking a row runs updateValuesTable, then updatePreview,
 * then setButtonStates. The values table rows come from parseTemplate, and the preview replaces
 * each placeholder with its value or default. OK inserts the preview text at the pane's caret or
 * selection. Edits made in CustomExpressionEditorDialog come back through updateAndStoreTemplates,
 * which writes the whole list to the server.
 */
package com.ralnoro.email.client.content;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.ExpressionTemplate;
import com.ralnoro.email.rmi.TemplateFactory;
import com.ralnoro.visuals.common.ClientDialog;
import com.ralnoro.visuals.common.MuteXMLPopupMenu;
import com.ralnoro.visuals.util.XMLCommandEvent;
import com.ralnoro.visuals.util.XMLCommandListener;
import com.ralnoro.visuals.util.XMLPopupMenu;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * The dialog is its own listener for buttons, list selection, cell editing, popup commands and
 * mouse presses. Every widget field is built once in initComponents and then reused by the
 * handlers below.
 */
public class CustomExpressionDialog extends ClientDialog implements
        ActionListener, ListSelectionListener, CellEditorListener,
        XMLCommandListener, MouseListener {
    private static final long serialVersionUID = 1L;
    /**
     * Localized strings looked up by key for the title, button labels, border titles and the
     * delete confirmation.
     */
    Properties m_props = EmailServerClientUtils.getProperties();
    private JPanel mainPanel = new JPanel();
    private JList list = null;
    /**
     * Holds the ExpressionTemplate objects in server order. The JList, the renderer,
     * storeTemplates and isDuplicateName all read it, and an index into it is what the editor
     * dialog passes back to updateAndStoreTemplates.
     */
    private DefaultListModel listModel = new DefaultListModel();
    private JButton newButton = null;
    private JButton removeButton = null;
    private JButton editButton = null;
    private JPanel expressionButtonPanel = null;
    private JPanel expressionPanel = null;
    private JScrollPane scrollPane = null;
    private JTable varTable = null;
    /**
     * Replaced by a new model each time a non-null template is shown. updatePreview walks its
     * rows, so a template's rows must be built by updateValuesTable before its preview is made.
     */
    private VariableTableModel varModel = null;
    private JScrollPane varScrollPane = null;
    private JPanel varPanel = null;
    private JComboBox varCombo = null;
    private JTextField varEntry = null;
    private ContentSourceEditorPane previewArea = null;
    private JScrollPane previewScrollPane = null;
    private JPanel previewPanel = null;
    /**
     * Vertical split with the values table above the preview; its divider position is stored under
     * ce.template.div.
     */
    private JSplitPane ghostPanel = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JPanel buttonPanel = null;
    private ImageIcon m_user = null;
    private ImageIcon m_system = null;
    /**
     * Built from an XML resource in the constructor and left null if that fails; it is only ever
     * shown to administrators.
     */
    private XMLPopupMenu popup = null;
    /**
     * Rebuilt together with varModel and null until the first template is shown. The OK and combo
     * handlers wrap stopCellEditing in try blocks, so a null editor there is simply ignored.
     */
    private VarCellEditor varCellEditor = null;
    ContentEditor ceditor = null;
    /**
     * The target editing pane: its selection feeds $$SELECTED_TEXT$$ in the preview, and
     * makeXmlUpdate inserts the finished text into it.
     */
    ContentSourceEditorPane pane = null;
    /**
     * Set only after initComponents has run, so the selection events fired during construction see
     * false. The constructor therefore calls setButtonStates again once this flag is known.
     */
    private boolean m_admin = false;

    /**
     * Create a dialog to manage the custom expressions
     * 
     */
    public CustomExpressionDialog(ContentEditor editor,
            ContentSourceEditorPane pane) {
        super(editor, true);
        this.ceditor = editor;
        this.pane = pane;
        // ceditor and pane must be assigned first, because initComponents reads the server,
        // preferences and variables from ceditor, and the first preview reads pane's selection.
        initComponents();
        try {
            // Any failure here is swallowed and popup stays null; mousePressed and maybeShowPopup
            // use it only when m_admin is true.
            this.popup = MuteXMLPopupMenu.create(
                    "com/ralnoro/email/client/res/NewTemplatePopup.xml",
                    "com/ralnoro/email/client/res/",
                    "com/ralnoro/email/client/res/", 0);
            this.popup.addCommandListener(this);
        } catch (Exception e) {
        }
        setResizable(true);
        // pack() lays out the components, but the size is then replaced by the stored width and
        // height, which default to 640x480.
        pack();
        Point start = ceditor.getLocation();
        java.awt.Dimension screenSize = ceditor.getSize();
        int w = ContentEditor.m_prefs.getInt("ce.template.width", 640);
        int h = ContentEditor.m_prefs.getInt("ce.template.height", 480);
        Dimension size = new Dimension(w, h);
        setSize(size);

        // Centres the dialog on the editor window. For example, an editor at (100,50) sized
        // 1000x800 with a 640x480 dialog gives x = 100+500-320 = 280 and y = 50+400-240 = 210.
        setLocation(start.x + screenSize.width / 2 - size.width / 2,
                start.y + screenSize.height / 2 - size.height / 2);
        // Runs after all components exist so that every descendant gets the Escape handler;
        // components added later would not get it.
        addKeyListeners(this, new cKeyHandler());
        this.getRootPane().setDefaultButton(this.okButton);
        this.m_admin = ContentEditorActions.isAdmin(editor.getServer());
        setButtonStates();
        // The preference writes below run once show() returns, and the constructor reads them back
        // on the next opening.
        show();
        ContentEditor.m_prefs.putInt("ce.template.div",
                this.ghostPanel.getDividerLocation());
        ContentEditor.m_prefs.putInt("ce.template.width", getWidth());
        ContentEditor.m_prefs.putInt("ce.template.height", getHeight());
    }

    /**
     * initialize the UI components
     * 
     */
    private void initComponents() {

        // get the user and system template icons
        try {
            // If an icon fails to load, the stack trace is printed and that icon stays null, so
            // the renderer shows no icon for those rows.
            this.m_system = new ImageIcon(
                    XMLUtility.urlFromFile("com/ralnoro/email/client/res/Template.gif"));
            this.m_user = new ImageIcon(
                    XMLUtility.urlFromFile("com/ralnoro/email/client/res/UserDefinedTemplate.gif"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get the templates from the server
        populateListModel();

        setTitle(m_props.getProperty("InsertOtherExpressions.txt"));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window disposes the dialog without inserting anything, the same as
                // Cancel.
                dispose();
            }
        });

        mainPanel = new JPanel();
        mainPanel.setPreferredSize(new Dimension(450, 450));

        okButton = new JButton(EmailServerClientUtils.okString());
        cancelButton = new JButton(EmailServerClientUtils.cancelString());
        buttonPanel = new JPanel();

        newButton = new JButton(m_props.getProperty("NewButton.txt"));
        newButton.addMouseListener(this);
        removeButton = new JButton(m_props.getProperty("RemoveButton.txt"));
        editButton = new JButton(m_props.getProperty("EditButton.txt"));
        expressionButtonPanel = new JPanel();

        // Gives both buttons the wider preferred size. For example, OK at 60 pixels and Cancel at
        // 80 pixels leaves both at 80.
        Dimension ok_dim = okButton.getPreferredSize();
        Dimension cancel_dim = cancelButton.getPreferredSize();
        if (ok_dim.getWidth() > cancel_dim.getWidth()) {
            cancelButton.setPreferredSize(ok_dim);
        } else {
            okButton.setPreferredSize(cancel_dim);
        }

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        Dimension new_dim = newButton.getPreferredSize();
        Dimension remove_dim = removeButton.getPreferredSize();
        Dimension edit_dim = editButton.getPreferredSize();
        Dimension biggest = new_dim;
        if (remove_dim.getWidth() > biggest.getWidth()) {
            biggest = remove_dim;
        }
        if (edit_dim.getWidth() > biggest.getWidth()) {
            biggest = edit_dim;
        }
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        expressionButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        expressionButtonPanel.add(newButton);
        expressionButtonPanel.add(removeButton);
        expressionButtonPanel.add(editButton);

        scrollPane = new JScrollPane();
        // Single selection, so getSelectedValue and getSelectedIndex always refer to one template
        // or none.
        this.list = new JList(listModel);
        this.list.addListSelectionListener(this);
        this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new MyRenderer());
        scrollPane.getViewport().add(list);

        expressionPanel = new JPanel();
        expressionPanel.setLayout(new java.awt.BorderLayout());
        expressionPanel.add(scrollPane, java.awt.BorderLayout.CENTER);
        expressionPanel
                .add(expressionButtonPanel, java.awt.BorderLayout.PAGE_END);
        TitledBorder title = BorderFactory.createTitledBorder(
                BorderFactory.createLoweredBevelBorder(),
                m_props.getProperty("SelectExpression.txt"));
        expressionPanel.setBorder(title);
        expressionPanel.setPreferredSize(new Dimension(400, 150));

        // Must run before any template is shown, because VarCellEditor hands out the varCombo and
        // varEntry it creates.
        createVarCombo();
        title = BorderFactory.createTitledBorder(
                BorderFactory.createLoweredBevelBorder(),
                m_props.getProperty("ProvideValues.txt"));
        varTable = new JTable();
        varScrollPane = new JScrollPane(varTable);
        varPanel = new JPanel();
        varPanel.setLayout(new java.awt.BorderLayout());
        varScrollPane.setBorder(title);
        varPanel.add(varScrollPane, java.awt.BorderLayout.CENTER);
        varPanel.setPreferredSize(new Dimension(400, 100));

        title = BorderFactory.createTitledBorder(
                BorderFactory.createLoweredBevelBorder(),
                m_props.getProperty("PreviewClause.txt"));
        previewArea = new ContentSourceEditorPane();
        previewArea.setEditable(false);
        previewScrollPane = new JScrollPane(previewArea);
        previewPanel = new JPanel();
        previewPanel.setLayout(new java.awt.BorderLayout());
        previewPanel.setBorder(title);
        previewPanel.add(previewScrollPane, java.awt.BorderLayout.CENTER);
        ghostPanel = new JSplitPane();
        ghostPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
        ghostPanel.setTopComponent(varPanel);
        ghostPanel.setBottomComponent(previewPanel);
        // Restores the stored divider between the values table and the preview, defaulting to 220
        // pixels.
        ghostPanel.setDividerLocation(ContentEditor.m_prefs.getInt(
                "ce.template.div", 220));

        getAccessibleContext().setAccessibleDescription(
                m_props.getProperty("SelectExpression.txt"));

        mainPanel.setLayout(new java.awt.BorderLayout());
        JSplitPane splitOne = new JSplitPane();
        splitOne.setTopComponent(expressionPanel);
        splitOne.setBottomComponent(ghostPanel);
        splitOne.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        // Puts the divider at the smallest location the split allows, so the template list starts
        // at its minimum width.
        splitOne.setDividerLocation(splitOne.getMinimumDividerLocation());
        mainPanel.add(splitOne, java.awt.BorderLayout.CENTER);
        mainPanel.add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        // add any action listeners
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        newButton.addActionListener(this);
        removeButton.addActionListener(this);
        editButton.addActionListener(this);
        // Picking a variable in the combo fires actionPerformed, which commits the cell edit and
        // refreshes the preview.
        varCombo.addActionListener(this);
        // Lets mousePressed open the editor on a double-click in the list.
        list.addMouseListener(this);
        getContentPane().setLayout(new java.awt.BorderLayout());
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        // select the last item if there are any
        if (listModel.getSize() > 0) {
            String laste = this.ceditor.getPreferences().get(
                    "ce.insert.lastexpression", null);
            int selpos = 0;
            ExpressionTemplate t = null;
            try {
                if (laste != null) {
                    for (int i = 0; i < listModel.getSize(); i++) {
                        t = (ExpressionTemplate) listModel.getElementAt(i);
                        if (laste.equals(t.getName())) {
                            selpos = i;
                            break;
                        }
                    }
                }
            } catch (Exception eatit) {
                selpos = 0;
            }
            // Fires valueChanged synchronously, which builds varModel and varCellEditor. The
            // updatePreview call just below depends on that having happened.
            this.list.setSelectedIndex(selpos);
            // Asks for the bounds of the row above as well as the selected row, so some context
            // above the selection scrolls into view; the null check skips scrolling when no bounds
            // are returned.
            Rectangle r = this.list.getCellBounds(selpos - 1, selpos);
            if (r != null) {
                this.list.scrollRectToVisible(r);
            }
            ExpressionTemplate template = (ExpressionTemplate) this.list
                    .getSelectedValue();
            updatePreview(template);
        }

    }

    /**
     * set the states of the remove and edit buttons
     */
    private void setButtonStates() {
        // Remove and Edit stay disabled when nothing is selected. They are enabled for a
        // user-editable template, and for any other template only when the user is an
        // administrator.
        if (this.list.getSelectedValue() == null) {
            this.removeButton.setEnabled(false);
            this.editButton.setEnabled(false);
        } else {
            if (((ExpressionTemplate) this.list.getSelectedValue())
                    .isEditable()) {
                this.removeButton.setEnabled(true);
                this.editButton.setEnabled(true);
            } else {
                if (this.m_admin) {
                    this.removeButton.setEnabled(true);
                    this.editButton.setEnabled(true);
                } else {
                    this.removeButton.setEnabled(false);
                    this.editButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * populate the expression list box with what is stored on the server
     */
    private void populateListModel() {
        try {
            // Loads templates for the editor's current server; any exception is printed and the
            // list keeps whatever was added so far.
            TemplateManager manager = TemplateFactory.getTemplateManager();
            Vector templates = manager.getTemplates(this.ceditor.getServer());
            for (int i = 0; i < templates.size(); i++) {
                ExpressionTemplate template = (ExpressionTemplate) templates
                        .get(i);
                listModel.addElement(template);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * a listener to update the value table when an entry is selected
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events of a drag-selection and reacts only to the final one.
        if (e.getValueIsAdjusting() == false) {
            ExpressionTemplate template = ((ExpressionTemplate) this.list
                    .getSelectedValue());
            updateValuesTable(template);
            updatePreview(template);
            setButtonStates();
        }
    }

    /**
     * updates the value preview table
     */
    public void updateValuesTable(ExpressionTemplate template) {
        // With no template, the current rows are cleared instead of building a model for nothing.
        if (template == null) {
            if (varModel != null) {
                this.varModel.refresh(null);
            }
            this.varTable.repaint();
        } else {
            Vector recs = parseTemplate(template);
            if (this.varModel != null) {
                // Called on the outgoing model before it is discarded. parseTemplate reads each
                // row's starting value from the preferences under ce.var.<name>_<templateId>.
                this.varModel.updatePreferences();
            }
            // The template id is passed to the model, matching the id used in the preference keys
            // parseTemplate reads.
            this.varModel = new VariableTableModel(recs, template.getId());
            this.varTable.setModel(varModel);
            this.varCellEditor = new VarCellEditor();
            this.varCellEditor.addCellEditorListener(this);
            // Only the second column, holding the values, gets the custom editor.
            TableColumn col = varTable.getColumnModel().getColumn(1);
            col.setCellEditor(this.varCellEditor);
        }
    }

    /**
     * refresh the preview when the user finishes editing a cell
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        // Any committed cell change is reflected at once in the preview of the selected template.
        ExpressionTemplate template = ((ExpressionTemplate) this.list
                .getSelectedValue());
        updatePreview(template);
    }

    /**
     * cancel editing
     */
    @Override
    public void editingCanceled(ChangeEvent e) {
    }

    /**
     * Picks the editing component per row: $$VAR_ rows edit through the shared variable combo, and
     * all other rows through the shared text field.
     */
    public class VarCellEditor extends AbstractCellEditor implements
            TableCellEditor {
        private static final long serialVersionUID = 1L;
        private Object activeEditor = null;

        @Override
        public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col) {
            // Looks up the row's ReferenceDefinition in the model, since the cell value alone does
            // not carry the reference type.
            Object o = ((VariableTableModel) table.getModel()).getObjectAt(row);
            ReferenceDefinition def = (ReferenceDefinition) o;
            if (def.getType() == BulkEmailConstants.VARIABLE_REFERENCE) {
                // The combo is shared by all $$VAR_ rows and is not reset per row, so it opens on
                // its current selection.
                activeEditor = varCombo;
                return varCombo;
            } else {
                activeEditor = varEntry;
                // Seeds the text field with the row's stored value, because the single field is
                // reused for every free-text row.
                varEntry.setText(def.getValue());
                return varEntry;
            }
        }

        /**
         * Answers from whichever component was handed out last, so it must follow
         * getTableCellEditorComponent for the same edit.
         */
        @Override
        public Object getCellEditorValue() {
            if (activeEditor == varCombo) {
                return varCombo.getSelectedItem();
            } else {
                return varEntry.getText();
            }
        }

        @Override
        public boolean isCellEditable(EventObject event) {
            // Accepts every event, so a single click is enough to start editing.
            return true;
        }
    }

    /**
     * create a combo box containing all the variables available
     */
    private void createVarCombo() {
        // The combo is editable so a variable name not in the list can be typed. The last variable
        // used, from ce.ifdlg.variable, is preselected; if it appears more than once the last
        // match wins, and if it is absent row 0 is used.
        varEntry = new JTextField();
        varCombo = new JComboBox();
        varCombo.setEditable(true);
        String lastVar = this.ceditor.getPreferences().get(
                "ce.ifdlg.variable", "");
        Vector vars = this.ceditor.getVariables();
        int selpos = 0;
        for (int i = 0; i < vars.size(); i++) {
            if (vars.get(i).equals(lastVar)) {
                selpos = i;
            }
            varCombo.addItem(vars.get(i));
        }
        try {
            // The try block absorbs the IllegalArgumentException that JComboBox throws when there
            // are no variables, so index 0 is out of range.
            varCombo.setSelectedIndex(selpos);
        } catch (Exception e) {
        }
    }

    /**
     * parse a template for defined references
     */
    public Vector parseTemplate(ExpressionTemplate template) {
        // Builds one row per distinct placeholder, with all $$VAR_ rows first and then the $$VAL_
        // rows. Example: in "Hi $$VAR_name(Joe)$$!" the match is at 3 and the "$$" in the rest is
        // at 9. The text to substitute is then characters 3 to 3+9+8=20, that is
        // "$$VAR_name(Joe)$$", with the name "name" and the default "Joe".
        int varIndex = -1;
        Vector recs = new Vector();
        String templateStr = template.getContents();
        varIndex = templateStr.indexOf("$$VAR_");
        while (varIndex >= 0) {
            String refName = "";
            String defValue = "";
            String stringToSubstitute = "";
            String def = templateStr.substring(varIndex + 6,
                    templateStr.length());
            int idx = def.indexOf("$$");
            // A closing "$$" at offset 0 means an empty name and -1 means no closing marker; both
            // are skipped. The +8 in the substring covers the six-character prefix and the
            // two-character suffix.
            if (idx > 0) {
                stringToSubstitute = templateStr.substring(varIndex, varIndex
                        + idx + 8);
                def = def.substring(0, idx);
                idx = def.indexOf('(');
                if (idx >= 0) {
                    refName = def.substring(0, idx);
                    int idx2 = def.indexOf(')', idx);
                    // Without a closing parenthesis, the default runs to the end of the
                    // placeholder text.
                    if (idx2 < 0) {
                        idx2 = def.length();
                    }
                    defValue = def.substring(idx + 1, idx2);
                } else {
                    refName = def;
                }
                // A $$VAR_ reference, which VarCellEditor edits with the variable combo box.
                ReferenceDefinition refDef = new ReferenceDefinition(refName,
                        defValue, BulkEmailConstants.VARIABLE_REFERENCE,
                        stringToSubstitute);
                String value = this.ceditor.getPreferences().get(
                        "ce.var." + refDef.getName() + "_"
                                + template.getId(), "");
                refDef.setValue(value);
                if (!isDuplicateRef(refDef, recs)) {
                    recs.add(refDef);
                }
            }
            // Searching again from six characters past the match moves on to the next placeholder,
            // and ends the loop when none remain.
            varIndex = templateStr.indexOf("$$VAR_",
                    varIndex + 6);
        }
        varIndex = templateStr.indexOf("$$VAL_");
        while (varIndex >= 0) {
            String refName = "";
            String defValue = "";
            String stringToSubstitute = "";
            String def = templateStr.substring(varIndex + 6,
                    templateStr.length());
            int idx = def.indexOf("$$");
            if (idx > 0) {
                stringToSubstitute = templateStr.substring(varIndex, varIndex
                        + idx + 8);
                def = def.substring(0, idx);
                idx = def.indexOf('(');
                if (idx >= 0) {
                    refName = def.substring(0, idx);
                    int idx2 = def.indexOf(')', idx);
                    if (idx2 < 0) {
                        idx2 = def.length();
                    }
                    defValue = def.substring(idx + 1, idx2);
                } else {
                    refName = def;
                }
                // A $$VAL_ reference, edited as free text.
                ReferenceDefinition refDef = new ReferenceDefinition(refName,
                        defValue, BulkEmailConstants.VALUE_REFERENCE,
                        stringToSubstitute);
                String value = this.ceditor.getPreferences().get(
                        "ce.var." + refDef.getName() + "_"
                                + template.getId(), "");
                refDef.setValue(value);
                if (!isDuplicateRef(refDef, recs)) {
                    recs.add(refDef);
                }
            }
            varIndex = templateStr.indexOf("$$VAL_",
                    varIndex + 6);
        }
        return recs;
    }

    /**
     * check if a reference definition is already on the list
     */
    public boolean isDuplicateRef(ReferenceDefinition newDef, Vector recs) {
        // A null definition or one without substitution text counts as new. Otherwise two rows are
        // duplicates only when their full placeholder text matches exactly.
        if (newDef == null) {
            return false;
        }
        if (newDef.getStringToSubstitute() == null) {
            return false;
        }
        for (int i = 0; i < recs.size(); i++) {
            ReferenceDefinition def = (ReferenceDefinition) recs.get(i);
            if (def.getStringToSubstitute().equals(
                    newDef.getStringToSubstitute())) {
                return true;
            }
        }
        return false;
    }

    /**
     * update the preview area with the changes to the template
     */
    public void updatePreview(ExpressionTemplate template) {
        // Rebuilds the preview from the template's raw contents each time, so earlier
        // substitutions never pile up.
        if (template != null) {
            String st = "";
            int s = pane.getSelectionStart();
            int e = pane.getSelectionEnd();
            try {
                // With no selection in the target pane, the selected-text marker becomes an empty
                // string.
                if (s != e) {
                    st = pane.getDocument().getText(s, e - s);
                }
            } catch (Exception exception) {
                st = "";
            }
            StringBuffer updatedTemplate = new StringBuffer(
                    template.getContents());
            int stPos = updatedTemplate
                    .indexOf("$$SELECTED_TEXT$$");
            // Only the first $$SELECTED_TEXT$$ is replaced; 17 is the marker's length.
            if (stPos != -1) {
                updatedTemplate.replace(stPos, stPos + 17, st);
            }
            for (int i = 0; i < varModel.getRowCount(); i++) {
                ReferenceDefinition ref = (ReferenceDefinition) varModel
                        .getObjectAt(i);
                // Rows whose value is null are left unsubstituted. An empty value falls back to
                // the default from the parentheses, so "Hi $$VAR_name(Joe)$$!" with no value
                // previews as "Hi Joe!".
                if (ref.getValue() != null) {
                    String val = ref.getValue();
                    if (val == null || val.equals("")) {
                        val = ref.getDefaultValue();
                    }
                    String replaceThis = ref.getStringToSubstitute();
                    int index = 0;
                    // Every occurrence of the placeholder is replaced, searching again from the
                    // start of the buffer after each replacement.
                    while (index >= 0) {
                        index = updatedTemplate.indexOf(replaceThis);
                        if (index >= 0) {
                            updatedTemplate.delete(index, index
                                    + replaceThis.length());
                            updatedTemplate.insert(index, val);
                        }
                    }
                }
            }
            previewArea.setSource(new String(updatedTemplate));
        } else {
            previewArea.setSource("");
        }
        // Moves the caret to the start so the preview opens scrolled to the top.
        previewArea.setCaretPosition(0);
    }

    /**
     * handle all action events
     */

    @Override
    public void actionPerformed(ActionEvent e) {
        // OK first commits any open cell edit, then rebuilds the preview so it carries that value,
        // and only then inserts it. If insertion throws, an error dialog is shown and the dialog
        // stays open.
        if (e.getSource() == okButton) {
            try {
                varCellEditor.stopCellEditing();
            } catch (Exception eatit) {
            }
            ExpressionTemplate template = ((ExpressionTemplate) this.list
                    .getSelectedValue());
            updatePreview(template);
            try {
                makeXmlUpdate();
            } catch (Exception ex) {
                EmailServerClientUtils.postExceptionDialog(this, ex);
                return;
            }
            setVisible(false);
            dispose();
            if (this.varModel != null) {
                // Runs only after a successful insert, so values typed before a cancel or a failed
                // syntax check are not passed to updatePreferences here.
                this.varModel.updatePreferences();
            }
            try {
                // With nothing selected this throws, and the catch block leaves the stored
                // last-expression name unchanged.
                String t = this.list.getSelectedValue().toString();
                this.ceditor.getPreferences().put("ce.insert.lastexpression", t);
            } catch (Exception eatit2) {
            }
        } else if (e.getSource() == varCombo) {
            try {
                // Choosing from the combo commits its value into the cell, which fires
                // editingStopped; the preview is then refreshed here as well.
                varCellEditor.stopCellEditing();
            } catch (Exception eatit) {
            }
            ExpressionTemplate template = ((ExpressionTemplate) this.list
                    .getSelectedValue());
            updatePreview(template);
        } else if (e.getSource() == cancelButton) {
            setVisible(false);
            dispose();
        } else if (e.getSource() == newButton) {
            // Non-administrators get a user template straight away; administrators choose user or
            // system templates from the popup that mousePressed shows on this button.
            if (!this.m_admin) {
                new CustomExpressionEditorDialog(this.ceditor, this, false);
            }
        } else if (e.getSource() == removeButton) {
            Object o = this.list.getSelectedValue();
            ExpressionTemplate template = (ExpressionTemplate) o;

            Object[] options = new Object[2];
            options[0] = new String(m_props.getProperty("Yes.txt"));
            options[1] = new String(m_props.getProperty("No.txt"));
            int n = JOptionPane.showOptionDialog(this,
                    EmailServerClientUtils.formatMessage(
                            "TemplateDeleteConfirmation.txt",
                            template.getName()),
                    m_props.getProperty("DeleteConfirmation.txt"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
            int selpos = 0;
            // On Yes, the row is removed and the list stored, then the previous row is selected.
            // For example, removing row 3 selects row 2, and removing row 0 gives max(0,1)-1 = 0.
            if (n == JOptionPane.YES_OPTION) {
                selpos = Math.max(this.list.getSelectedIndex(), 1);
                listModel.removeElementAt(this.list.getSelectedIndex());
                storeTemplates();
            }
            if (listModel.getSize() != 0) {
                try {
                    this.list.setSelectedIndex(selpos - 1);
                } catch (Exception ex) {
                    this.list.setSelectedIndex(0);
                }
                ExpressionTemplate t = ((ExpressionTemplate) this.list
                        .getSelectedValue());
                updateValuesTable(t);
                updatePreview(t);
                setButtonStates();
            }
        } else if (e.getSource() == editButton) {
            int index = this.list.getSelectedIndex();
            Object o = this.list.getSelectedValue();
            ExpressionTemplate template = (ExpressionTemplate) o;
            // Passing the current index makes updateAndStoreTemplates replace this entry in place
            // instead of appending.
            new CustomExpressionEditorDialog(this.ceditor, this, template,
                    index);
        }
    }

    /**
     * insert the previewed text into the editor pane
     */
    private void makeXmlUpdate() throws Exception {
        // The syntax check runs before the pane is touched, so a rejected preview leaves the pane
        // unchanged and the error reaches the OK handler.
        int pos = pane.getCaretPosition();
        int s = pane.getSelectionStart();
        int e = pane.getSelectionEnd();
        String text = previewArea.getDocument().getText(0,
                previewArea.getDocument().getLength());
        ContentEditorActions.syntaxCheckSource(text);
        // delete any selected content inside the editor and insert the new text
        if (s != e) {
            // The selection is deleted, leaving the clipboard as it was; the new text then goes
            // where the selection started.
            pane.replaceSelection("");
            pos = s;
        }
        try {
            // An insert failure is only printed, and the caret is still moved to pos.
            pane.getDocument().insertString(pos, text, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Leaves the caret at the start of the inserted text.
        pane.setCaretPosition(pos);
    }

    /**
     * update the model and store the templates on the server
     */
    public void updateAndStoreTemplates(ExpressionTemplate template,
            int indexOfTemplateBeingEdited) {
        // An index of -1 means a new template, appended at the end; any other value replaces the
        // template at that position.
        int index = -1;
        if (indexOfTemplateBeingEdited != -1) {
            listModel.removeElementAt(indexOfTemplateBeingEdited);
            listModel.add(indexOfTemplateBeingEdited, template);
            index = indexOfTemplateBeingEdited;
        } else {
            index = listModel.getSize();
            listModel.add(index, template);
        }
        this.list.revalidate();
        this.list.repaint();
        // Rebuilds the values and preview for the saved template, stores the whole list, then
        // selects and scrolls to its row.
        updateValuesTable(template);
        updatePreview(template);
        setButtonStates();
        storeTemplates();
        this.list.setSelectedIndex(index);
        Rectangle r = this.list.getCellBounds(index - 1, index);
        if (r != null) {
            this.list.scrollRectToVisible(r);
        }
    }

    /**
     * store the templates on the server
     */
    public void storeTemplates() {
        try {
            TemplateManager manager = TemplateFactory.getTemplateManager();
            manager.getTemplates(this.ceditor.getServer());
            // Copies every entry of listModel into a fresh Vector, so the server receives the
            // complete current list in display order.
            Vector templates1 = new Vector();
            for (int i = 0; i < this.listModel.size(); i++) {
                templates1.add(listModel.getElementAt(i));
            }
            // The full list is stored as user templates and, for administrators, also as system
            // templates; failures are printed and shown to the user.
            manager.storeTemplates(templates1);
            if (this.m_admin) {
                manager.storeSystemTemplates(templates1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EmailServerClientUtils.postExceptionDialog(this, e);
        }
    }

    /**
     * check if the templates list contains a particular name
     */
    public boolean isDuplicateName(String name) {
        // Compares each template name exactly, with case counting, and reports a match on the
        // first equal name.
        for (int i = 0; i < listModel.size(); i++) {
            ExpressionTemplate template = (ExpressionTemplate) listModel
                    .getElementAt(i);
            if (template.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * handle any key events
     */

    protected class cKeyHandler extends java.awt.event.KeyAdapter {
        @Override
        public void keyPressed(java.awt.event.KeyEvent e) {
            int eKeyCode = e.getKeyCode();

            switch (eKeyCode) {
            case KeyEvent.VK_ESCAPE:
                // CANCEL
                dispose();
                break;
            default:
            }
        }
    }

    /**
     * add any key listeners to the dialog
     */
    protected void addKeyListeners(java.awt.Container container,
            cKeyHandler keyHandler) {
        // to handle keystrokes

        Component[] aComps = container.getComponents();
        int nComps = aComps.length;
        for (int iComp = 0; iComp < nComps; iComp++) {
            aComps[iComp].addKeyListener(keyHandler);
            if (aComps[iComp] instanceof java.awt.Container) {
                addKeyListeners((java.awt.Container) aComps[iComp], keyHandler);
            }
        }
    }

    /**
     * One label is reused for every row; its text is the template's toString, and its icon shows
     * whether the template is user-editable or a system one.
     */
    private class MyRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            String s = value.toString();
            setText(s);
            if (((ExpressionTemplate) value).isEditable()) {
                setIcon(m_user);
            } else {
                setIcon(m_system);
            }
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());
            setOpaque(true);
            return this;
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // All mouse handling here is for administrators only; for everyone else presses do
        // nothing.
        if (!m_admin)
            return;
        if (e.getSource() != list) {
            // Among the buttons only newButton has this listener, so an administrator pressing New
            // gets the new-user or new-system popup where they pressed.
            if (e.getSource() instanceof JButton) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            } else {
                maybeShowPopup(e);
            }
        } else {
            // Double-clicking a row opens the editor on it. Since only administrators reach this
            // point, any selected template qualifies.
            if (e.getClickCount() == 2) {
                ExpressionTemplate t = (ExpressionTemplate) list
                        .getSelectedValue();
                if (t != null) {
                    if ((!t.isEditable() && m_admin) || t.isEditable()) {
                        int index = list.getSelectedIndex();
                        new CustomExpressionEditorDialog(this.ceditor, this, t,
                                index);
                    }
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Some platforms raise the popup trigger on release rather than on press, so the release
        // is checked too.
        maybeShowPopup(e);
    }

    /**
     * Shows the popup only for an administrator's popup trigger outside the list.
     */
    private void maybeShowPopup(MouseEvent e) {
        if (!m_admin)
            return;
        if (e.getSource() != list && e.isPopupTrigger()) {
            popup.show(e.getComponent(), e.getX(), e.getY());
            return;
        }
    }

    @Override
    public void processCommand(XMLCommandEvent evt) {
        // Commands from the popup are matched without regard to case; the boolean passed to the
        // editor dialog is false for a user template and true for a system one.
        if (evt.getActionCommand().equalsIgnoreCase("_new_user_")) {
            new CustomExpressionEditorDialog(this.ceditor, this, false);
        }
        if (evt.getActionCommand().equalsIgnoreCase("_new_sys_")) {
            new CustomExpressionEditorDialog(this.ceditor, this, true);
        }
    }
}
