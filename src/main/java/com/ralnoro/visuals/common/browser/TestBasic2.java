/*
 * Standalone frame with the same split layout as TestBasic, but with an ExplorerPanel on the right
 * that owns its canvas and listens to it. The panel is built without a URL, so its event-driven
 * load never runs, and main loads the page explicitly after showing the frame. The urlString
 * constructor argument is not used.
 */
package com.ralnoro.visuals.common.browser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class TestBasic2 extends JFrame
{
 private static final long serialVersionUID = 1L;

  protected JSplitPane splitPane = new JSplitPane();

 protected JPanel canvasPanel = null;
 protected JScrollPane canvasPane = null;
 protected ExplorerPanel explorerPanel  = null;

  public TestBasic2(String urlString)
  {
    getContentPane().setLayout(new BorderLayout());
    setTitle("IEBrowser");
    // Heavyweight Swing popups stay visible over the heavyweight parts of the panel.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    WindowListener l = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    };
    addWindowListener(l);
    // first just add vanilla label as the left side
    splitPane = new JSplitPane();
   JLabel poopy = new JLabel("Pooopy poopy poopy");
   JScrollPane scrollPane = new JScrollPane(poopy);
   splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
   splitPane.setLeftComponent(scrollPane);
   // The no-arg constructor leaves the panel's stored URL empty, which turns off its deferred
   // load.
   explorerPanel = new ExplorerPanel();
   splitPane.setRightComponent(explorerPanel);
   splitPane.setDividerLocation(400);

   splitPane.setMinimumSize(new Dimension(700, 700));

   try {
     ((JComponent)splitPane.getLeftComponent()).setMinimumSize(new Dimension(0, 0));
     ((JComponent)splitPane.getRightComponent()).setMinimumSize(new Dimension(0, 0));
   }
   catch(ClassCastException e) {}

   getContentPane().add(splitPane, BorderLayout.CENTER);

  }


  /**
   * Hands the URL to the panel, which passes it to its canvas's setURL.
   */
  private void loadit(String str)
   {
     explorerPanel.loadit(str);
   }

  public static void main(String[] argv) {
    TestBasic2 b = new TestBasic2("c:\\Samples\\logictest.html");

    b.setBounds(50, 50, 900, 700);
    b.setVisible(true);

    // Called after setVisible, so the page is requested once the frame and panel are on screen.
    b.loadit("c:\\Samples\\logictest.html");
  }

}
