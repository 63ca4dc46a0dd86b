/*
 * Acts as the client-side proxy for a broadcast group that lives in another JVM. Every public
 * method packs its arguments into an Object array, or passes null when there are none, and hands
 * them to the RemoteRef given to the constructor, together with a cached reflective Method and a
 * fixed hash. The static initializer must finish before any call, because it fills the shared
 * static Method fields that every call passes along. It resolves those fields against three
 * interfaces, depending on where each operation is declared. Results come back as Object and are
 * cast or unboxed to the declared return type. Checked failures other than RemoteException are
 * wrapped, so callers see only RemoteException, unchecked exceptions or errors.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.FolderMemberCount;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements FileBroadcastGroup by forwarding each call rather than by holding group state; the
 * only instance state is the inherited ref that the constructor sets. Being final, no subclass can
 * override the forwarding methods.
 */
public final class FileBroadcastGroupImpl_Stub extends RemoteStub
  implements FileBroadcastGroup, Remote
{
  /**
   * Kept fixed so that a stub serialized by one build can be read by another build with the same
   * value; changing it makes deserialization of stubs exchanged with peers that keep the old value
   * fail.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Each Method field identifies the remote operation that the matching stub method invokes. All
   * are null until the static initializer fills them, are shared by all instances, and are
   * assigned nowhere else.
   */
  private static Method $method_addBroadcast_0;
  private static Method $method_canRead_1;
  private static Method $method_canWrite_2;
  private static Method $method_checkForExistance_3;
  private static Method $method_getCreationTime_4;
  private static Method $method_getDescription_5;
  private static Method $method_getFolderMemberCount_6;
  private static Method $method_getGroupFile_7;
  private static Method $method_getGroupPath_8;
  private static Method $method_getLastModified_9;
  private static Method $method_getLastModifiedUser_10;
  private static Method $method_getMemberCount_11;
  private static Method $method_getMembers_12;
  private static Method $method_getMoniker_13;
  private static Method $method_getName_14;
  private static Method $method_getParentGroup_15;
  private static Method $method_getParentGroupPath_16;
  private static Method $method_getPath_17;
  private static Method $method_getProperties_18;
  private static Method $method_getSubGroupProxies_19;
  private static Method $method_getSubGroups_20;
  private static Method $method_moveBroadcast_21;
  private static Method $method_moveGroup_22;
  private static Method $method_newSubGroup_23;
  private static Method $method_removeGroup_24;
  private static Method $method_renameGroup_25;
  private static Method $method_setGroupDescription_26;
  private static Method $method_setGroupProperties_27;
  private static Method $method_setLastModifiedUser_28;
  private static Method $method_setPath_29;
  /**
   * Lazily filled Class caches used only by the static initializer, so each type goes through
   * class$ at most once; what each holds is set by the string passed to class$, not by the field
   * name.
   */
  static Class class$com$sas$email$server$InternalGroup;
  static Class class$com$sas$email$rmi$BulkEmailBroadcast;
  static Class class$com$sas$email$rmi$BulkEmailServerUserContext;
  static Class class$com$sas$email$server$standalone$FileBroadcastGroup;
  static Class class$com$sas$email$rmi$BulkEmailBroadcastGroup;
  static Class class$java$lang$String;
  static Class class$java$util$Properties;

  /**
   * The RemoteRef carries the link to the server-side object; every method below dispatches
   * through the inherited ref field that this call sets.
   */
  public FileBroadcastGroupImpl_Stub(RemoteRef remoteRef)
  {
    super(remoteRef);
  }

  /**
   * Sends one broadcast to the server object and blocks until the remote call returns; with no
   * return value, whatever invoke yields is discarded.
   */
  public void addBroadcast(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // The long is the method hash that RemoteRef.invoke sends so the server side can select the
      // operation; it must match the hash the server expects for addBroadcast(BulkEmailBroadcast).
      this.ref.invoke(this, $method_addBroadcast_0, new Object[] { broadcast }, -2794567275159746273L);
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through untouched, including those raised remotely and re-thrown
      // by invoke; this catch must precede the Exception catch, or they would be wrapped.
      throw e;
    }
    catch (RemoteException e)
    {
      // RemoteException is checked but declared, so it is rethrown as is; it covers transport
      // failures as well as remote errors.
      throw e;
    }
    catch (Exception e)
    {
      // Any other checked exception cannot be declared here, so it is wrapped; for example, a
      // checked exception thrown by the server implementation reaches the caller as an
      // UnexpectedException whose cause is that exception.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Asks the server whether the given user context may read this group; the check runs remotely,
   * so each call costs one round trip.
   */
  public boolean canRead(BulkEmailServerUserContext userContext)
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_canRead_1, new Object[] { userContext }, 2534353660055749938L);
      // invoke returns the primitive boxed as Boolean; unboxing a null result would throw
      // NullPointerException, which leaves through the RuntimeException catch unchanged.
      return ((Boolean)result).booleanValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Has the same shape as canRead but asks for write access; the two checks are separate remote
   * calls, so a caller that needs both pays two round trips and may see answers from different
   * moments.
   */
  public boolean canWrite(BulkEmailServerUserContext userContext)
    throws RemoteException
  {
    try
    {
      // The hash differs from canRead's even though the parameter list is the same, because the
      // RMI method hash covers the method name as well as the signature.
      Object result = this.ref.invoke(this, $method_canWrite_2, new Object[] { userContext }, -3050350251602732479L);
      return ((Boolean)result).booleanValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Returns nothing, so any outcome other than normal completion reaches the caller only as an
   * exception through the catches below.
   */
  public void checkForExistance(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      // The initializer resolves this operation on FileBroadcastGroup rather than InternalGroup,
      // so its Method object comes from the standalone interface.
      this.ref.invoke(this, $method_checkForExistance_3, new Object[] { broadcast }, -4583839577402940464L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Loads a class by name through Class.forName, which uses the defining loader of this stub; only
   * the static initializer calls it, to fill the Class caches.
   */
  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Converted to an Error because the initializer catches only NoSuchMethodException; a
      // missing class therefore aborts stub initialization as a NoClassDefFoundError that carries
      // the loader's message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Takes no arguments, so null is passed as the argument array, which invoke accepts for
   * parameterless methods.
   */
  public long getCreationTime()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getCreationTime_4, null, 1196664158189930362L);
      // The server returns the long boxed as Long; the value is passed through unchanged, with no
      // unit conversion here.
      return ((Long)result).longValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * A null result passes the String cast, so callers must handle a missing description themselves.
   */
  public String getDescription()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getDescription_5, null, 6422245352532609268L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The cast fails with ClassCastException if the server returns another type, and that failure
   * passes through the RuntimeException catch unwrapped.
   */
  public FolderMemberCount getFolderMemberCount()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getFolderMemberCount_6, null, -4755782972550023572L);
      return ((FolderMemberCount)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The returned File is only a path value; checking or opening it here consults the local file
   * system, not the one the server used when it built the path.
   */
  public File getGroupFile()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getGroupFile_7, null, 1651162349239598860L);
      return ((File)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The initializer resolves this on BulkEmailBroadcastGroup, while getPath comes from
   * FileBroadcastGroup; they are distinct remote operations with distinct hashes, so neither can
   * stand in for the other.
   */
  public String getGroupPath()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getGroupPath_8, null, -4879289625311936216L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Fetched by its own remote call, separate from getLastModifiedUser, so the two values can
   * straddle a concurrent change on the server.
   */
  public long getLastModified()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getLastModified_9, null, 8738370303009284690L);
      return ((Long)result).longValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getLastModifiedUser()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getLastModifiedUser_10, null, 1710998213667713364L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The count arrives as a boxed long; reading it and then calling getMembers takes two round
   * trips, so the count may differ from the size of the returned Vector.
   */
  public long getMemberCount()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getMemberCount_11, null, -2037801859261584548L);
      return ((Long)result).longValue();
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The raw Vector is returned with no element checks; callers must cast each element and deal
   * with any ClassCastException themselves.
   */
  public Vector getMembers()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getMembers_12, null, -2464137396956272513L);
      return ((Vector)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getMoniker()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getMoniker_13, null, 2295418969210402494L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getName()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getName_14, null, 6317137956467216454L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The result is typed only as the group interface, so it may be another remote proxy, whose
   * methods then make their own remote calls.
   */
  public BulkEmailBroadcastGroup getParentGroup()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getParentGroup_15, null, 3182145328238191373L);
      return ((BulkEmailBroadcastGroup)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String getParentGroupPath()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getParentGroupPath_16, null, -6737107277640880449L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Read side of setPath; the initializer resolves both on FileBroadcastGroup.
   */
  public String getPath()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getPath_17, null, -5251162632552855607L);
      return ((String)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Properties is not a remote type, so RMI returns it by value; edits to it stay local unless
   * they are sent back through setGroupProperties.
   */
  public Properties getProperties()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getProperties_18, null, 6672352354970976945L);
      return ((Properties)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * getSubGroupProxies and getSubGroups are separate remote operations that both return raw
   * Vectors; the stub does not relate them, and their element types are whatever the server
   * supplies.
   */
  public Vector getSubGroupProxies()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getSubGroupProxies_19, null, 389045983699957854L);
      return ((Vector)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public Vector getSubGroups()
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_getSubGroups_20, null, 2590315451825056075L);
      return ((Vector)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The returned broadcast is a separate result from the argument; the stub does nothing to tie
   * the two together.
   */
  public BulkEmailBroadcast moveBroadcast(BulkEmailBroadcast broadcast)
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_moveBroadcast_21, new Object[] { broadcast }, -6307684105989680518L);
      return ((BulkEmailBroadcast)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Arguments are packed in declaration order, group first and then user context; this order must
   * match the parameter types registered for moveGroup in the initializer.
   */
  public void moveGroup(BulkEmailBroadcastGroup group, BulkEmailServerUserContext userContext)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_moveGroup_22, new Object[] { group, userContext }, 4656949500995368615L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * The name goes first and the user context second; the result is cast to the group interface,
   * and a null result passes the cast unchanged.
   */
  public BulkEmailBroadcastGroup newSubGroup(String name, BulkEmailServerUserContext userContext)
    throws RemoteException
  {
    try
    {
      // This hash belongs to the newSubGroup(String, BulkEmailServerUserContext) signature;
      // changing either parameter type on the interface would need a different value here.
      Object result = this.ref.invoke(this, $method_newSubGroup_23, new Object[] { name, userContext }, -7267895846968869545L);
      return ((BulkEmailBroadcastGroup)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Passes a null argument array like the getters; completion without an exception is the only
   * sign of success.
   */
  public void removeGroup()
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_removeGroup_24, null, 4827608319195562049L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * newName comes before the user context in the array, matching the String-then-context order
   * registered for renameGroup.
   */
  public void renameGroup(String newName, BulkEmailServerUserContext userContext)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_renameGroup_25, new Object[] { newName, userContext }, 4443868443038999554L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * A null description is packed as an element of a one-element array, not as a null array, so the
   * call still matches the one-parameter signature.
   */
  public void setGroupDescription(String description)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_setGroupDescription_26, new Object[] { description }, 2616535124962501949L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Unlike the other setters, this one returns a value, which is cast to BulkEmailBroadcastGroup;
   * the argument travels as a Properties value.
   */
  public BulkEmailBroadcastGroup setGroupProperties(Properties properties)
    throws RemoteException
  {
    try
    {
      Object result = this.ref.invoke(this, $method_setGroupProperties_27, new Object[] { properties }, -5811145370728157747L);
      return ((BulkEmailBroadcastGroup)result);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setLastModifiedUser(String user)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_setLastModifiedUser_28, new Object[] { user }, -7423011584828157987L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void setPath(String path)
    throws RemoteException
  {
    try
    {
      this.ref.invoke(this, $method_setPath_29, new Object[] { path }, -6577286586814013163L);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  // Looks up the remote interface methods once; the stub methods above invoke them by reference.
  static
  {
    // Each lookup below follows the same steps. It takes the owner interface from its cache field,
    // loading and storing it through class$ if the field is empty. It then builds a Class array
    // sized to the parameter count, fills it in order and calls getMethod with the name. Any
    // mismatch in name or types throws NoSuchMethodException.
    try
    {
      // The conditional assignment loads the class only on first use; later lookups reuse the
      // stored Class, so InternalGroup is loaded once however many methods it owns.
      Class addBroadcastOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] addBroadcastParams = new Class[1];
      Class addBroadcastParam0 = class$com$sas$email$rmi$BulkEmailBroadcast == null ? (class$com$sas$email$rmi$BulkEmailBroadcast = class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) : class$com$sas$email$rmi$BulkEmailBroadcast;
      addBroadcastParams[0] = addBroadcastParam0;
      // getMethod finds public methods, including those inherited from superinterfaces, so the
      // owner must declare or inherit addBroadcast with exactly this parameter list.
      $method_addBroadcast_0 = addBroadcastOwner.getMethod("addBroadcast", addBroadcastParams);
      Class canReadOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] canReadParams = new Class[1];
      Class canReadParam0 = class$com$sas$email$rmi$BulkEmailServerUserContext == null ? (class$com$sas$email$rmi$BulkEmailServerUserContext = class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) : class$com$sas$email$rmi$BulkEmailServerUserContext;
      canReadParams[0] = canReadParam0;
      $method_canRead_1 = canReadOwner.getMethod("canRead", canReadParams);
      Class canWriteOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] canWriteParams = new Class[1];
      Class canWriteParam0 = class$com$sas$email$rmi$BulkEmailServerUserContext == null ? (class$com$sas$email$rmi$BulkEmailServerUserContext = class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) : class$com$sas$email$rmi$BulkEmailServerUserContext;
      canWriteParams[0] = canWriteParam0;
      $method_canWrite_2 = canWriteOwner.getMethod("canWrite", canWriteParams);
      // checkForExistance, getPath and setPath are the only three lookups owned by
      // FileBroadcastGroup.
      Class checkForExistanceOwner = class$com$sas$email$server$standalone$FileBroadcastGroup == null ? (class$com$sas$email$server$standalone$FileBroadcastGroup = class$("com.ralnoro.email.server.standalone.FileBroadcastGroup")) : class$com$sas$email$server$standalone$FileBroadcastGroup;
      Class[] checkForExistanceParams = new Class[1];
      Class checkForExistanceParam0 = class$com$sas$email$rmi$BulkEmailBroadcast == null ? (class$com$sas$email$rmi$BulkEmailBroadcast = class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) : class$com$sas$email$rmi$BulkEmailBroadcast;
      checkForExistanceParams[0] = checkForExistanceParam0;
      $method_checkForExistance_3 = checkForExistanceOwner.getMethod("checkForExistance", checkForExistanceParams);
      // Parameterless methods get a zero-length array here, not null, before the lookup.
      Class getCreationTimeOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getCreationTimeParams = new Class[0];
      $method_getCreationTime_4 = getCreationTimeOwner.getMethod("getCreationTime", getCreationTimeParams);
      Class getDescriptionOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getDescriptionParams = new Class[0];
      $method_getDescription_5 = getDescriptionOwner.getMethod("getDescription", getDescriptionParams);
      Class getFolderMemberCountOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getFolderMemberCountParams = new Class[0];
      $method_getFolderMemberCount_6 = getFolderMemberCountOwner.getMethod("getFolderMemberCount", getFolderMemberCountParams);
      Class getGroupFileOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] getGroupFileParams = new Class[0];
      $method_getGroupFile_7 = getGroupFileOwner.getMethod("getGroupFile", getGroupFileParams);
      Class getGroupPathOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getGroupPathParams = new Class[0];
      $method_getGroupPath_8 = getGroupPathOwner.getMethod("getGroupPath", getGroupPathParams);
      Class getLastModifiedOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getLastModifiedParams = new Class[0];
      $method_getLastModified_9 = getLastModifiedOwner.getMethod("getLastModified", getLastModifiedParams);
      Class getLastModifiedUserOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getLastModifiedUserParams = new Class[0];
      $method_getLastModifiedUser_10 = getLastModifiedUserOwner.getMethod("getLastModifiedUser", getLastModifiedUserParams);
      Class getMemberCountOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getMemberCountParams = new Class[0];
      $method_getMemberCount_11 = getMemberCountOwner.getMethod("getMemberCount", getMemberCountParams);
      Class getMembersOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] getMembersParams = new Class[0];
      $method_getMembers_12 = getMembersOwner.getMethod("getMembers", getMembersParams);
      Class getMonikerOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getMonikerParams = new Class[0];
      $method_getMoniker_13 = getMonikerOwner.getMethod("getMoniker", getMonikerParams);
      Class getNameOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getNameParams = new Class[0];
      $method_getName_14 = getNameOwner.getMethod("getName", getNameParams);
      Class getParentGroupOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getParentGroupParams = new Class[0];
      $method_getParentGroup_15 = getParentGroupOwner.getMethod("getParentGroup", getParentGroupParams);
      Class getParentGroupPathOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getParentGroupPathParams = new Class[0];
      $method_getParentGroupPath_16 = getParentGroupPathOwner.getMethod("getParentGroupPath", getParentGroupPathParams);
      Class getPathOwner = class$com$sas$email$server$standalone$FileBroadcastGroup == null ? (class$com$sas$email$server$standalone$FileBroadcastGroup = class$("com.ralnoro.email.server.standalone.FileBroadcastGroup")) : class$com$sas$email$server$standalone$FileBroadcastGroup;
      Class[] getPathParams = new Class[0];
      $method_getPath_17 = getPathOwner.getMethod("getPath", getPathParams);
      Class getPropertiesOwner = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      Class[] getPropertiesParams = new Class[0];
      $method_getProperties_18 = getPropertiesOwner.getMethod("getProperties", getPropertiesParams);
      Class getSubGroupProxiesOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] getSubGroupProxiesParams = new Class[0];
      $method_getSubGroupProxies_19 = getSubGroupProxiesOwner.getMethod("getSubGroupProxies", getSubGroupProxiesParams);
      Class getSubGroupsOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] getSubGroupsParams = new Class[0];
      $method_getSubGroups_20 = getSubGroupsOwner.getMethod("getSubGroups", getSubGroupsParams);
      Class moveBroadcastOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] moveBroadcastParams = new Class[1];
      Class moveBroadcastParam0 = class$com$sas$email$rmi$BulkEmailBroadcast == null ? (class$com$sas$email$rmi$BulkEmailBroadcast = class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) : class$com$sas$email$rmi$BulkEmailBroadcast;
      moveBroadcastParams[0] = moveBroadcastParam0;
      $method_moveBroadcast_21 = moveBroadcastOwner.getMethod("moveBroadcast", moveBroadcastParams);
      Class moveGroupOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      // Two-element array: index 0 must hold the group type and index 1 the user context, matching
      // the argument order that moveGroup packs at call time.
      Class[] moveGroupParams = new Class[2];
      Class moveGroupParam0 = class$com$sas$email$rmi$BulkEmailBroadcastGroup == null ? (class$com$sas$email$rmi$BulkEmailBroadcastGroup = class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")) : class$com$sas$email$rmi$BulkEmailBroadcastGroup;
      moveGroupParams[0] = moveGroupParam0;
      Class moveGroupParam1 = class$com$sas$email$rmi$BulkEmailServerUserContext == null ? (class$com$sas$email$rmi$BulkEmailServerUserContext = class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) : class$com$sas$email$rmi$BulkEmailServerUserContext;
      moveGroupParams[1] = moveGroupParam1;
      $method_moveGroup_22 = moveGroupOwner.getMethod("moveGroup", moveGroupParams);
      Class newSubGroupOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] newSubGroupParams = new Class[2];
      // java.lang.String goes through the same cache-and-load path as the project types.
      Class newSubGroupParam0 = class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String;
      newSubGroupParams[0] = newSubGroupParam0;
      Class newSubGroupParam1 = class$com$sas$email$rmi$BulkEmailServerUserContext == null ? (class$com$sas$email$rmi$BulkEmailServerUserContext = class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) : class$com$sas$email$rmi$BulkEmailServerUserContext;
      newSubGroupParams[1] = newSubGroupParam1;
      $method_newSubGroup_23 = newSubGroupOwner.getMethod("newSubGroup", newSubGroupParams);
      Class removeGroupOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] removeGroupParams = new Class[0];
      $method_removeGroup_24 = removeGroupOwner.getMethod("removeGroup", removeGroupParams);
      Class renameGroupOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] renameGroupParams = new Class[2];
      Class renameGroupParam0 = class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String;
      renameGroupParams[0] = renameGroupParam0;
      Class renameGroupParam1 = class$com$sas$email$rmi$BulkEmailServerUserContext == null ? (class$com$sas$email$rmi$BulkEmailServerUserContext = class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) : class$com$sas$email$rmi$BulkEmailServerUserContext;
      renameGroupParams[1] = renameGroupParam1;
      $method_renameGroup_25 = renameGroupOwner.getMethod("renameGroup", renameGroupParams);
      Class setGroupDescriptionOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] setGroupDescriptionParams = new Class[1];
      Class setGroupDescriptionParam0 = class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String;
      setGroupDescriptionParams[0] = setGroupDescriptionParam0;
      $method_setGroupDescription_26 = setGroupDescriptionOwner.getMethod("setGroupDescription", setGroupDescriptionParams);
      Class setGroupPropertiesOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] setGroupPropertiesParams = new Class[1];
      Class setGroupPropertiesParam0 = class$java$util$Properties == null ? (class$java$util$Properties = class$("java.util.Properties")) : class$java$util$Properties;
      setGroupPropertiesParams[0] = setGroupPropertiesParam0;
      $method_setGroupProperties_27 = setGroupPropertiesOwner.getMethod("setGroupProperties", setGroupPropertiesParams);
      Class setLastModifiedUserOwner = class$com$sas$email$server$InternalGroup == null ? (class$com$sas$email$server$InternalGroup = class$("com.ralnoro.email.server.InternalGroup")) : class$com$sas$email$server$InternalGroup;
      Class[] setLastModifiedUserParams = new Class[1];
      Class setLastModifiedUserParam0 = class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String;
      setLastModifiedUserParams[0] = setLastModifiedUserParam0;
      $method_setLastModifiedUser_28 = setLastModifiedUserOwner.getMethod("setLastModifiedUser", setLastModifiedUserParams);
      Class setPathOwner = class$com$sas$email$server$standalone$FileBroadcastGroup == null ? (class$com$sas$email$server$standalone$FileBroadcastGroup = class$("com.ralnoro.email.server.standalone.FileBroadcastGroup")) : class$com$sas$email$server$standalone$FileBroadcastGroup;
      Class[] setPathParams = new Class[1];
      Class setPathParam0 = class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String;
      setPathParams[0] = setPathParam0;
      // The last assignment; only once this line runs has every Method field been set, and any
      // earlier failure leaves the class uninitialized.
      $method_setPath_29 = setPathOwner.getMethod("setPath", setPathParams);
    }
    catch (NoSuchMethodException e)
    {
      // The exception is replaced by an Error with a fixed message, and its cause is not attached,
      // so the missing method's name does not appear. Once initialization fails this way, later
      // attempts to use the class raise NoClassDefFoundError.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
}
