/*
 * Shows and edits the properties of one RSS feed item in a dialog: a FeedItemPropertiesTabber
 * built from the server, feed and item fills the centre, with OK, Cancel and Help buttons below
 * it. OK hands the work to the tabber's doOK and closes the dialog only when that returns true.
 * Cancel and the Escape key close it without calling doOK. Help chooses a help context from the
 * class name of the tab that is selected.
 */
package com.ralnoro.email.client.rss;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.client.monitor.BulkEmailMonitor;
import com.ralnoro.email.rmi.BulkEmailServer;
import com.ralnoro.email.rmi.rss.RssFeedDefinition;
import com.ralnoro.email.rmi.rss.RssItem;
import com.ralnoro.visuals.common.ClientDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class RssItemProperties extends ClientDialog implements Serializable,ActionListener
{
  private static final long serialVersionUID = 1L;
  /** Tabbed view controller (JTabbedPanel for now) */
  private FeedItemPropertiesTabber tabber =  null;
  /** Main working EmailServer interface */
  private BulkEmailServer emailServer = null;
  /** Need handle to the container */
  private JFrame m_monitor;
  /** the selected feed */
  private RssFeedDefinition feed;
  /** the selected feed item */
  private RssItem feedItem;
  /** the default "ok" button */
  private JButton okBtn = null;
  /** the default "cancel" button */
  private JButton cancelBtn = null;
  /** the default "help" button */
  private JButton helpBtn = null;

  Properties m_props = EmailServerClientUtils.getProperties();
  /**
   * The fields are assigned before initWindow because initWindow passes feed, feedItem and
   * emailServer to the tabber. If initWindow throws, the trace is printed and the dialog is left
   * partly built. When the monitor's debug flag is set, the build time is printed.
   */
  public RssItemProperties(JFrame parent,BulkEmailServer server, RssFeedDefinition feed, RssItem feedItem)
  {
    super(parent);
    long stime = System.currentTimeMillis();
    m_monitor = parent;
    this.feed = feed;
    this.feedItem = feedItem;
    emailServer = server;
    try
    {
      initWindow();
    } 
    catch (Exception e)
    {
      e.printStackTrace();
    }
    long etime = System.currentTimeMillis();
    if (BulkEmailMonitor.m_debug) System.out.println("NOTE: Properties sheet initialization took " + (etime-stime) + " milliseconds");

  }
  private  void initWindow() throws Exception
  {
    EmailServerClientUtils.setLookAndFeel(this);
    JPanel buttonPanel = new JPanel();

    okBtn = new JButton(EmailServerClientUtils.okString());
    cancelBtn = new JButton(EmailServerClientUtils.cancelString());
    helpBtn = new JButton(EmailServerClientUtils.helpString());

    Dimension ok_dim = okBtn.getPreferredSize();
    Dimension cancel_dim = cancelBtn.getPreferredSize();
    Dimension help_dim = helpBtn.getPreferredSize();

    // Picks the widest preferred size, so all three buttons match in width. For example, with OK
    // 60, Cancel 75 and Help 65 pixels wide, max_dim stays cancel_dim. The buttons then share that
    // whole Dimension, height included.
    Dimension max_dim = cancel_dim;
    if (ok_dim.getWidth() > max_dim.getWidth())
      max_dim = ok_dim;

    if (help_dim.getWidth() > max_dim.getWidth())
      max_dim = help_dim;

    cancelBtn.setPreferredSize(max_dim);
    okBtn.setPreferredSize(max_dim);
    helpBtn.setPreferredSize(max_dim);

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.add(okBtn);
    buttonPanel.add(cancelBtn);
    buttonPanel.add(helpBtn);
    okBtn.addActionListener(this);
    cancelBtn.addActionListener(this);
    helpBtn.addActionListener(this);

    tabber = new FeedItemPropertiesTabber(emailServer,feed,feedItem);

    Container contentPane = getContentPane();
    contentPane.add(tabber,BorderLayout.CENTER);
    contentPane.add(buttonPanel,BorderLayout.SOUTH);

    setWindowTitle();

    // An item with a broadcast moniker gets a larger window, 600x530 instead of 500x430.
    if (feedItem.getBroadcastMoniker() == null)
      setSize(500,430);
    else
      setSize(600,530);

    setLocationRelativeTo(m_monitor);

    // Must run after the tabber and button panel are added, because it only reaches components
    // that exist at this moment.
    addKeyListeners(this,new cKeyHandler());

    // Makes Enter act like pressing OK, so it goes through doOK as well.
    getRootPane().setDefaultButton(okBtn);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
      }
    });
  }
  private void setWindowTitle()
  {
    try
    {
      setTitle(EmailServerClientUtils.formatMessage("PropertiesFor.txt",feedItem.getTitle()));
    } catch (Exception e) {
    }
  }
  /**
   * The buttons are told apart by identity with the stored fields, so this listener serves only
   * these three buttons.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == okBtn)
    {
      if (doOK())
      {
        setVisible(false);
        dispose();
      }
    }
    else if (source == cancelBtn)
    {
      setVisible(false);
      dispose();
    }
    else if (source == helpBtn)
    {
      System.out.println("Pressed the help button.");
      onHelp();

    }
  }	

  /**
   * Escape closes the dialog the same way Cancel does, with no doOK. Other keys are ignored.
   */
  protected class cKeyHandler extends KeyAdapter
  {
    public void keyPressed(KeyEvent e)
    {
      int eKeyCode = e.getKeyCode();
      switch (eKeyCode)
      {
      case KeyEvent.VK_ESCAPE:
        setVisible(false);
      dispose();
      break;
        default:
      }
    }
  }

  /**
   * Walks the component tree depth first and adds the handler to every descendant. The container
   * passed in does not get the handler itself. Every Swing component is a Container, so the
   * recursion goes down to the leaf components.
   */
  protected void addKeyListeners(Container container, cKeyHandler keyHandler)
  {
    Component[] aComps = container.getComponents();
    int nComps = aComps.length;
    for (int iComp = 0; iComp < nComps; iComp++)
    {
      aComps[iComp].addKeyListener(keyHandler);
      if (aComps[iComp] instanceof Container)
      {
        addKeyListeners((Container)aComps[iComp], keyHandler);
      }
    }
  }
  /**
   * The result decides whether the OK button closes the dialog.
   */
  private  boolean doOK() 
  {
    return tabber.doOK();
  }
  public void dispose()
  {
    super.dispose();
  }
  /**
   * Any tab other than a GeneralTab or ScheduleTab is passed an empty context. Any exception,
   * including no selected tab, is shown in an exception dialog.
   */
  private void onHelp() 
  {
    try 
    {
      String tabClass = tabber.getSelectedComponent().getClass().getName();
      String context = "";
      if (tabClass.endsWith("GeneralTab")) 
      {
        context = "bes_usersscontpropgentab";
      }
      else if(tabClass.endsWith("ScheduleTab"))
      {
        context = "bes_usersscontpropschedtab";
      }
      EmailServerClientUtils.showHelp(context,this);
    }
    catch (Exception error) 
    {
      EmailServerClientUtils.postExceptionDialog(this,error);
    }
  }

}
