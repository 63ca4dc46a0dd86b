/*
 * A Java RMI client stub that forwards each BulkEmailServerListener callback to a remote listener
 * object. Each listener method packs its arguments into an Object array and passes them to the
 * inherited RemoteRef. Along with them go a cached reflective Method and a fixed long method hash.
 * The static initializer resolves all 25 Method objects once, when the class initializes, loading
 * parameter types through loadClass and caching them in the static Class fields. Apart from the
 * ref given to the constructor the stub keeps no per-instance state, so callbacks may be made in
 * any order. Each call blocks until the remote side returns or the call fails.
 */
package com.ralnoro.email.client;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

/**
 * Extending RemoteStub lets RMI serialize an instance by writing its remote reference, and
 * implementing the listener interface lets a server hold it wherever a BulkEmailServerListener is
 * expected.
 */
public final class BulkEmailClientUWUWaiter_Stub extends RemoteStub implements BulkEmailServerListener, Remote
{
  /**
   * Fixed stream version: both ends must load a stub class with the same value, or deserializing a
   * stub sent across the wire fails with InvalidClassException.
   */
  private static final long serialVersionUID = 2L;
  /**
   * These Method fields are assigned only in the static initializer and read by the matching
   * forwarding method. If any lookup fails, class initialization fails, so a usable stub never
   * sees them null.
   */
  private static Method onBroadcastCreateMethod;
  private static Method onBroadcastMoveMethod;
  private static Method onBroadcastRemoveMethod;
  private static Method onBroadcastUpdateMethod;
  private static Method onConnectionStartMethod;
  private static Method onConnectionStopMethod;
  private static Method onGroupCreateMethod;
  private static Method onGroupMoveMethod;
  private static Method onGroupRemoveMethod;
  private static Method onGroupRenameMethod;
  private static Method onJobCancelMethod;
  private static Method onJobCompleteMethod;
  private static Method onJobExecuteMethod;
  private static Method onJobPreviewMethod;
  private static Method onJobQueueMethod;
  private static Method onPauseMethod;
  private static Method onResumeMethod;
  private static Method onSchedulingAddMethod;
  private static Method onSchedulingRemoveMethod;
  private static Method onSchedulingUpdateMethod;
  private static Method onServerNotifyMethod;
  private static Method onServerPropertyUpdateMethod;
  private static Method onStopMethod;
  private static Method onSummaryUpdateMethod;
  private static Method onTestNotifyEmailMethod;
  /**
   * Class cache shared by every getMethod call in the static initializer. Each field is filled the
   * first time an expression finds it null and is reused afterwards. Writes happen only during
   * class initialization, which the JVM runs once under its initialization lock.
   */
  static Class classBulkEmailServerListener;
  static Class classBulkEmailBroadcast;
  static Class classBulkEmailBroadcastGroup;
  static Class classBulkEmailServerConnectionInfo;
  static Class classString;
  static Class classBulkEmailJob;
  static Class classScheduledBroadcast;
  static Class classProperties;
  static Class classEmailSummaryView;

  /**
   * Stores the reference in the inherited ref field, which every forwarding method uses. Nothing
   * is contacted until a callback is invoked.
   */
  public BulkEmailClientUWUWaiter_Stub(RemoteRef ref) {
    super(ref);
  }

  // Resolve the remote interface methods once; classes are loaded lazily and cached.
  static
  {
    // getMethod matches on name plus exact parameter types in order, so each array below must
    // mirror the interface signature exactly.
    try
    {
      // First lookup: it loads both the listener interface and BulkEmailBroadcast. Every later
      // line finds classBulkEmailServerListener already set and skips loadClass for it.
      onBroadcastCreateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastCreate", new Class[] { classBulkEmailBroadcast != null ? classBulkEmailBroadcast : (classBulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
      // Parameter order here is group, group, broadcast. Swapping the array entries would look up
      // a different overload or throw NoSuchMethodException.
      onBroadcastMoveMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastMove", new Class[] { classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), classBulkEmailBroadcast != null ? classBulkEmailBroadcast : (classBulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
      onBroadcastRemoveMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastRemove", new Class[] { classBulkEmailBroadcast != null ? classBulkEmailBroadcast : (classBulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
      onBroadcastUpdateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastUpdate", new Class[] { classBulkEmailBroadcast != null ? classBulkEmailBroadcast : (classBulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
      onConnectionStartMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onConnectionStart", new Class[] { classBulkEmailServerConnectionInfo != null ? classBulkEmailServerConnectionInfo : (classBulkEmailServerConnectionInfo = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")) });
      onConnectionStopMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onConnectionStop", new Class[] { classBulkEmailServerConnectionInfo != null ? classBulkEmailServerConnectionInfo : (classBulkEmailServerConnectionInfo = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")) });
      // First use of String. It goes through loadClass like the application types, and the cached
      // Class is then reused by the many String-taking lookups that follow.
      onGroupCreateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupCreate", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) });
      // Same parameter types as onGroupRename; only the method name tells the two lookups apart.
      onGroupMoveMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupMove", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) });
      onGroupRemoveMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupRemove", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) });
      onGroupRenameMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupRename", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), classBulkEmailBroadcastGroup != null ? classBulkEmailBroadcastGroup : (classBulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) });
      // BulkEmailJob is loaded here and reused by the four single-job callbacks below.
      onJobCancelMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobCancel", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classBulkEmailJob != null ? classBulkEmailJob : (classBulkEmailJob = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
      onJobCompleteMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobComplete", new Class[] { classBulkEmailJob != null ? classBulkEmailJob : (classBulkEmailJob = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
      onJobExecuteMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobExecute", new Class[] { classBulkEmailJob != null ? classBulkEmailJob : (classBulkEmailJob = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
      onJobPreviewMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobPreview", new Class[] { classBulkEmailJob != null ? classBulkEmailJob : (classBulkEmailJob = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
      onJobQueueMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobQueue", new Class[] { classBulkEmailJob != null ? classBulkEmailJob : (classBulkEmailJob = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
      onPauseMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onPause", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")) });
      onResumeMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onResume", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")) });
      // ScheduledBroadcast is loaded here; onSchedulingRemove shares the same parameter list.
      onSchedulingAddMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingAdd", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classScheduledBroadcast != null ? classScheduledBroadcast : (classScheduledBroadcast = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")) });
      onSchedulingRemoveMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingRemove", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classScheduledBroadcast != null ? classScheduledBroadcast : (classScheduledBroadcast = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")) });
      // Unlike add and remove, this scheduling callback takes only a String.
      onSchedulingUpdateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingUpdate", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")) });
      // Properties is loaded by name from java.util, like the other parameter types.
      onServerNotifyMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onServerNotify", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classProperties != null ? classProperties : (classProperties = loadClass("java.util.Properties")) });
      // A zero-length array selects the no-argument overload.
      onServerPropertyUpdateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onServerPropertyUpdate", new Class[0]);
      onStopMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onStop", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")) });
      // EmailSummaryView is first needed here and is used by this lookup only.
      onSummaryUpdateMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSummaryUpdate", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")), classEmailSummaryView != null ? classEmailSummaryView : (classEmailSummaryView = loadClass("com.ralnoro.email.rmi.EmailSummaryView")) });
      onTestNotifyEmailMethod = (classBulkEmailServerListener != null ? classBulkEmailServerListener : (classBulkEmailServerListener = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onTestNotifyEmail", new Class[] { classString != null ? classString : (classString = loadClass("java.lang.String")) });
    } catch (NoSuchMethodException e) {
      // A checked exception cannot escape a static initializer, so it becomes an Error. That Error
      // propagates unchanged and makes the class unusable; later attempts to use it get
      // NoClassDefFoundError.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * Loads a class by name through Class.forName, which uses this stub's defining class loader. The
   * checked ClassNotFoundException is rethrown as NoClassDefFoundError, keeping the missing class
   * name as its message. That lets the static initializer call this method inside expressions
   * without catching it.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Every forwarding method below follows the same pattern: wrap the arguments, call ref.invoke
   * with the cached Method and hash, and ignore the returned Object because the callback is void.
   */
  public void onBroadcastCreate(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // The long literal is the method hash the receiving side uses to pick the target method. It
      // must stay paired with onBroadcastCreateMethod; a mismatch would make the call fail or
      // reach another callback.
      this.ref.invoke(this, onBroadcastCreateMethod, new Object[] { broadcast }, -6832293462380224044L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      // Only checked exceptions that the signature does not declare reach this branch. They are
      // wrapped, with the original kept as the cause.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onBroadcastMove(BulkEmailBroadcastGroup oldGroup, BulkEmailBroadcastGroup newGroup, BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // Arguments are sent in declaration order: old group, new group, broadcast. The receiver
      // unmarshals them in the order of the Method's parameters.
      this.ref.invoke(this, onBroadcastMoveMethod, new Object[] { oldGroup, newGroup, broadcast }, 4346925932888526208L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onBroadcastRemove(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // Same single-broadcast shape as create; only the Method and hash select which remote
      // callback runs.
      this.ref.invoke(this, onBroadcastRemoveMethod, new Object[] { broadcast }, 5517280997971248907L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onBroadcastUpdate(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // The broadcast is marshalled by value or as a remote reference, according to its own type,
      // when invoke runs.
      this.ref.invoke(this, onBroadcastUpdateMethod, new Object[] { broadcast }, 3837312538216264435L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onConnectionStart(BulkEmailServerConnectionInfo connectionInfo)
    throws RemoteException
  {
    try
    {
      // Connection info is the sole argument. A RemoteException here means the listener could not
      // be reached or the call failed in transport.
      this.ref.invoke(this, onConnectionStartMethod, new Object[] { connectionInfo }, -5975112623762963616L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onConnectionStop(BulkEmailServerConnectionInfo connectionInfo)
    throws RemoteException
  {
    try
    {
      // Mirrors onConnectionStart apart from the Method and hash.
      this.ref.invoke(this, onConnectionStopMethod, new Object[] { connectionInfo }, 6703883123694289300L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onGroupCreate(String name, BulkEmailBroadcastGroup group)
    throws RemoteException
  {
    try
    {
      // A null name or group is passed through unchecked; the array simply holds null.
      this.ref.invoke(this, onGroupCreateMethod, new Object[] { name, group }, -2585995393989278887L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onGroupMove(String name, BulkEmailBroadcastGroup oldGroup, BulkEmailBroadcastGroup newGroup)
    throws RemoteException
  {
    try
    {
      // Three arguments: the name, then the old and new groups, the same types as onGroupRename.
      this.ref.invoke(this, onGroupMoveMethod, new Object[] { name, oldGroup, newGroup }, 3540691797996355833L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onGroupRemove(String name, BulkEmailBroadcastGroup group)
    throws RemoteException
  {
    try
    {
      // Same argument layout as onGroupCreate, the name followed by the group.
      this.ref.invoke(this, onGroupRemoveMethod, new Object[] { name, group }, 1647419162528216140L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onGroupRename(String name, BulkEmailBroadcastGroup oldGroup, BulkEmailBroadcastGroup newGroup)
    throws RemoteException
  {
    try
    {
      // Because this shares its parameter types with onGroupMove, only the cached Method and hash
      // keep the two calls apart.
      this.ref.invoke(this, onGroupRenameMethod, new Object[] { name, oldGroup, newGroup }, 8479498224644016227L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onJobCancel(String name, BulkEmailJob job)
    throws RemoteException
  {
    try
    {
      // Sends the name together with the job; the other job callbacks send the job alone.
      this.ref.invoke(this, onJobCancelMethod, new Object[] { name, job }, 1339731110985198888L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onJobComplete(BulkEmailJob job)
    throws RemoteException
  {
    try
    {
      // Single-job callback; the same shape repeats for execute, preview and queue.
      this.ref.invoke(this, onJobCompleteMethod, new Object[] { job }, 4708256777793778432L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onJobExecute(BulkEmailJob job)
    throws RemoteException
  {
    try
    {
      // The call blocks until the remote onJobExecute returns or fails.
      this.ref.invoke(this, onJobExecuteMethod, new Object[] { job }, 2363878032588843858L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onJobPreview(BulkEmailJob job)
    throws RemoteException
  {
    try
    {
      // The job argument is marshalled when invoke runs, not when the array is built.
      this.ref.invoke(this, onJobPreviewMethod, new Object[] { job }, 5437038638977460499L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onJobQueue(BulkEmailJob job)
    throws RemoteException
  {
    try
    {
      // Last of the single-job callbacks. Any RuntimeException thrown while marshalling propagates
      // unwrapped through the first catch.
      this.ref.invoke(this, onJobQueueMethod, new Object[] { job }, 5869963087954738265L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onPause(String name)
    throws RemoteException
  {
    try
    {
      // Pause, resume and stop each send one String and differ only in Method and hash.
      this.ref.invoke(this, onPauseMethod, new Object[] { name }, 8252106182452886394L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onResume(String name)
    throws RemoteException
  {
    try
    {
      // The negative hash literal is used as it stands; its sign has no bearing on dispatch.
      this.ref.invoke(this, onResumeMethod, new Object[] { name }, -2571359868356282947L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onSchedulingAdd(String name, ScheduledBroadcast scheduledBroadcast)
    throws RemoteException
  {
    try
    {
      // Sends the name with the scheduled broadcast.
      this.ref.invoke(this, onSchedulingAddMethod, new Object[] { name, scheduledBroadcast }, -5554323993842913534L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onSchedulingRemove(String name, ScheduledBroadcast scheduledBroadcast)
    throws RemoteException
  {
    try
    {
      // Same two-argument shape as onSchedulingAdd.
      this.ref.invoke(this, onSchedulingRemoveMethod, new Object[] { name, scheduledBroadcast }, -1394563692920399912L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onSchedulingUpdate(String name)
    throws RemoteException
  {
    try
    {
      // Only the name is sent; no ScheduledBroadcast goes with it.
      this.ref.invoke(this, onSchedulingUpdateMethod, new Object[] { name }, 1283961977647020132L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onServerNotify(String name, Properties properties)
    throws RemoteException
  {
    try
    {
      // The Properties object is marshalled as the second argument.
      this.ref.invoke(this, onServerNotifyMethod, new Object[] { name, properties }, 1066151686347892475L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onServerPropertyUpdate()
    throws RemoteException
  {
    try
    {
      // No arguments, so null is passed as the parameter array instead of an empty one.
      this.ref.invoke(this, onServerPropertyUpdateMethod, null, -4800498813434253058L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onStop(String name)
    throws RemoteException
  {
    try
    {
      // Single String argument, like onPause and onResume.
      this.ref.invoke(this, onStopMethod, new Object[] { name }, -4693658089203371590L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onSummaryUpdate(String name, EmailSummaryView summaryView)
    throws RemoteException
  {
    try
    {
      // Sends the name with the summary view, in that order.
      this.ref.invoke(this, onSummaryUpdateMethod, new Object[] { name, summaryView }, -5132570460459863207L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void onTestNotifyEmail(String name)
    throws RemoteException
  {
    try
    {
      // Last callback; it follows the same invoke-and-rethrow pattern as every method above.
      this.ref.invoke(this, onTestNotifyEmailMethod, new Object[] { name }, 4859884564785979140L);
      return;
    } catch (RuntimeException e) {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }
}
