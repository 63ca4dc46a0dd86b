/*
 * Adds template and response-table state to a file-backed broadcast: a template name, a remote
 * stream for template content, and a response table name. All three are set and read through plain
 * accessors with no checks. The name and the stream are independent, so setting one leaves the
 * other unchanged.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailDynamicBroadcast;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;

public class DynamicFileBroadcastImpl extends FileBroadcastImpl implements
    BulkEmailDynamicBroadcast {

  private static final long serialVersionUID = 1L;

  String m_template = null;
  private BulkEmailServerRemoteStream m_templateStream = null;

  /**
   * This starts as an empty string, while both template fields start as null.
   */
  protected String m_responseTable = "";

  public DynamicFileBroadcastImpl(String broadcastMoniker, String broadcastPath,
      BulkEmailBroadcastGroup parentGroup) {
    super(broadcastMoniker, broadcastPath, parentGroup);
  }

  public DynamicFileBroadcastImpl() {
    super();
  }

  public String getTemplate() {

    return this.m_template;
  }

  public void setTemplateStream(BulkEmailServerRemoteStream b) {
    m_templateStream = b;
  }

  public BulkEmailServerRemoteStream getTemplateStream() {
    return m_templateStream;
  }

  public void setTemplate(String templateName) {
    m_template = templateName;
  }

  public String getResponseTable() {
    return m_responseTable;
  }

  public void setResponseTable(String responseTable) {
    m_responseTable = responseTable;
  }

}
