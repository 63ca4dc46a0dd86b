/*
 * Shows a dialog listing files being copied, each with a status icon, above a top "copying" row
 * whose icon stands for the whole operation. A constructor takes the file names and builds one
 * name label and one icon label per entry at matching positions of two parallel vectors. It then
 * lays them out, packs the dialog and centres it on the screen. Callers then drive it:
 * copyingInProgress and copyingDone swap the top icon, and fileDone gives a file a green check by
 * matching its name. main runs a short timed demo of that sequence.
 */
package com.ralnoro.email.client.migrate;

import com.ralnoro.email.servlets.ServletUtils;
import com.ralnoro.visuals.util.XMLUtility;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MigrationProgress extends JDialog
{
    private static final long serialVersionUID = 1L;

    /** The Copying... label.
     */
    protected JLabel copyingLabel;

    /** The Copying... label icon.
     */
    protected JLabel copyingIcon;

    /** System properties
     */
    protected Properties bundle;
    
    /** A list of filenames to copy.
     */
    private Vector m_fileList;
    
    /** High level labels to show if a file has been copied.
     */
    private Vector m_fileLabels = new Vector();
    
    /** Checkmarks for low level copy status
     */
    private Vector m_icons = new Vector();

   /** Constructor.
    */
    public MigrationProgress(Frame parent, Vector fileList)
    {
        // Owned by a frame, the dialog is modal, so show blocks the caller until it closes unless
        // modality is turned off, as main does.
        super(parent, true);
        
        // fileList must not be null, because _initialize walks it to make one label per entry. The
        // two vectors are initialized at their declarations, which Java runs before this body, so
        // they exist when _initialize fills them.
        m_fileList = fileList;
        
        bundle = ServletUtils.getProperties();

        setTitle(bundle.getProperty("Progress.txt"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        _initialize();
        _layoutWidgets();
        pack();

        setResizable(false);
        
        // Centres on the whole screen, not on the parent. With a 1920x1080 screen and a 300x200
        // dialog, the top-left corner lands at (810, 440). parent must not be null, since its
        // toolkit supplies the screen size.
        Dimension screenSize = parent.getToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
               
    }

    /** Constructor.
     */
     public MigrationProgress(Dialog parent, Vector fileList)
     {
         // Owned by a dialog, this one is non-modal, so showing it does not block the caller;
         // otherwise it is built the same way.
         super(parent, false);
         
         m_fileList = fileList;
         
         bundle = ServletUtils.getProperties();

         setTitle(bundle.getProperty("Progress.txt"));
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         _initialize();
         _layoutWidgets();
         pack();

         setResizable(false);
         
         Dimension screenSize = parent.getToolkit().getScreenSize();
         Dimension dialogSize = getSize();
         setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
                
     }
     
    /** Create the JLabel and fonts.
    */
    protected void _initialize()
    {
        copyingLabel = new JLabel(bundle.getProperty("Copying.txt"));
        
        // Every status icon starts as the red checkmark. If the image fails to load, getImage
        // gives null and the label simply shows no icon.
        copyingIcon = new JLabel(getImage());
                
        JLabel label = null;
        
        // Index j of m_fileLabels and m_icons always refers to the same file, and fileDone relies
        // on that pairing. Each label's text is the entry's toString, which is what fileDone
        // compares against.
        for(int j=0; j<m_fileList.size(); j++)
        {
        	label = new JLabel(m_fileList.get(j).toString());
        	m_fileLabels.add(label);
        	m_icons.add(new JLabel(getImage()));
        }
    }

    /** Lay out the widgets.
     */
    protected void _layoutWidgets()
    {
        int ypos;

        getContentPane().setLayout(new GridBagLayout());

        // panel holds the overall copying row. bottomPanel, placed below it with a 40-pixel left
        // indent, holds one row per file.
        JPanel panel = new JPanel(new GridBagLayout());
        JPanel bottomPanel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc;
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(10, 10, 0, 20);
        getContentPane().add(panel, gbc);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 40, 10, 20);
        getContentPane().add(bottomPanel, gbc);
               
        ypos = 0;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 0, 0, 0);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = ypos;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 0, 0, 10);
        
        ypos++;
        
		gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = ypos;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5, 0, 0, 0);
        // The copying icon and label go in row 1 of panel; an empty row 0 takes no height in
        // GridBagLayout.
        panel.add(copyingIcon, gbc);
        
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = ypos;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 0, 0, 10);
        // The label spans two columns, leaving the icon alone in column 0.
        panel.add(copyingLabel, gbc);

        // Rows restart at 0 for bottomPanel: file j goes in row j, with its icon in column 0 and
        // its name in column 1.
        ypos = 0;
        // Add a status icon and a label for each file
        
        for(int j=0; j<m_fileLabels.size(); j++)
        {
            gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = ypos;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(0, 0, 10, 0);
            bottomPanel.add((JLabel)m_icons.get(j), gbc);
            
            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = ypos;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(0, 0, 10, 0);
            bottomPanel.add((JLabel)m_fileLabels.get(j), gbc);
            
            ypos++;
        }
    }
    
    /** Get an image icon.
    */
   public ImageIcon getImage( )
   {
      try
          {
             // Any exception while resolving or loading the image yields null rather than failing
             // the dialog's construction.
             ImageIcon ic = new ImageIcon(
                 XMLUtility.urlFromFile( "com/ralnoro/email/servlets/res/CheckmarkRed.gif" )
             );
       
             return ic;
            }
       
             catch( Exception e )
            {
         return( null );
          }
   }
   
   /** Get an image icon.
    */
    public ImageIcon getCheckImage( )
    {
       try
           {
              // The green check marks a finished file or a finished copy. Like getImage, it
              // returns null on any load failure, which setIcon treats as removing the icon.
              ImageIcon ic = new ImageIcon(
                  XMLUtility.urlFromFile( "com/ralnoro/email/servlets/res/CheckGreenFlat.gif" )
              );
        
              return ic;
             }
        
              catch( Exception e )
             {
          return( null );
           }
    }
   
    /** Get an image icon.
    */
    public ImageIcon getCopyingImage()
    {
       try
           {
              // The black arrow is the top row's icon while copying is running.
              ImageIcon ic = new ImageIcon(
                  XMLUtility.urlFromFile( "com/ralnoro/email/servlets/res/RightArrowBlack.gif" )
              );
        
              return ic;
             }
        
              catch( Exception e )
             {
          return( null );
           }
    }
    
    /** Mark a file as being finished
     * @param fileName
     */
    public void fileDone(String fileName)
    {
    	// Linear search by exact text: only the first label equal to fileName gets the check. With
    	// duplicate names, later ones stay red, and a name not in the list, or null, changes
    	// nothing.
    	for(int j=0; j<m_fileLabels.size(); j++)
    	{
    		if (((JLabel)m_fileLabels.get(j)).getText().equals(fileName))
    		{
    			((JLabel)m_icons.get(j)).setIcon(this.getCheckImage());
    			
    			return;
    		}
    	}
    }
    
    /** Mark a copy operation as being finished
     */
    public void copyingDone()
    {
   		// Replaces the top icon with the green check; in main it follows copyingInProgress.
   		copyingIcon.setIcon(getCheckImage());
    }
    
    /** Mark a copy operation as being in progress
     */
    public void copyingInProgress()
    {
   		copyingIcon.setIcon(getCopyingImage());
    }
    
    /** Main. For testing.
     */
    public static void main(String[] args){
        
    	// Five sample names, but only four are marked done below, so web.xml keeps its red mark.
    	Vector v = new Vector();
    	v.add("a.jar");
    	v.add("b.jar");
    	v.add("c.jar");
    	v.add("d.jar");
    	v.add("web.xml");

    	
    	// A 1x1 frame placed off-screen serves as the owner, since the constructor needs a parent
    	// for ownership and the screen size.
    	JFrame parent = new JFrame("Progress");//blank parent
		parent.setBounds(-1000,-1000,1,1);
        
	//set icon on frame
		try
		{
	        ImageIcon ic = new ImageIcon(
		            XMLUtility.urlFromFile( "com/ralnoro/email/client/res/BulkEmailUserManager.gif" )
		        );
	
	        parent.setIconImage(ic.getImage());
		}
		catch(Exception e){}
        
		parent.setVisible(true);
    	
		MigrationProgress dlg = new MigrationProgress(parent, v);
        // The frame constructor made the dialog modal; turning that off lets show return so the
        // loop below can update it.
        dlg.setModal(false);
        dlg.show();
        
        dlg.copyingInProgress();
        
        // Each pass sleeps 30 ms, hides the dialog, marks one file in passes 0 to 3 (a.jar to
        // d.jar) and none in pass 4, then shows it again.
        for(int i=0; i<5; i++)
        {
        	try
        	{
        		System.out.println("copy");
        		Thread.sleep(30);//wait for 30 ms
        	}catch(Exception e){}
            
        	//blink the dialog to show something happening
            dlg.hide();
            if(i==0) dlg.fileDone("a.jar");
            if(i==1) dlg.fileDone("b.jar");
            if(i==2) dlg.fileDone("c.jar");
            if(i==3) dlg.fileDone("d.jar");
            dlg.show();
        }

        dlg.copyingDone();
        
    	try
    	{
    		Thread.sleep(30);//wait for 30 ms
    	}catch(Exception e){}
        
        // Exits explicitly, because the visible frame would otherwise keep the program running.
        System.exit(0);
    }
}
