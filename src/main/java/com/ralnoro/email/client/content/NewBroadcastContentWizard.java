package com.ralnoro.email.client.content;

import com.ralnoro.email.client.BulkEmailWizard;
import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.broadcast.wizard.AolContentPanel;
import com.ralnoro.email.client.broadcast.wizard.DynamicContent1Panel;
import com.ralnoro.email.client.broadcast.wizard.DynamicContent2Panel;
import com.ralnoro.email.client.broadcast.wizard.DynamicContent3Panel;
import com.ralnoro.email.client.broadcast.wizard.EmailHeaderPanel;
import com.ralnoro.email.client.broadcast.wizard.MobileContentPanel;
import com.ralnoro.email.client.broadcast.wizard.MultiContentPanel;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfo;
import com.ralnoro.email.client.broadcast.wizard.NewBroadcastInfoChangeListener;
import com.ralnoro.email.client.broadcast.wizard.StaticContentPanel;
import com.ralnoro.email.client.broadcast.wizard.SummaryPanel;
import com.ralnoro.email.client.broadcast.wizard.TextContentPanel;
import com.ralnoro.email.client.broadcast.wizard.WizardPreferences;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailConstants;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.BulkEmailServerConfig;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStreamImpl;
import com.ralnoro.email.rmi.BulkEmailServerStreamAdapter;
import com.ralnoro.email.rmi.BulkEmailStaticBroadcast;
import com.ralnoro.email.rmi.BulkEmailURLAuthenticator;
import com.ralnoro.email.rmi.MultiChannelBroadcast;
import com.ralnoro.email.rmi.ServerProperties;
import com.ralnoro.email.server.BulkEmailUtils;
import com.ralnoro.visuals.util.XMLUtility;
import com.ralnoro.workspace.WATransitionWizardModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.event.EventListenerList;

/**
 * NewBroadcastContentWizard is the main wizard for providing content for a broadcast.
 * It provides all of the panels necessary for a Static broadcast or all of the panels for a Dynamic broadcast.
 * NewBroadcastContentWizard takes two different objects as constructor arguments, either a JFrame parent
 * or a ContentEditor parent.  This helps facilitate the reuse of the same wizard panels for all
 * content creation
 * @see com.ralnoro.email.client.content.ContentEditor
 */
public class NewBroadcastContentWizard extends BulkEmailWizard {
    private static final long serialVersionUID = 1L;

    /**
     * Listeners for Dynamic tracking panels, notifies them when a URL changes to update the actual list
     */
    protected EventListenerList newBroadcastChangeListenerList = new EventListenerList();

    /**
     * Our BulkEmailBroadcast we're updating or creating
     */
    private BulkEmailBroadcast m_broadcast = null;

    /**
     * Properties for creating these wizards
     */
    private Properties m_props;

    /**
     * Data for Munging
     */
    private NewBroadcastInfo m_newBroadcast = null;

    /**
     * Local wizard preferences
     */
    private WizardPreferences m_prefs;

    /**
     * Server configuration
     */
    private BulkEmailServerConfig m_config = null;

    /**
     * Tracking panel
     */
    private DynamicContent3Panel m_tracking_panel = null;

    /**
     * Final wizard panel, used to open the broadcast at the end
     */
    protected SummaryPanel m_final_panel;
    
    /**
     * Parent, either a JFrame or the caller ContentEditor
     */
    private JFrame m_parent = null;
    
    /**
     * Parent, if a ContentEditor
     */
    private ContentEditor m_ce = null;

    /**
     * Interface to server
     */
    private BulkEmailServer m_server = null;

    /**
     * Images to represent the various panels
     */
    private ImageIcon m_image_content;
    private ImageIcon m_image_links;
    private ImageIcon m_image_track_what;
    private ImageIcon m_image_summary;
    private ImageIcon m_image_header;

    /**
     * Was the wizard finished?
     */
    private boolean m_finished = false;

    /**
     * The constructor.  Takes a parent frame (must be a ContentEditor) above the wizard, a BulkEmailServer interface instance
     */
    public NewBroadcastContentWizard(ContentEditor ce, BulkEmailServer besIface) throws Exception {
        super(ce, true);

        m_server = besIface;
        m_newBroadcast = new NewBroadcastInfo(besIface, ServerProperties.getProperties(besIface));

        m_ce = ce;
        m_broadcast = ce.getBroadcast();

        // get the props
        m_props = EmailServerClientUtils.getProperties();

        // parent
        m_parent = ce;

        // get the config
        m_config = ce.getServer().getConfigObject();

        // init prefs
        m_prefs = new WizardPreferences(m_config);

        init();
            
        // Closing the window hides and disposes the wizard without calling onFinish, so nothing
        // collected is applied and didFinish stays false.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Constructor.  Takes a parent frame above the wizard, a BulkEmailServer interface instance, the server configuration and the broadcast
     *
     * @param parent the parent frame
     * @param besIface the server interface
     * @param c the server configuration
     * @param b our broadcast
     */
    public NewBroadcastContentWizard(JFrame parent, BulkEmailServer besIface, BulkEmailServerConfig c, BulkEmailBroadcast b) throws Exception {
        super(parent, true);

        m_server = besIface;
        m_newBroadcast = new NewBroadcastInfo(besIface, ServerProperties.getProperties(besIface));
        m_props = EmailServerClientUtils.getProperties();
        m_broadcast = b;

        // parent
        m_parent = parent;

        // init prefs
        m_config = c;
        m_prefs = new WizardPreferences(m_config);

        init();
            
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Initializes our wizard
     */
    private void init() throws Exception {
        // wizinit reads m_props, m_broadcast, m_newBroadcast and m_ce, so each constructor must
        // set them before calling init. A null broadcast fails inside wizinit.
        wizinit();
        this.setLocationRelativeTo(null);
        pack();

        // if the parent is hidden, place it at half of the wizard's position
        if (!m_parent.isVisible()) {
            Rectangle bounds = getBounds();
            // This runs after pack, so the bounds are final. For a wizard at (400, 300), the
            // hidden parent moves to (200, 150) with zero size.
            m_parent.setBounds(bounds.x / 2, bounds.y / 2, 0, 0);
        }

    }

    /**
     * Gets the icon for the wizard
     *
     * @return the wizard image
     */
    public ImageIcon getImage() {
        return m_image_content;
    }
  
    /**
     * Sets up the wizard pages (technically "tabs") and the transitions between them
     */
    protected void wizinit() {
        // Any failure skips the remaining loads, leaving that icon and all later ones null; the
        // wizard is still built, with null images.
        try  {
            m_image_content = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_dynamic_broadcast.gif"));
            m_image_track_what = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_data_table.gif"));
            m_image_links = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_links_tracking.gif"));
            m_image_summary = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/gen_summary.gif"));
            m_image_header = new ImageIcon(XMLUtility.urlFromFile("com/ralnoro/email/client/res/email_header_information.gif"));
        } catch (Exception e) {
        }

        // Every page shares this same title.
        String title = m_props.getProperty("NewContentWizard.txt");
        WATransitionWizardModel model = new WATransitionWizardModel();
        setWizardModel( model );

        // Pages are chosen by the static type here. Every other type gets the dynamic page set and
        // the dynamic transition table at the end of this method.
        if (m_broadcast instanceof BulkEmailStaticBroadcast) {
            // Email Header page
            EmailHeaderPanel ep = new EmailHeaderPanel(this);
            // The second argument is the page name the transition tables refer to; renaming a page
            // here breaks every row that mentions it.
            addTab(title, "header", ep, "header", m_image_content, false);

            // Static content page
            StaticContentPanel staticPanel = new StaticContentPanel(this);
            // The header page's next step is picked by this type string. "static" must equal the
            // condition in staticTransitions. The Dynamic.txt and MultiChannel.txt values set
            // below must equal the first two dynamicTransitions rows, which read the same
            // properties.
            m_newBroadcast.setBroadcastType("static");
            addTab(title, "staticContent", staticPanel, "staticContent", m_image_content, false);
        } else {
            // Email Header page
            EmailHeaderPanel ep = new EmailHeaderPanel(this);
            addTab(title, "header", ep, "header", m_image_header, false);

            // Dynamic content page
            DynamicContent1Panel dynamic1Panel = new DynamicContent1Panel(this);
            addTab(title, "dynamic1", dynamic1Panel, "dyanmic1", m_image_content, false);

            // Dynamic content page 2
            DynamicContent2Panel dynamic2Panel = new DynamicContent2Panel(this);
            addTab(title, "dynamic2", dynamic2Panel, "dyanmic2", m_image_links, false);
            // Only panels registered as listeners receive fireNewBroadcastChangedListener calls;
            // the header and first dynamic page are not registered. Notification runs in reverse
            // registration order, so the summary page, registered last, hears first.
            addNewBroadcastChangedListener(dynamic2Panel);
        
            // Dynamic content page
            m_tracking_panel = new DynamicContent3Panel(this);
            addTab(title, "dynamic3", m_tracking_panel, "dyanmic3", m_image_track_what, false);
            addNewBroadcastChangedListener(m_tracking_panel);

            // Multi-Channel page.  Create a navigation panel for it.
            MultiContentPanel mcp = new MultiContentPanel(this);
            
            addTab(title, "multiContent", mcp, "multiContent", m_image_content, false);
            addNewBroadcastChangedListener(mcp);

            // Mobile content page.  Create a navigation panel for it.
            MobileContentPanel mp = new MobileContentPanel(this);
            
            addTab(title, "mobileContent", mp, "mobileContent", m_image_content, false);
            addNewBroadcastChangedListener(mp);
        
            // Text content page.  Create a navigation panel for it.
            TextContentPanel textP = new TextContentPanel(this);
            
            addTab(title, "text", textP, "text", m_image_links, false);
            addNewBroadcastChangedListener(textP);
        
            // AOL content page.  Create a navigation panel for it.
            AolContentPanel aolP = new AolContentPanel(this);
            
            addTab(title, "aol", aolP, "aol", m_image_links, false);
            addNewBroadcastChangedListener(aolP);

            // type 9 is a multi-channel broadcast
            if ( m_broadcast.getType() == BulkEmailConstants.MULTICHANNEL ) {
                m_newBroadcast.setBroadcastType(m_props.getProperty("MultiChannel.txt"));
            } else {
                m_newBroadcast.setBroadcastType(m_props.getProperty("Dynamic.txt"));
            }
        }

        // Final page
        m_final_panel = new SummaryPanel(this);
        
        addTab(title, "summary", m_final_panel, "summary", m_image_summary, true);
        addNewBroadcastChangedListener(m_final_panel);
        
        // Set list of variables
        m_newBroadcast.setTableVariableList(m_broadcast.getBroadcastVariables());

        // if the ContentEditor, get some settings out of that, otherwise fill in anything we can get out of the broadcast
        if (m_ce != null && m_ce.getTrackedColumns() != null) {
            m_newBroadcast.setTrackColumns(m_ce.getTrackedColumns());
        } else {
            m_newBroadcast.setTrackColumns(m_broadcast.getTrackedVariables());
        }
        if (m_ce != null && m_ce.getStoredTrackedAolLinks() != null) {
            m_newBroadcast.setAolStoredTrackList(m_ce.getStoredTrackedAolLinks());
        } else {
            m_newBroadcast.setAolStoredTrackList( m_broadcast.getTrackedAolLinks() );
        }
        if (m_ce != null && m_ce.getStoredTrackedTextLinks() != null) {
            m_newBroadcast.setTextStoredTrackList(m_ce.getStoredTrackedTextLinks());
        } else {
            m_newBroadcast.setTextStoredTrackList( m_broadcast.getTrackedTextLinks() );
        }
        if (m_ce != null && m_ce.getStoredTrackedHtmlLinks() != null) {
            m_newBroadcast.setHtmlStoredTrackList(m_ce.getStoredTrackedHtmlLinks());
        } else {
            m_newBroadcast.setHtmlStoredTrackList( m_broadcast.getTrackedHtmlLinks() );
        }

        // these transitions allow your user to travel the pages of this wizard
        // If he has a "dynamic" broadcast, display dynamic content panel,  if static/one-shot, display a different panel
        // from base email panel
        
        
        // Dynamic flow:
        // header -> dynamic1 (dynamic) or multiContent (multi-channel)
        // multiContent -> dynamic2 (html), text, mobileContent
        // dynamic1 -> dynamic2 (html), aol, text, summary (no_html)
        // dynamic2, text, mobileContent and aol -> dynamic3 if tracked, otherwise summary
        // dynamic3 -> summary
        
        
        String[][] dynamicTransitions =
            {
                {"header", m_props.getProperty("Dynamic.txt"), "dynamic1"},
                {"header", m_props.getProperty("MultiChannel.txt"), "multiContent"},
                {"multiContent", "html", "dynamic2"},
                {"multiContent", "text", "text"},
                {"multiContent", "mobile", "mobileContent"},
                {"dynamic1", "html", "dynamic2"},
                {"dynamic1", "aol", "aol"},
                {"dynamic1", "text", "text"},
                {"dynamic1", "no_html", "summary"},
                {"dynamic2", "aol", "aol"},
                {"dynamic2", "text", "text"},
                {"dynamic2", "tracked", "dynamic3"},
                {"dynamic2", "mobile", "mobileContent"},
                {"dynamic2", "not_tracked", "summary"},
                {"text", "aol", "aol"},
                {"text", "tracked", "dynamic3"},
                {"text", "not_tracked", "summary"},
                {"text", "mobile", "mobileContent"},
                {"mobileContent", "tracked", "dynamic3"},
                {"mobileContent", "not_tracked", "summary"},
                {"aol", "tracked", "dynamic3"},
                {"aol", "not_tracked", "summary"},
                {"dynamic3", "NEXT", "summary"},
                {"staticContent", "NEXT", "summary"}
            };

        // Static flow:
        // header to staticContent
        String[][] staticTransitions = 
            {
                {"header", "static", "staticContent"},
                {"staticContent", "NEXT", "summary"}
            };


        // Each row reads from-page, condition, to-page. Only the table matching the page set added
        // above is registered.
        if (m_broadcast instanceof BulkEmailStaticBroadcast) {
            model.addTransitions(staticTransitions);
        } else {
            model.addTransitions(dynamicTransitions);
        }
        

    }

    /**
     * Handles the cancel button of the wizard.
     *
     * @return boolean true for success
     */
    protected boolean onCancel() {
        // Always allows cancelling; nothing collected by the pages is applied.
        return true;
    }

    /**
     * Handles the finish button of the wizard.  Applies the collected content to the ContentEditor,
     * or to the broadcast and commits it to the server
     *
     * @return boolean true for success, false for failure
     */
    protected boolean onFinish() {
        // Only BulkEmailDynamicBroadcast instances take this branch; every other type, static
        // included, is handled by the else branch.
        if (m_broadcast instanceof BulkEmailDynamicBroadcast) {

            // Update the link states for all dynamic/multichannel broadcast types

            try {
                // A URL that is null or only whitespace counts as no content and clears the part.
                if (m_newBroadcast.getHtmlURL() == null || m_newBroadcast.getHtmlURL().trim().length() == 0) {

                    if (m_ce == null) {
                        m_broadcast.setHtmlPart("");
                        m_broadcast.setHtmlSource("");
                    } else {
                        m_ce.getTabber().getHtmlTabEditorPane().setSource(" ");
                        m_ce.setHtmlSource("");
                        m_ce.setHtmlSourceEncoding("UTF-8");
                    }

                } else {

                    // Munge the source
                    BulkEmailServerRemoteStream rstream = m_newBroadcast.doDynamicLinkMunginate();

                    // If a new broadcast..
                    if (m_ce == null) {
                        m_broadcast.setHtmlStream(rstream);
                        // The munged stream is marked UTF-8 whatever the source encoding is. The
                        // ContentEditor path reads it back as UTF-8, while the original source
                        // keeps its own encoding.
                        m_broadcast.setHtmlEncoding("UTF-8");
                        m_broadcast.setHtmlSource(m_newBroadcast.getHtmlSource());
                        m_broadcast.setHtmlSourceEncoding(m_newBroadcast.getHtmlSourceEncoding());
                        Vector htmlLinkList = m_newBroadcast.getHtmlTrackList();

                        // The HTML links replace the general tracked-link list. The AOL and mobile
                        // blocks below append to it with addTrackedLink, so the list ends as HTML,
                        // then AOL, then mobile links. When the HTML URL is blank this replace is
                        // skipped, and the appends go onto whatever list the broadcast already
                        // held.
                        m_broadcast.setTrackedLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(htmlLinkList));
                        m_broadcast.setTrackedHtmlLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(htmlLinkList));
                        m_broadcast.setTrackedVariables(m_newBroadcast.getTrackColumns());
                    } else {
                        // When munging yields no stream, the editor pane keeps its earlier text,
                        // but the source and its encoding are still updated below. Without a
                        // ContentEditor a null stream is passed to the broadcast as is.
                        if (rstream != null) {
                            // read the munged stream back as a string
                            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);

                            String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");

                            m_ce.getTabber().getHtmlTabEditorPane().setSource(data);
                        }

                        m_ce.setHtmlSource(m_newBroadcast.getHtmlSource());
                        m_ce.setHtmlSourceEncoding(m_newBroadcast.getHtmlSourceEncoding());
                    }

                }
                
                if (m_newBroadcast.getTextURL() == null || m_newBroadcast.getTextURL().trim().length() == 0) {
                   
                    // No text content, clear it
                    if (m_ce == null) {
                        m_broadcast.setTextPart("");
                        m_broadcast.setTextSource("");
                        // Clearing text or AOL content also drops its tracked-link list; clearing
                        // HTML leaves the tracked links untouched.
                        m_broadcast.setTrackedTextLinks(null);
                    } else {
                        m_ce.getTabber().getTextTabEditorPane().setSource("");
                        m_ce.setTextSource("");
                        m_ce.setTextSourceEncoding("UTF-8");
                    }
                } else {
                    // Munge the source
                    BulkEmailServerRemoteStream rstream = m_newBroadcast.doTextLinkMunginate();

                    if (m_ce == null) {
                        m_broadcast.setTextStream(rstream);

                        m_broadcast.setTextEncoding("UTF-8");
                        m_broadcast.setTextSource(m_newBroadcast.getTextSource());
                        m_broadcast.setTextSourceEncoding(m_newBroadcast.getTextSourceEncoding());
                        Vector textLinkList = m_newBroadcast.getTextTrackList();

                        // Text links are stored as the raw list, not converted like the HTML and
                        // AOL links, and they are not added to the general tracked-link list.
                        m_broadcast.setTrackedTextLinks(textLinkList);
                        m_broadcast.setTrackedVariables(m_newBroadcast.getTrackColumns());
                    } else {
                        if (rstream != null) {
                            // read the munged stream back as a string
                            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);

                            String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");

                            m_ce.getTabber().getTextTabEditorPane().setSource(data);
                        }

                        m_ce.setTextSource(m_newBroadcast.getTextSource());
                        m_ce.setTextSourceEncoding(m_newBroadcast.getTextSourceEncoding());
                    }
                }
                

                if (m_newBroadcast.getAolURL() == null || m_newBroadcast.getAolURL().trim().length() == 0) {
                   
                    // No aol content, clear it
                    if (m_ce == null) {
                        m_broadcast.setAolPart("");
                        m_broadcast.setAolSource("");
                        m_broadcast.setTrackedAolLinks(null);
                    } else {
                        m_ce.getTabber().getAolTabEditorPane().setSource("");
                        m_ce.setAolSource("");
                        m_ce.setAolSourceEncoding("UTF-8");
                    }
                } else {
                    // Munge the source
                    BulkEmailServerRemoteStream rstream = m_newBroadcast.doAolLinkMunginate();

                    if (m_ce == null) {
                        m_broadcast.setAolStream(rstream);

                        m_broadcast.setAolEncoding("UTF-8");
                        m_broadcast.setAolSource(m_newBroadcast.getAolSource());
                        m_broadcast.setAolSourceEncoding(m_newBroadcast.getAolSourceEncoding());
                        Vector aolLinkList = m_newBroadcast.getAolTrackList();

                        m_broadcast.setTrackedAolLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(aolLinkList));
                        Vector convAolLinks = NewBroadcastInfo.convertHTMLContentLinksToStrings(aolLinkList);
                        for(int i = 0;i < convAolLinks.size();i++)
                            m_broadcast.addTrackedLink((String)convAolLinks.get(i));
                        m_broadcast.setTrackedVariables(m_newBroadcast.getTrackColumns());
                    } else {
                        if (rstream != null) {
                            // read the munged stream back as a string
                            BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);

                            String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");

                            m_ce.getTabber().getAolTabEditorPane().setSource(data);
                        }

                        m_ce.setAolSource(m_newBroadcast.getAolSource());
                        m_ce.setAolSourceEncoding(m_newBroadcast.getAolSourceEncoding());
                    }
                }
               
                // Mobile content exists only on MultiChannelBroadcast; the casts below rely on
                // this check.
                if (m_broadcast instanceof MultiChannelBroadcast) {
                    if ( 
                        m_newBroadcast.getMobileURL() == null || m_newBroadcast.getMobileURL().trim().length() == 0) {
                   
                        // No mobile content, clear it
                        if ( m_ce == null ) {
                            ((MultiChannelBroadcast)m_broadcast).setMobilePart("");
                            ((MultiChannelBroadcast)m_broadcast).setMobileSource("");
                            ((MultiChannelBroadcast)m_broadcast).setTrackedMobileLinks(null);
                        } else {
                            m_ce.getTabber().getMobileTabEditorPane().setSource("");
                            m_ce.setMobileSource("");
                            m_ce.setMobileSourceEncoding("UTF-8");
                        }
                    } else {
                        // Munge the source
                    

                        BulkEmailServerRemoteStream rstream = m_newBroadcast.doMobileLinkMunginate();

                        if ( m_ce == null) {
                            ((MultiChannelBroadcast)m_broadcast).setMobileStream(rstream);

                            ((MultiChannelBroadcast)m_broadcast).setMobileEncoding("UTF-8");
                            ((MultiChannelBroadcast)m_broadcast).setMobileSource(m_newBroadcast.getMobileSource());
                            ((MultiChannelBroadcast)m_broadcast).setMobileSourceEncoding(m_newBroadcast.getMobileSourceEncoding());
                            Vector mobileLinkList = m_newBroadcast.getMobileTrackList();

                            ((MultiChannelBroadcast)m_broadcast).setTrackedMobileLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(mobileLinkList));
                            Vector convMobileLinks = NewBroadcastInfo.convertHTMLContentLinksToStrings(mobileLinkList);
                            for(int i = 0;i < convMobileLinks.size();i++)
                            	m_broadcast.addTrackedLink((String)convMobileLinks.get(i));
                            m_broadcast.setTrackedVariables(m_newBroadcast.getTrackColumns());
                        } else {
                            if (rstream != null) {
                                // read the munged stream back as a string
                                BulkEmailServerStreamAdapter adapter = new BulkEmailServerStreamAdapter(rstream);

                                String data = BulkEmailUtils.getStreamString(adapter, "UTF-8");

                                m_ce.getTabber().getMobileTabEditorPane().setSource(data);
                            }

                            m_ce.setMobileSource(m_newBroadcast.getMobileSource());
                            m_ce.setMobileSourceEncoding(m_newBroadcast.getMobileSourceEncoding());
                        }
                    }
                }
                // With a ContentEditor nothing is sent to the server here. The results go to the
                // editor, converted to strings for HTML and AOL but passed as is for text.
                if (m_ce != null) {
                    m_ce.setTrackedColumns(m_newBroadcast.getTrackColumns());
                    m_ce.setTrackedLinks(m_newBroadcast.getTrackedLinkList());
                    m_ce.setStoredTrackedHtmlLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(m_newBroadcast.getHtmlTrackList()));
                    m_ce.setStoredTrackedTextLinks(m_newBroadcast.getTextTrackList());
                    m_ce.setStoredTrackedAolLinks(NewBroadcastInfo.convertHTMLContentLinksToStrings(m_newBroadcast.getAolTrackList()));
                    m_ce.setSubject(m_newBroadcast.getSubject());
                    m_ce.setFrom(m_newBroadcast.getFrom());
                    m_ce.setReplyTo(m_newBroadcast.getReplyTo());
                    m_ce.setMailFrom(m_newBroadcast.getMailFrom());
                    m_ce.setUndoState(true);
                } else {
                    // Without a ContentEditor the header fields are copied and the broadcast is
                    // committed once, after all parts. An exception in any part above skips this
                    // commit and leaves the changes only on the local broadcast object.
                    m_broadcast.setSubject(m_newBroadcast.getSubject());
                    m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                    m_broadcast.setFrom(m_newBroadcast.getFrom());
                    m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                    // and commit to server
                    m_server.updateBroadcast(m_broadcast);
                }
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
                return false;
            }
        } else {
            // Update the state on the static broadcast here

            try {
                // Without a ContentEditor, each of the three parts below commits to the server on
                // its own, so one finish can call updateBroadcast up to three times. An exception
                // in a later part leaves the earlier commits in place. A URL that is null or only
                // whitespace counts as no content.
                if (m_newBroadcast.getHtmlURL() == null || m_newBroadcast.getHtmlURL().trim().length() == 0) {

                    if (m_ce != null) {
                        m_ce.getTabber().getHtmlTabEditorPane().setSource("");
                        m_ce.setHtmlSource("");
                        m_ce.setHtmlSourceEncoding("UTF-8");
                    } else {
                        // We don't have a source, so null out any references we do have
                        m_broadcast.setHtmlStream(null);
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setHtmlSource("");
                        m_broadcast.setHtmlSourceEncoding("");
                        m_broadcast.setHtmlPart("");
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }

                } else {
                    // Load the source from the URL
                    if (m_ce != null) {
                        URL urlObject = new URL(m_newBroadcast.getHtmlURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        // Nothing is munged in this branch, so the page is read with the part's
                        // own encoding rather than UTF-8.
                        String data = BulkEmailUtils.getStreamString(authenticator.openStream(), m_newBroadcast.getHtmlEncoding());
                        m_ce.getTabber().getHtmlTabEditorPane().setSource(data);

                        m_ce.setHtmlSource(m_newBroadcast.getHtmlSource());
                        m_ce.setHtmlSourceEncoding(m_newBroadcast.getHtmlSourceEncoding());
                    } else {
                        URL urlObject = new URL(m_newBroadcast.getHtmlURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        BulkEmailServerRemoteStream rstream = new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),
                                                                                                  m_newBroadcast.getHtmlEncoding());
                        // If this is creating a new broadcast...
                        m_broadcast.setHtmlStream(null); // must null out the dynamic too
                        // Together with the line above, this leaves only the stream set a few
                        // lines below non-null. Each updateBroadcast in this branch therefore
                        // carries at most one stream: the part loaded in this block.
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setHtmlStream(rstream);
                        m_broadcast.setHtmlEncoding(m_newBroadcast.getHtmlEncoding());
                        m_broadcast.setHtmlSource(m_newBroadcast.getHtmlSource());
                        m_broadcast.setHtmlSourceEncoding(m_newBroadcast.getHtmlSourceEncoding());
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }
                }
                

                // the server named the part committed above; a stale copy would clear it again
                if (m_ce == null) m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
                if (m_newBroadcast.getTextURL() == null || m_newBroadcast.getTextURL().trim().length() == 0) {

                    if (m_ce != null) {
                        m_ce.getTabber().getTextTabEditorPane().setSource("");
                        m_ce.setTextSource("");
                        m_ce.setTextSourceEncoding("UTF-8");
                    } else {
                        // We don't have a source, so null out any references we do have
                        m_broadcast.setHtmlStream(null);
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setTextSource("");
                        m_broadcast.setTextSourceEncoding("");
                        m_broadcast.setTextPart("");
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }
                } else {
                    // Load the source from the URL
                    if (m_ce != null) {
                        URL urlObject = new URL(m_newBroadcast.getTextURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        String data = BulkEmailUtils.getStreamString(authenticator.openStream(), m_newBroadcast.getTextEncoding());
                        m_ce.getTabber().getTextTabEditorPane().setSource(data);

                        m_ce.setTextSource(m_newBroadcast.getTextSource());
                        m_ce.setTextSourceEncoding(m_newBroadcast.getTextSourceEncoding());
                    } else {
                        URL urlObject = new URL(m_newBroadcast.getTextURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        BulkEmailServerRemoteStream rstream = new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),
                                                                                                  m_newBroadcast.getTextEncoding());
                        // If this is creating a new broadcast...
                        m_broadcast.setHtmlStream(null); // must null out the dynamic too
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setTextStream(rstream);
                        m_broadcast.setTextEncoding(m_newBroadcast.getTextEncoding());
                        m_broadcast.setTextSource(m_newBroadcast.getTextSource());
                        m_broadcast.setTextSourceEncoding(m_newBroadcast.getTextSourceEncoding());
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }
                }
                
                // the server named the part committed above; a stale copy would clear it again
                if (m_ce == null) m_broadcast = m_server.getBroadcast(m_broadcast.getMoniker());
                if (m_newBroadcast.getAolURL() == null || m_newBroadcast.getAolURL().trim().length() == 0) {

                    if (m_ce != null) {
                        m_ce.getTabber().getAolTabEditorPane().setSource("");
                        m_ce.setAolSource("");
                        m_ce.setAolSourceEncoding("UTF-8");
                    } else {
                        // We don't have a source, so null out any references we do have
                        m_broadcast.setHtmlStream(null);
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setAolSource("");
                        m_broadcast.setAolSourceEncoding("");
                        m_broadcast.setAolPart("");
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }
                } else {
                    // Load the source from the URL
                    if (m_ce != null) {
                        URL urlObject = new URL(m_newBroadcast.getAolURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        String data = BulkEmailUtils.getStreamString(authenticator.openStream(), m_newBroadcast.getAolEncoding());
                        m_ce.getTabber().getAolTabEditorPane().setSource(data);

                        m_ce.setAolSource(m_newBroadcast.getAolSource());
                        m_ce.setAolSourceEncoding(m_newBroadcast.getAolSourceEncoding());
                    } else {
                        URL urlObject = new URL(m_newBroadcast.getAolURL());
                        BulkEmailURLAuthenticator authenticator = new BulkEmailURLAuthenticator(urlObject);
                        BulkEmailServerRemoteStream rstream = new BulkEmailServerRemoteStreamImpl(authenticator.openStream(),
                                                                                                  m_newBroadcast.getAolEncoding());
                        // If this is creating a new broadcast...
                        m_broadcast.setHtmlStream(null); // must null out the dynamic too
                        m_broadcast.setTextStream(null);
                        m_broadcast.setAolStream(null);
                        m_broadcast.setAolStream(rstream);
                        m_broadcast.setAolEncoding(m_newBroadcast.getAolEncoding());
                        m_broadcast.setAolSource(m_newBroadcast.getAolSource());
                        m_broadcast.setAolSourceEncoding(m_newBroadcast.getAolSourceEncoding());
                        m_broadcast.setSubject(m_newBroadcast.getSubject());
                        m_broadcast.setReplyTo(m_newBroadcast.getReplyTo());
                        m_broadcast.setFrom(m_newBroadcast.getFrom());
                        m_broadcast.setMailFrom(m_newBroadcast.getMailFrom());

                        // and commit to server
                        m_server.updateBroadcast(m_broadcast);
                    }
                }
                
                if (m_ce != null) {
                    // The static branch clears the editor's undo state, while the dynamic branch
                    // sets it to true.
                    m_ce.setUndoState(false);
                }
            } catch (Exception e) {
                EmailServerClientUtils.postExceptionDialog(this, e);
                return false;
            }
        }

        if (m_ce != null) {
            // move the carets back to the top
            m_ce.getTabber().getHtmlTabEditorPane().setCaretPosition(0);
            m_ce.getTabber().getTextTabEditorPane().setCaretPosition(0);
            m_ce.refresh();
        }

        // Open the broadcast from the summary panel
        setBusy(true);
        try {
            // A failure here only shows a dialog. The content has already been applied, so finish
            // still reports success and didFinish becomes true.
            m_final_panel.openBroadcast();
        } catch (Exception e) {
            EmailServerClientUtils.postExceptionDialog(this, e);
        }

        setBusy(false);
        // Set only on a successful finish; cancelling, closing the window or a failed finish leave
        // it false.
        m_finished = true;
        return true;
    }
    
    public boolean didFinish() {
        return m_finished;
    }

    /**
     * Handles the help button of the wizard.  Currently does nothing.
     */
    protected void onHelp() {
        // nothing
    }

    /**
     * Centers a window on the screen
     *
     * @param window the window to center
     */
    public void centerWindow(Window window) {
        Dimension size = window.getSize();
        Dimension screenSize = window.getToolkit().getScreenSize();

        // Uses integer halves: an 800x600 window on a 1920x1080 screen goes to (560, 240). A
        // window larger than the screen gets negative coordinates.
        window.setLocation(screenSize.width / 2 - (size.width / 2), screenSize.height / 2 - (size.height / 2));
    }

    /**
     * Gets the parent frame of a component
     *
     * @param comp the component
     * @return the parent frame
     */
    public Frame getParentFrame(Component comp) {
        Frame ReturnVal = null;
        Component parent = comp;

        // Walks up from comp itself, so a Frame argument returns itself. Returns null when comp is
        // null or no ancestor is a Frame.
        while (parent != null) {
            if (parent instanceof Frame) {
                ReturnVal = (Frame)parent;
                parent = null;
            } else
                parent = parent.getParent();
        }

        return ReturnVal;
    }

    /**
     * Adds a listener for the wizard for changes in the URL pages
     *
     * @param l the listener
     */
    public void addNewBroadcastChangedListener(NewBroadcastInfoChangeListener l) {
        newBroadcastChangeListenerList.add(NewBroadcastInfoChangeListener.class, l);
    }

    /**
     * Removes a change listener from the wizard
     *
     * @param l the listener
     */
    public void removeNewBroadcastChangedListener(NewBroadcastInfoChangeListener l) {
        newBroadcastChangeListenerList.remove(NewBroadcastInfoChangeListener.class, l);
    }

    /**
     * Fires a change notification
     *
     * @param updatedPart the updated part
     */
    public void fireNewBroadcastChangedListener(String updatedPart) {

        // Guaranteed to return a non-null array
        Object[] listeners = newBroadcastChangeListenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {

            // The list stores class and listener pairs, hence the step of two; only entries
            // registered under NewBroadcastInfoChangeListener are called.
            if (listeners[i] == NewBroadcastInfoChangeListener.class) {
                ((NewBroadcastInfoChangeListener)listeners[i + 1]).onNewBroadcastUpdated(updatedPart);
            }

        }
    }

    /**
     * Gets the NewBroadcastInfo object, this holds all the URL and tracking data
     *
     * @return the m_newBroadcast
     */
    public NewBroadcastInfo getNewBroadcast() {
        return m_newBroadcast;
    }

    /**
     * Gets the WizardPreferences object, this holds preferences for the wizard operations
     *
     * @return the m_prefs
     */
    public WizardPreferences getWizardPreferences() {
        return m_prefs;
    }

    /**
     * Gets the BulkEmailServerConfig object, this holds the server configuration at the time the wizard was invoked
     *
     * @return the m_config
     */
    public BulkEmailServerConfig getServerConfigObject() {
        return m_config;
    }

    /**
     * Sets the locked state of the window
     *
     * @param busy whether the window should be set busy
     */
    public void setBusy(boolean busy) {

        Cursor c=null;

        if (busy) {
            c = new Cursor(Cursor.WAIT_CURSOR);
        } else {
            c = null;
        }
        // On the window a null cursor means the default cursor; on the children it makes them
        // inherit their parent's cursor.
        setCursor(c);
        setLocked(busy, getContentPane(),c);

        // Unlocking enabled everything, so the navigation button state is refreshed afterwards.
        if(!busy) updateNavigationButtons();

    }

    /**
     * Sets the locked state of the window
     *
     * @param locked whether the window should be locked
     * @param c the container to work on
     * @param cursor the cursor for this container
     */
    public void setLocked(boolean locked, Container c, Cursor cursor) {

        // Depth-first: children are locked before their container. Enabled state is not saved, so
        // unlocking enables every component, including ones that were disabled before the lock.
        Component comp[] = c.getComponents();
        for(int i=0; i< comp.length; i++) {
            if(comp[i] instanceof Container) setLocked(locked,(Container)comp[i],cursor);
        }
        c.setEnabled(!locked);
        c.setCursor(cursor);

    }

    /**
     * Gets the ContentEditor parent of the wizard, if any
     *
     * @return the ContentEditor parent, or null
     */
    public ContentEditor getContentEditor() {
        return m_ce;
    }

    /**
     * Gets Properties with server properties
     *
     * @return server Properties
     */
    public Properties getServerProperties() {
        // Read from the server on every call rather than kept from construction.
        return ServerProperties.getProperties(m_server);
    }


    /**
     * Gets the BulkEmailServer object
     *
     * @return the m_server
     */
    public BulkEmailServer getServer() {
        return m_server;
    }

    /**
     * Gets our BulkEmailBroadcast, this represents the broadcast this wizard may have been invoked to create
     *
     * @return the broadcast
     */
    public BulkEmailBroadcast getBroadcast() {
        return m_broadcast;
    }
  

    /**
     * Gets the group of the broadcast from the server
     *
     * @return the group, or null on error
     */
    public BulkEmailBroadcastGroup getInitializedGroup() {
        try {
            // Any exception is printed and swallowed, so callers must handle a null group.
            return m_server.getBroadcastGroup(m_broadcast.getGroupPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns if we should display the tracking/parm panel
     *
     * @return true if we should display it
     */
    public boolean showTrackingParmPanel() {

        // Check properties entry for AlwaysShowTrackingPanel
        return ServerProperties.getBoolean(m_server, "AlwaysShowTrackingPanel");
    }

}
