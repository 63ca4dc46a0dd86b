/*
 * Declares a remote interface, and every one of its methods can throw RemoteException. An object
 * behind this interface holds a category name with a label and description, and a list of
 * classification rules that can be added, removed or swapped. For updateRule, the old rule and its
 * replacement are passed together, and both removeRule and updateRule report a boolean outcome.
 * The interface exposes bounced messages as a full Vector, as proxies (optionally paged by a start
 * and limit), and as a count held in a long. It also carries per-category settings: saving replies
 * with an expiration in days, a scan flag, automatic opt-outs with an int threshold, a forward
 * list, and three boolean Ma flags.
 */
package com.ralnoro.email.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface BounceCategory extends Remote
{
    public void setCategory(String category) throws RemoteException;

    public void setDescription(String description) throws RemoteException;

    public String getDescription() throws RemoteException;

    public void setLabel(String label) throws RemoteException;

    public void addRule(BounceClassificationRule rule) throws RemoteException;

    public String getLabel() throws RemoteException;

    public String getCategory() throws RemoteException;

    public Vector getBounceRuleList() throws RemoteException;

    public void dump() throws RemoteException;

    public Vector getBouncedMessageProxies() throws RemoteException;

    public Vector getBouncedMessageProxies(int start, int limit) throws RemoteException;

    public long getBouncedMessageCount() throws RemoteException;

    public Vector getBouncedMessages() throws RemoteException;

    public boolean removeRule(BounceClassificationRule rule) throws RemoteException;

    public boolean updateRule(BounceClassificationRule oldrule,
        BounceClassificationRule altrule) throws RemoteException;

    public boolean getSavingReplies() throws RemoteException;

    public void setSavingReplies(boolean saving) throws RemoteException;

    public boolean getScan() throws RemoteException;

    public void setScan(boolean scan) throws RemoteException;

    public int getSaveExpiration() throws RemoteException;

    public void setSaveExpiration(int days) throws RemoteException;

    public boolean getAutoOptOuts() throws RemoteException;

    public void setAutoOptOuts(boolean autoopt) throws RemoteException;

    public int getAutoOptOutThreshold() throws RemoteException;

    public void setAutoOptOutThreshold(int threshold) throws RemoteException;

    public Vector getForwardList() throws RemoteException;

    public void setForwardList(Vector list) throws RemoteException;

    public abstract boolean isMaFilter() throws RemoteException;

    public abstract void setIsMaFilter(boolean maFilter) throws RemoteException;

    public abstract boolean isMaFailedContact() throws RemoteException;

    public abstract void setIsMaFailedContact(boolean maFailedContact) throws RemoteException;

    public abstract boolean isMaResponse() throws RemoteException;

    public abstract void setIsMaResponse(boolean maResponse) throws RemoteException;
}
