/*
 * Returns a new TemplateManager on every call, without caching or sharing an instance between
 * callers.
 */
package com.ralnoro.email.rmi;

import com.ralnoro.email.client.content.TemplateManager;

public class TemplateFactory
{
  public static TemplateManager getTemplateManager() throws java.rmi.RemoteException
  {
    TemplateManager templateManager;
    templateManager = new TemplateManager();
    return templateManager;
  }
}
