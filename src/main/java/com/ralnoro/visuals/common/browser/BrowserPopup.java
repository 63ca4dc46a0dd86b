/*
 * Builds an AWT popup menu whose item labels come from the shared properties and sends each chosen
 * item to the matching ExplorerCanvas action. Each item gets a fixed English action command,
 * independent of its translated label, so actionPerformed matches on commands and not on the
 * visible text. The constructor attaches the popup to the canvas, which is needed before showPopup
 * can display it. showPopup turns screen coordinates into coordinates relative to the clicked
 * component.
 */
package com.ralnoro.visuals.common.browser;

import com.ralnoro.visuals.common.Utils;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

/**
 * A popup for java browser panel
 */
public class BrowserPopup implements ActionListener {
	/**
	 * Created once by the constructor and reused for every showing.
	 */
	PopupMenu pop ;
	ExplorerCanvas canvas = null;
	/**
	 * Read during field initialisation, which runs before the constructor body, so the labels are
	 * ready when the items are built.
	 */
	Properties m_props = Utils.getProperties();
	
	/**
	 *  construct browser popup
	 */
	public BrowserPopup(ExplorerCanvas canvas){
		this.canvas = canvas;
	    pop = new PopupMenu();

	    MenuItem mi = new MenuItem(m_props.getProperty("Browser.Back.txt"));
	    // The command string, not the label, is what actionPerformed compares, so it must match
	    // the literal there exactly.
	    mi.setActionCommand("Back");
	    mi.addActionListener(this);
	    pop.add(mi);
	    pop.addSeparator();
	    
	    mi = new MenuItem(m_props.getProperty("Browser.SaveAs.txt"));
	    mi.setActionCommand("Save As");
	    mi.addActionListener(this);
	    pop.add(mi);
	    pop.addSeparator();
	    
	    mi = new MenuItem(m_props.getProperty("Browser.PageSetup.txt"));
	    mi.setActionCommand("Page Setup");
	    mi.addActionListener(this);
	    pop.add(mi);
	    
	    mi = new MenuItem(m_props.getProperty("Browser.Print.txt"));
	    mi.setActionCommand("Print");
	    mi.addActionListener(this);
	    pop.add(mi);

	    mi = new MenuItem(m_props.getProperty("Browser.PrintPreview.txt"));
	    mi.setActionCommand("Print Preview");
	    mi.addActionListener(this);
	    pop.add(mi);
	    pop.addSeparator();
	    
	    mi = new MenuItem(m_props.getProperty("Browser.Copy.txt"));
	    mi.setActionCommand("Copy");
	    mi.addActionListener(this);
	    pop.add(mi);
	    
	    mi = new MenuItem(m_props.getProperty("Browser.SelectAll.txt"));
	    mi.setActionCommand("Select All");
	    mi.addActionListener(this);
	    pop.add(mi);
	    pop.addSeparator();

	    mi = new MenuItem(m_props.getProperty("Browser.Properties.txt"));
	    mi.setActionCommand("Properties");
	    mi.addActionListener(this);
	    pop.add(mi);

	    // Makes the canvas the popup's parent; PopupMenu.show needs its origin component to lie in
	    // that parent's hierarchy.
	    canvas.add(pop);

	}

	/**
	 * x and y are screen coordinates, and the component's screen origin is subtracted from them:
	 * with the component at (100, 200) and a click at (150, 260), the menu shows at (50, 60). c
	 * must be showing and must be a Canvas, or the calls throw.
	 */
	public void showPopup(Component c, int x, int y)	{
		Point p = c.getLocationOnScreen();
	    pop.show((Canvas)c, x-p.x, y-p.y);
	  }

	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands that match no branch are ignored.
		if(e.getActionCommand().equals("Save As")) {
			canvas.saveAs();
		} else if(e.getActionCommand().equals("Back")) {
			canvas.goBackward();
		} else if(e.getActionCommand().equals("Print")) {
			canvas.print();
		} else if(e.getActionCommand().equals("Print Preview")) {
			canvas.printpreview();
		} else if(e.getActionCommand().equals("Page Setup")) {
			canvas.pagesetup();
		} else if(e.getActionCommand().equals("Copy")) {
			canvas.copySelection();
		} else if(e.getActionCommand().equals("Select All")) {
			canvas.selectAll();
		} else if(e.getActionCommand().equals("Properties")) {
			canvas.properties();
		}
	}

}
