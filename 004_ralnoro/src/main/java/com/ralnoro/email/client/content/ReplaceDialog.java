package com.ralnoro.email.client.content;

import com.ralnoro.visuals.common.ClientDialog;

import java.awt.Frame;

import javax.swing.event.EventListenerList;

/**
 * Replace dialog that works across several documents: it asks its ReplaceListeners for the first
 * document and, each time one is done, for the next. Each ReplaceEvent has this dialog as source.
 */
public class ReplaceDialog extends ClientDialog
{
   private static final long serialVersionUID = 1L;

   protected EventListenerList m_listeners = new EventListenerList();

   public ReplaceDialog(Frame parent)
   {
      super(parent);
   }

   public void addReplaceListener(ReplaceListener l)
   {
      m_listeners.add(ReplaceListener.class, l);
   }

   public void removeReplaceListener(ReplaceListener l)
   {
      m_listeners.remove(ReplaceListener.class, l);
   }

   protected void fireGetFirstDocument()
   {
      ReplaceListener[] ls = m_listeners.getListeners(ReplaceListener.class);
      ReplaceEvent evt = new ReplaceEvent(this);
      for (int i = 0; i < ls.length; i++)
         ls[i].getFirstDocument(evt);
   }

   protected void fireGetNextDocument()
   {
      ReplaceListener[] ls = m_listeners.getListeners(ReplaceListener.class);
      ReplaceEvent evt = new ReplaceEvent(this);
      for (int i = 0; i < ls.length; i++)
         ls[i].getNextDocument(evt);
   }
}
