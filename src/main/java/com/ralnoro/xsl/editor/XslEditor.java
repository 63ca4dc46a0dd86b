/*
 * Receives enable or disable signals for editor commands such as undo, cut, copy, paste, find and
 * save; the tabs call it from caret, focus and undo events.
 */
package com.ralnoro.xsl.editor;

public interface XslEditor
{
	public void setUndoState(boolean enabled);
    public void setCopyState(boolean enabled);
    public void setCutState(boolean enabled);
    public void setReplaceState(boolean enabled);
    public void setFindState(boolean enabled);
    public void setPrintState(boolean enabled);
    public void setInsertState(boolean enabled);
    public void setIncludeFileState(boolean enabled);
    public void setPasteState(boolean enabled);
    public void setSelectAllState(boolean enabled);
	public void setSaveState(boolean enabled);
	public void setGoToState(boolean enabled);
}
