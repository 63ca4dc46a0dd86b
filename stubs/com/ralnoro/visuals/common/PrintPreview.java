// Stand-in for the maker's visuals library (not available): a print preview window that shows the pages of a Printable and can print them.
package com.ralnoro.visuals.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Renders every page of the Printable in the page format, at half size, one under the other,
 * with Print and Close buttons. Constructing it shows it; modal true blocks the caller until it
 * is closed.
 */
public class PrintPreview extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	/** Pages are drawn at this fraction of their size in points. */
	protected static final double SCALE = 0.5;

	/** No more pages than this are rendered, so a Printable that never ends cannot hang. */
	protected static final int MAX_PAGES = 500;

	protected Printable m_printable;
	protected PageFormat m_pageFormat;
	protected Properties m_props = Utils.getProperties();
	protected JButton m_btnPrint = new JButton(m_props.getProperty("Browser.Print.txt"));
	protected JButton m_btnClose = new JButton(m_props.getProperty("Cancel.txt"));

	public PrintPreview(JFrame parent, Printable printable, PageFormat pageFormat, boolean modal) {
		super(parent, Utils.getProperties().getProperty("Browser.PrintPreview.txt"), modal);
		m_printable = printable;
		m_pageFormat = pageFormat;

		JPanel pages = new JPanel();
		pages.setLayout(new BoxLayout(pages, BoxLayout.Y_AXIS));
		pages.setBackground(Color.gray);
		for (int i = 0; i < MAX_PAGES; i++) {
			BufferedImage image = renderPage(i);
			if (image == null)
				break;
			JLabel page = new JLabel(new ImageIcon(image));
			page.setAlignmentX(0.5f);
			page.setBorder(BorderFactory.createLineBorder(Color.black));
			pages.add(Box.createVerticalStrut(10));
			pages.add(page);
		}
		pages.add(Box.createVerticalStrut(10));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(m_btnPrint);
		buttons.add(m_btnClose);
		m_btnPrint.addActionListener(this);
		m_btnClose.addActionListener(this);

		JScrollPane scroll = new JScrollPane(pages);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize((int) (pageFormat.getWidth() * SCALE) + 80, 700);
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	/**
	 * The page drawn on a white image, or null when the Printable has no such page or fails.
	 */
	protected BufferedImage renderPage(int pageIndex) {
		int width = (int) (m_pageFormat.getWidth() * SCALE);
		int height = (int) (m_pageFormat.getHeight() * SCALE);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			g.scale(SCALE, SCALE);
			g.setColor(Color.black);
			if (m_printable.print(g, m_pageFormat, pageIndex) != Printable.PAGE_EXISTS)
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			g.dispose();
		}
		return image;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_btnPrint) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable(m_printable, m_pageFormat);
			if (job.printDialog()) {
				try {
					job.print();
				} catch (Exception ex) {
					Utils.postExceptionDialog(this, ex);
				}
			}
		}
		dispose();
	}
}
