/*
 * Standalone frame that shows an ExplorerCanvas in the right half of a horizontal split pane, next
 * to a label. It listens to the canvas's events and logs navigation, download and progress events
 * to standard output. main must build the frame, register it on the canvas and call
 * addBrowserWindow before showing it, because loadit uses the canvas and canvasPanel set there.
 * Like ExplorerPanel, it loads a fixed local file once, on whichever completion event arrives
 * second. The frame title follows the page title, and the urlString constructor argument is not
 * stored.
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

public class TestBasic extends JFrame
  implements ExplorerEventListener
{
 private static final long serialVersionUID = 1L;
 protected ExplorerCanvas canvas;

  /**
   * Replaced by a new split pane in addBrowserWindow.
   */
  protected JSplitPane splitPane = new JSplitPane();

  protected boolean navdone = false;
 protected boolean downdone = false;

 protected JPanel canvasPanel = null;
 protected JScrollPane canvasPane = null;

  public TestBasic(String urlString)
  {
    getContentPane().setLayout(new BorderLayout());
    setTitle("IEBrowser");
    // Makes Swing popups heavyweight windows, so they stay visible over heavyweight components in
    // the same frame.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    WindowListener l = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the window ends the whole JVM.
        System.exit(0);
      }
    };
    addWindowListener(l);
  }

  public void addBrowserWindow(ExplorerCanvas w) {
    canvas = w;

    // Create the components
    splitPane = new JSplitPane();

    // first just add vanilla label as the left side
    JLabel poopy = new JLabel("Pooopy poopy poopy");
    JScrollPane scrollPane = new JScrollPane(poopy);
    canvasPanel = new JPanel(new BorderLayout());

    canvasPanel.add(canvas, BorderLayout.CENTER);

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setLeftComponent(scrollPane);
    splitPane.setRightComponent(canvasPanel);
    // Puts the divider 400 pixels from the left; in the 900-pixel-wide frame set in main, that
    // leaves about 500 pixels for the canvas.
    splitPane.setDividerLocation(400);

    splitPane.setMinimumSize(new Dimension(700, 700));

    // Zero minimum sizes let the divider move all the way to either edge. The catch covers sides
    // that are not JComponents.
    try {
      ((JComponent)splitPane.getLeftComponent()).setMinimumSize(new Dimension(0, 0));
      ((JComponent)splitPane.getRightComponent()).setMinimumSize(new Dimension(0, 0));
    }
    catch(ClassCastException e) {}

    getContentPane().add(splitPane, BorderLayout.CENTER);
  }

  private void loadit(String str)
   {
     System.out.println("setting url to: "+str);
     canvas.setURL(str);
     // Asks Swing to refresh the panel after the canvas is given a new page.
     canvasPanel.updateUI();
   }

  public static void main(String[] argv) {
    TestBasic b = new TestBasic("http://www.vendor.example");

    ExplorerCanvas canvas = new ExplorerCanvas(false);
    // Registering the frame is what makes the completion events reach the deferred-load logic
    // below.
    canvas.addExplorerEventListener(b);
    b.addBrowserWindow(canvas);

    // Places the frame at (50, 50) on screen with a size of 900 by 700 pixels.
    b.setBounds(50, 50, 900, 700);
    b.setVisible(true);
  }

  //ExplorerEventListener methods

  @Override
  public void onStatusTextChange(String status) {
  }

  @Override
  public void onTitleChange(String status) {
    // For example, a page titled "Home" gives the frame title "Home - IEBrowser".
    setTitle(status + " - IEBrowser");
  }

  @Override
  public void onDocumentComplete(String status) {
  }

  @Override
  public void onBeforeNavigate2(String url) {
    System.out.println("java: OnBeforeNaviate2: "+url);
  }

  @Override
  public void onNavigateComplete2(String status) {
    System.out.println("java: OnNaviateComplete2: "+status);
    // The load happens only when download completion was seen before the first navigate
    // completion; the reverse order is handled in onDownloadComplete.
    if ((downdone) && (!navdone)) {
      System.out.println("navdone reload");
      loadit("c:\\Samples\\logictest.html");
    }
    navdone = true;
  }

  @Override
  public void onDownloadComplete() {
    System.out.println("java: OnDownloadComplete");
    if ((navdone) && (!downdone)) {
      System.out.println("downdone reload");
      loadit("c:\\Samples\\logictest.html");
    }
    downdone = true;
  }

  @Override
  public void onProgressChange(int progress, int max) {
    System.out.println("java: progress: "+progress+", max: "+max);
  }

  @Override
  public void onCommandStateChange(int command, boolean enabled) {
  }

  @Override
  public void onQuit() {
  }

  @Override
  public boolean showContextMenu() {
    return false;
  }

  @Override
  public void oneParamCallBack(String param) {
  }

  @Override
  public void twoParamCallBack(String param1, String param2) {
  }
}
