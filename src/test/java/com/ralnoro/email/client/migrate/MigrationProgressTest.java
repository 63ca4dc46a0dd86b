package com.ralnoro.email.client.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The migration progress window: it lists the files, marks each one as its copy finishes (an
 * unknown name marks nothing) and shows the copy step's arrow and then its check. Needs a display.
 */
public class MigrationProgressTest {

  private static String icon(JLabel l) {
    return ((ImageIcon) l.getIcon()).getDescription();
  }

  @Test
  public void filesAreMarkedAsTheyFinish() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    JFrame parent = new JFrame();
    MigrationProgress[] d = new MigrationProgress[1];
    SwingUtilities.invokeAndWait(() -> d[0] = new MigrationProgress(parent, new Vector(Arrays.asList("a.jar", "web.xml"))));
    SwingUtilities.invokeLater(() -> d[0].setVisible(true));
    long end = System.currentTimeMillis() + 15000;
    while (!d[0].isShowing() && System.currentTimeMillis() < end)
      Thread.sleep(50);
    try {
      Field f = MigrationProgress.class.getDeclaredField("m_icons");
      f.setAccessible(true);
      Vector icons = (Vector) f.get(d[0]);
      assertEquals(2, icons.size());
      SwingUtilities.invokeAndWait(() -> {
        d[0].copyingInProgress();
        d[0].fileDone("a.jar");
        d[0].fileDone("other.jar");
      });
      assertTrue(icon(d[0].copyingIcon).endsWith("RightArrowBlack.gif"));
      assertTrue(icon((JLabel) icons.get(0)).endsWith("CheckGreenFlat.gif"));
      assertTrue(icon((JLabel) icons.get(1)).endsWith("CheckmarkRed.gif"));
      SwingUtilities.invokeAndWait(() -> d[0].copyingDone());
      assertTrue(icon(d[0].copyingIcon).endsWith("CheckGreenFlat.gif"));
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        d[0].dispose();
        parent.dispose();
      });
    }
  }
}
