package com.ralnoro.visuals.common;

import com.ralnoro.workspace.OpRequestUI;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WorkspaceUtil;
import com.ralnoro.workspace.WsAbstractProgressDialog;
import com.ralnoro.workspace.WsStatusBar;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs a potentially long operation on a background thread and indicates
 * its progress:
 * 
 * <UL>
 * <LI>If the "delay before cancel dialog" is 0 or less, a
 * {@link cProgressDialog} is shown immediately while the operation runs.
 * <LI>Otherwise the operation is started, and if it is still running after
 * the delay has elapsed, a {@link cProgressDialog} is shown (unless this
 * ProgressDialog has been disposed in the meantime).
 * </UL>
 *
 */
public class ProgressDialog
{
   private static WAdminResource bundle = new WAdminResource (OpRequestUI.class);
   
   // Common member variables.
   protected Frame                  m_frmParent;
   protected String                 m_sMessage;
   protected String                 m_sTitle;
   
   protected Timer                  m_timerDelay;
   protected Timer                  m_timerUpdate;
   
   /** Delay (in ms) before showing the "cancel dialog."
       <I>Default = 0</I>. */
   protected int                    m_msDelay = 0;
   
   /** Delay (in ms) between updating the progress bar.
       <I>Default = 250 ms</I>. */
   protected int                    m_msUpdate = 250;         // 1/4 sec
   
   /**
    * If true, the delay timer increments the workspace status bar progress bar
    * instead of showing a progress dialog, provided the status bar is already
    * showing progress.
    * If false, the delay timer always displays a progress dialog.
    */
   protected boolean                m_bProgressShownOnStatusBar = true;
   
   // State dependent variables.
   protected Thread                 m_threadOperation;
   protected WsAbstractProgressDialog m_dlgProgress;
   protected Dimension              m_dimMessage;
   // Constructor.
   
   public ProgressDialog()
   {
      
   }    // const()()
   
   public ProgressDialog(String sMessage)
   {
      m_sMessage = sMessage;
   }    // const(String)()
   
   public ProgressDialog(Component cmpParent)
   {
      m_frmParent = WorkspaceUtil.getParentFrame(cmpParent);
   }    // const(Component)()
   
   public ProgressDialog(Component cmpParent, String sMessage)
   {
      m_sMessage = sMessage;
      m_frmParent = WorkspaceUtil.getParentFrame(cmpParent);
   }    // const(Component,String)()
   
   public ProgressDialog(Component cmpParent, String sMessage, String sTitle)
   {
      m_sMessage = sMessage;
      m_sTitle = sTitle;
      m_frmParent = WorkspaceUtil.getParentFrame(cmpParent);
   }    // const(Component,String,String)()
   
   public ProgressDialog(JDialog dlgParent)
   {
      m_frmParent = WorkspaceUtil.getParentFrame(dlgParent);
   }    // const(JDialog)()

   public ProgressDialog(JDialog dlgParent, String sMessage)
   {
      m_sMessage = sMessage;
      m_frmParent = WorkspaceUtil.getParentFrame(dlgParent);
   }    // const(JDialog,String)()

   public ProgressDialog(JDialog dlgParent, String sMessage, String sTitle)
   {
      m_sMessage = sMessage;
      m_sTitle = sTitle;
      m_frmParent = WorkspaceUtil.getParentFrame(dlgParent);
   }    // const(JDialog,String,String)()
         
   
   
   public ProgressDialog(Frame frmParent) 
   {
      m_frmParent = frmParent;
   }    // const(Frame)()

   public ProgressDialog(Frame frmParent, String sMessage)
   {
      m_sMessage = sMessage;
      m_frmParent = frmParent;
   }    // const(Frame,String)()

   public ProgressDialog(Frame frmParent, String sMessage, String sTitle)
   {
      m_sMessage = sMessage;
      m_sTitle = sTitle;
      m_frmParent = frmParent;
   }    // const(Frame,String,String)()

   public ProgressDialog(Frame frmParent, String sMessage, String sTitle, String sCancelMessage)
   {
      m_sMessage = sMessage;
      m_sTitle = sTitle;
      m_frmParent = frmParent;
   }    // const(Frame,String,String,String)()
   

   public int getDelayBeforeProgressCancelDialog()
   {
      return m_msDelay;
   }    // getDelayBeforeProgressCancelDialog()()
   
   /**
    * Set the delay before the "progress and cancel" dialog is displayed.
    * A negative value selects 1500 ms.
    *
    */
   public void setDelayBeforeProgressCancelDialog(int msDelay)
   {
      // Zero means show the dialog immediately; a negative value selects 1500 ms.
      if (msDelay < 0)
      {
         m_msDelay = 1500;    // OPEN: Put in workspace properties.
      }
      else
      {
         m_msDelay = msDelay;
      }
   }    // setDelayBeforeProgressCancelDialog(int)()

   public int getUpdateDelay()
   {
      return m_msUpdate;
   }    // getUpdateDelay()()
   
   public void setUpdateDelay(int msUpdate)
   {
      // A negative value falls back to 250 ms; zero is kept.
      if (msUpdate < 0)
      {
         m_msUpdate = 250;    // OPEN: Put in workspace properties.
      }
      else
      {
         m_msUpdate = msUpdate;
      }
   }    // setUpdateDelay(int)()
   
   /**
    * If true, the delay timer increments the workspace status bar progress bar
    * instead of showing a progress dialog, provided the status bar is already
    * showing progress.
    * If false, the delay timer always displays a progress dialog. */
   public void setProgressShownOnStatusBar(boolean bProgressShownOnStatusBar)
   {
      m_bProgressShownOnStatusBar = bProgressShownOnStatusBar;
   }    // setProgressShownOnStatusBar(boolean)()
   
   public boolean
   isProgressShownOnStatusBar()
   {
      return m_bProgressShownOnStatusBar;
   }    // isProgressShownOnStatusBar()()

   public boolean isOperationStillRunning()
   {
      // False before execute and after the operation thread ends.
      return (m_threadOperation != null) && m_threadOperation.isAlive();
   }    // isOperationStillRunning()()

   public String getMessage()
   {
      // The default is loaded once and cached in the field. createProgressDialog reads the message
      // and title through their getters, so these defaults reach the dialog.
      if (m_sMessage == null)
      {
         m_sMessage = bundle.getString("ProgressDialog.RetrievingData"); //$NON-NLS-1$
      }
      return m_sMessage;
   }    // getMessage()()

   public void setMessage(String sMessage)
   {
      m_sMessage = sMessage;
      if (m_dlgProgress != null)
		{
			// Text changes are posted to the event dispatch thread. Before a dialog exists only
			// the field is set, and the next dialog created picks it up.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						// Reread on the event dispatch thread, since the dialog may have changed
						// between posting and running.
						WsAbstractProgressDialog dlg = m_dlgProgress;
						if (dlg != null)
						{
							dlg.setText(sMessage);
						}      // if()
					}    // run()()
				});      // Runnable()
		}      // if()
   }    // setMessage(String)()

   public void setMessagePreferredSize(Dimension dimMessageLabel)
   {
      m_dimMessage = dimMessageLabel;
   }    // setMessagePreferredSize(Dimension)()

   public Dimension getMessagePreferredSize()
   {
      return m_dimMessage;
   }    // getMessagePreferredSize()()
   
   public String getTitle()
   {
      if (m_sTitle == null)
      {
         m_sTitle = bundle.messageString("ProgressDialog.Title.Accessing"); //$NON-NLS-1$
      }
      return m_sTitle;
   }    // getTitle()()
   
   public void setTitle(String sTitle)
   {
      m_sTitle = sTitle;
   }    // setTitle(String)()
   
   // Public methods.

   protected Object m_target = null;
   public Object exec(Object oTarget,
							  String sMethod,
							  Object[] oArgs,
							  String sCancelMethod, // OPEN: Not implemented.
							  String sCleanupMethod,    // OPEN: Not implemented.
							  Object oRequestInfo)
   {
      // Kept so the dialog can be placed relative to the target when the target is a Component.
      m_target = oTarget;
      // oRequestInfo becomes the sole argument only when no argument array is given; when both are
      // given, oRequestInfo is ignored.
      if ( (oArgs == null) && (oRequestInfo != null))
      {
         oArgs = new Object[] {oRequestInfo};
      }    // if()
      cRunnableMethod runMethod = new cRunnableMethod();
      runMethod.init(oTarget, sMethod, oArgs);
      execute(runMethod);
      // Read as soon as execute returns. It holds the method's result only if the operation thread
      // has already finished; it stays null if invocation failed or has not completed.
      return runMethod.getReturnValue();
   }    // exec(Object,String,Object[],String,String,Object)()
      
   public Object exec(Object oTarget,
							  String sMethod,
							  String sCancelMethod, // OPEN: Not implemented.
							  String sCleanupMethod,    // OPEN: Not implemented.
							  Object oRequestInfo)
   {
      return exec(oTarget, sMethod, (Object[])null, sCancelMethod, sCleanupMethod, oRequestInfo); 
   }    // exec(Object,String,String,String,Object)()
      
   public Object exec(Object oTarget,
                      String sMethod,
                      Object oRequestInfo)
   {
      return exec(oTarget, sMethod, (Object[])null, null, null, oRequestInfo); 
   }    // exec(Object,String,Object)()

   public Object exec(Object oTarget,
						  String sMethod,
						  Object[] oArgs)
	{
		return exec(oTarget, sMethod, oArgs, null, null, null); 
	}    // exec(Object,String,Object[])()
   
   public Object exec(Object oTarget,
							  String sMethod)
   {
      return exec(oTarget, sMethod, (Object[])null, null, null, null); 
   }    // exec(Object,String)()
         
   public void execute(Runnable runOperation)
   {
      execute(runOperation, null);
   }    // execute(Runnable)()
   
   public void execute(Runnable runOperation, Runnable runCompletionNotification)
   {
      try
      {
         m_threadOperation = createOperationThread(runOperation, runCompletionNotification);
         // A delay of zero or less creates and shows the dialog right away.
         if (m_msDelay <= 0)
         {
            // Immediately display operation dialog.
            m_dlgProgress = createProgressDialog();
            
            // Starting the thread is posted to the event queue, so it runs only when the event
            // dispatch thread next processes events, such as while the dialog is being shown.
            SwingUtilities.invokeLater(
              new Runnable()
              {
                  public void run()
                  {
                      m_threadOperation.start();
                  }    // run()()
              });      // Runnable()
            if(m_target != null && (m_target instanceof Component)) {
              m_dlgProgress.setLocationRelativeTo((Component)m_target);
            }
            m_dlgProgress.show();
         }
         else
         {
			/*
				Start the operation thread.
			*/
			m_threadOperation.start();
			
			/*
				Wait for the delay, then show the dialog if still running.
			*/
            startDelayTimerSync();
         }    // if()
      }
      catch (Throwable e)    // Rethrow.
      {
    	  throw e;
      }    // try()()
   }    // execute()()
   
   protected boolean disposed = false;
   /**
    * Blocks the calling thread, polling every 250 ms, so the dialog appears at the first multiple
    * of 250 at or above the delay: 600 ms waits 750 ms, and 1500 ms waits six sleeps. Returns
    * without a dialog once the operation ends, which is noticed up to 250 ms late.
    */
   protected void startDelayTimerSync() {
     
       long howLongHaveWeBeenWaiting = 0;
       final int THREAD_SLEEP_PERIOD = 250;
       while (howLongHaveWeBeenWaiting < m_msDelay) {
         WorkspaceUtil.sleep(THREAD_SLEEP_PERIOD);
         howLongHaveWeBeenWaiting += THREAD_SLEEP_PERIOD;
         if (!isOperationStillRunning()) { 
           return;
         }
       }
       
       m_dlgProgress = createProgressDialog();
       m_dlgProgress.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       // When dispose() was called during the wait, the dialog is still created and its cursor
       // set; only showing it is skipped.
       if(!disposed) {
          if(m_target != null && (m_target instanceof Component)) {
             m_dlgProgress.setLocationRelativeTo((Component)m_target);
          }
          m_dlgProgress.show();
       }
       m_dlgProgress.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
   protected void startDelayTimer()
   {
      // Swing Timer callbacks run on the event dispatch thread, and the listener stops the timer
      // first so it acts once. If the status bar already shows progress and
      // m_bProgressShownOnStatusBar is set, it keeps incrementing that bar; otherwise it clears
      // the bar and shows the dialog.
      m_timerDelay = new Timer(
				                          m_msDelay,
				                          new ActionListener()
				                          { 
					                          public void actionPerformed(ActionEvent e)
					                          {
						                            WsStatusBar barStatus = Workspace.getWorkspace().getStatusBar();
						                            m_timerDelay.stop();
                                          /*
                                              If long operation has not yet completed, indicate so.
                                          */
						                            if (isOperationStillRunning())
						                            {
                                            /* 
								                            If progress is already on
                                           */
                                            if (
                                                   (barStatus.isProgressShown()) &&
                                                   (m_bProgressShownOnStatusBar)
                                                  )
                                            {
			                                         /*
			                                             Just increment it, and start the update timer.
			                                         */
                                                barStatus.incrementProgress();
                                                startUpdateTimer();
                                            }
                                            else
                                            {
                                               /*
                                                   Otherwise, display a busy signal.
                                               */
                                               barStatus.clear();
							                                  (m_dlgProgress = createProgressDialog()).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));    // OPEN: Is this thread safe?
							                                  m_dlgProgress.show();
                                               m_dlgProgress.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                                            }
						                            }
						                            else
						                            {
                                            barStatus.clear();
						                            }
					                          }
				                          });
      m_timerDelay.start();
   }
   
   protected void startUpdateTimer()
   {
      // Repeats every m_msUpdate ms until the operation ends, then stops itself and clears the
      // status text.
      m_timerUpdate = new Timer(
				                         m_msUpdate,
				                         new ActionListener()
				 	                      {
					                          public void actionPerformed(ActionEvent e)
					                          {
						                            if (isOperationStillRunning())
						                            {
							                              /* 
								                                 Just increment it.
							                              */
                                           Workspace.getWorkspace().getStatusBar().incrementProgress();
						                            }
                                      else
						                            {
						                                /*
						                                    Otherwise, clean up.
							                               */
							                               m_timerUpdate.stop();
							                               Workspace.getWorkspace().clearStatusText();
						                            }
					                         }
				                        });
      m_timerUpdate.start();
   }
   
   /**
    * Create the progress dialog.  Protected method
    * should be overridden by subclass which plans on using a customized
    * dialog.  Default implementation just creates a default cProgressDialog
    * with the current title and message.
    */
   protected WsAbstractProgressDialog createProgressDialog()
   {
     // Without a parent frame, the workspace frame serves as parent.
     Frame frmParent = (m_frmParent != null) ? m_frmParent : Workspace.getWorkspace();
     WsAbstractProgressDialog dlgProgress = new cProgressDialog(frmParent, getTitle(), getMessage());
     if (m_dimMessage != null)
     {
        dlgProgress.setTextPreferredSize(m_dimMessage);
     }    // if()
     return dlgProgress;    
   }    // createProgressDialog()()
  
   /**
    * Override to wrap exceptions or store results; execute starts whatever thread is returned.
    */
   protected Thread createOperationThread(final Runnable runOperation,
																  final Runnable runCompletionNotification)
   {
      /*
         Default implementation returns a thread which simply
         runs the runnable before returning.

         Subclasses are encouraged to override this so that
         the operation client can wrap exceptions, store return
         values in member variables, etc.
      */
     return new cOperationThread(runOperation, runCompletionNotification);
   }    // createOperationThread(Runnable,Runnable)()
   
   // Inner classes.
   
   /**
    * This class is the thread upon which the operation runs.
    * It is a simple thread which runs a given Runnable then
    * notifies completion.
    */
   protected class cOperationThread extends Thread
   {
      protected Runnable m_runOperation;
      protected Runnable m_runCompletionNotification;
      
      public cOperationThread(Runnable runOperation,
										  Runnable runCompletionNotification)
      {
	     	 // Runs at normal priority regardless of the creating thread's priority.
	     	 super("BackgroundOperation");
	     	 m_runOperation = runOperation;
	     	 m_runCompletionNotification = runCompletionNotification;
	     	 setPriority(NORM_PRIORITY);
      }    // const()()
      
      public void run()
      {
	     	 // The completion notification is posted only after the operation returns normally; if
	     	 // the operation throws, the notification never runs.
	     	 m_runOperation.run();
	     	 if (m_runCompletionNotification != null)
	     	 {	  
	      		/*
		      		Run the completion notification on the event dispatch thread.
	      		*/
	      	    SwingUtilities.invokeLater(m_runCompletionNotification);    
	     	 	}    // if()

      }    // run()()
   }    // class(cOperationThread)
   
   /**
    * Invokes a named public method on a target object by reflection
    * and keeps its return value.
    */
   protected class cRunnableMethod
   	   implements Runnable
   {
 	    protected Object m_oTarget;
 	    protected Object[] m_oaArgs;
 	    protected Method m_method;
 	    protected Object m_oReturnValue;
 	    
 	    public void init(Object oTarget,
 	     String sMethod,
 	     Object[] oaArgs)
 	    {
 	     	 if ( (oTarget == null) || (sMethod == null))
 	     	 {
 	      	    return;     // Error!
 	     	 }    // if()

 	     	 m_oTarget = oTarget;
 	     	 m_oaArgs = oaArgs;
 	     	 try
 	     	 {
 	      	    if (oaArgs == null)
 	      		{
 		       		// getMethod finds public methods only, including inherited ones.
 		       		m_method = m_oTarget.getClass().getMethod(sMethod, null);
 	      		}
 	       	else
 	      	     {
 	       		 int iArg;
 	       		 // Parameter types are taken from the runtime classes of the arguments. getMethod
 	       		 // then matches only a method declared with exactly those classes, so a parameter
 	       		 // declared as a supertype, an interface or a primitive is not found. Every
 	       		 // argument must be non-null.
 	       		 Class[] caArgs = new Class[oaArgs.length];
 	       		 int nArgs = oaArgs.length;
 	       		 for (iArg = 0; iArg < nArgs; iArg++)
 	       		 {
 	        			caArgs[iArg] = oaArgs[iArg].getClass();
 	       		 }    // for()

 	       		 m_method = m_oTarget.getClass().getMethod(sMethod, caArgs);
 	      		}    // if()

 	     	}
 	     	catch (NoSuchMethodException e)
 	     	 {
 	      	    // On this path m_method stays null and the error is only printed.
 	      	    String sMessage = "ProgressDialog: No such method exception: \""
 				    + sMethod
 				    + "\" on class "
 				    + m_oTarget.getClass();
 	      	    System.out.println(sMessage);

 	      	    e.printStackTrace();
 	     	 }
 	    }    // init(Object,String,Object[])()

 	    public void run()
 	    {
 	     	 try
 	     	 {
 	      	    // A failure inside the invoked method is printed, and the return value then stays
 	      	    // null.
 	      	    m_oReturnValue = m_method.invoke(m_oTarget, m_oaArgs);
 	     	}
 	     	catch (InvocationTargetException e)
 	     	{
 	   	    String sMessage = "ProgressDialog: Exception in callback method \""
 				    + m_method.getName()
 				    + "\" on object "
 				    + m_oTarget;
 	      	    System.out.println(sMessage);

 	      	    e.printStackTrace();
 	     	 }
 	     	 catch (Exception e)
 	     	 {
 	      	    System.out.println("ProgressDialog: Could not invoke callback method on object "
 				    + m_oTarget);

 	      	    e.printStackTrace();
 	     	 }
 	    }    // run()()

 	    public Object getReturnValue()
 	    {
 	     	 return m_oReturnValue;
 	    }    // getReturnValue()()
   }    // class(cRunnableMethod)
   
   
   /**
    * The progress dialog which is used to indicate operation is
    * in progress.
    */
   protected class cProgressDialog
   	   extends WsAbstractProgressDialog
   { 
    private static final long serialVersionUID = 1L;

public cProgressDialog(Frame frmParent, String sTitle, String sText)
   {
      super(frmParent, sTitle, sText);
   }    // const()()

   protected boolean isComplete()
   {
      // The dialog counts as complete exactly when the operation thread is no longer alive.
      return !isOperationStillRunning();
   }    // isComplete()()
   
   }    // class(cProgressDialog)
  
  /**
   * Only hides the dialog and blocks a pending delayed show; the operation thread keeps running.
   */
  public void dispose() {
    disposed = true;
    if(m_dlgProgress != null) {
      m_dlgProgress.setVisible(false);
    }
  }
  
  public void show() {
    // Re-shows a hidden dialog on the event dispatch thread. Does nothing before a dialog exists
    // or while it is visible.
    if((m_dlgProgress != null) && !m_dlgProgress.isVisible()) {
    SwingUtilities.invokeLater(
          new Runnable()
          {
             public void run()
             {
               m_dlgProgress.show();
             }    // run()()
          });      // Runnable()
    }
  }

  public JDialog getDialog() {
     return m_dlgProgress;
  }
  
  
}    // class(ProgressDialog)
