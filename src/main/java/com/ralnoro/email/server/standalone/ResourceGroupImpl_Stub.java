/*
 * Client-side proxy for a remote resource group: each interface method is forwarded over RMI
 * through the RemoteRef that RemoteStub keeps in the protected field ref, supplied at
 * construction. A static initializer resolves one reflective Method per remote operation when the
 * class loads, using the helper Class fields to cache the types it looks up. Each call packs its
 * arguments into an Object array and passes that array, the cached Method and a fixed long
 * operation hash to ref.invoke, then casts or unboxes the returned Object. RuntimeException and
 * RemoteException pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.FolderMemberCount;
import com.ralnoro.email.rmi.ResourceGroup;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;
import java.util.Vector;

/**
 * Stubs for remote objects on the client, use to invoke methods on
 * corresponding remote objects.
 */
public final class ResourceGroupImpl_Stub
    extends RemoteStub
    implements ResourceGroup, FileBroadcastGroup, Remote
{
    /**
     * Stub instances are serializable through RemoteStub, so this value must agree between the JVM
     * that writes a stub and the one that reads it; changing it makes stubs serialized with the
     * old value unreadable.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Reflective handles for the remote operations, assigned once in the static initializer and
     * shared by all stub instances; each method below hands its own handle to ref.invoke, so every
     * one of these fields must be set by the end of class initialization.
     */
    private static Method addBroadcastMethod;
    private static Method canReadMethod;
    private static Method canWriteMethod;
    private static Method checkForExistanceMethod;
    private static Method getCreationTimeMethod;
    private static Method getDescriptionMethod;
    private static Method getFolderMemberCountMethod;
    private static Method getGroupFileMethod;
    private static Method getGroupPathMethod;
    private static Method getLastModifiedMethod;
    private static Method getLastModifiedUserMethod;
    private static Method getMemberCountMethod;
    private static Method getMembersMethod;
    private static Method getMonikerMethod;
    private static Method getNameMethod;
    private static Method getParentGroupMethod;
    private static Method getParentGroupPathMethod;
    private static Method getPathMethod;
    private static Method getPropertiesMethod;
    private static Method getSubGroupProxiesMethod;
    private static Method getSubGroupsMethod;
    private static Method moveBroadcastMethod;
    private static Method moveGroupMethod;
    private static Method newSubGroupMethod;
    private static Method removeGroupMethod;
    private static Method renameGroupMethod;
    private static Method setGroupDescriptionMethod;
    private static Method setGroupPropertiesMethod;
    private static Method setLastModifiedUserMethod;
    private static Method setPathMethod;
    
    /**
     * Caches for loaded types, used by the static initializer below: each starts null, is set by
     * loadClass the first time a lookup needs it, and is reused by the later ternary expressions,
     * so each name goes through Class.forName once.
     */
    static Class internalGroupClass;
    static Class bulkEmailBroadcastClass;
    static Class bulkEmailServerUserContextClass;
    static Class fileBroadcastGroupClass;
    static Class bulkEmailBroadcastGroupClass;
    static Class stringClass;
    static Class propertiesClass;
    
    
    static {
	// Every lookup names exact parameter types, so if a signature on the named interface differs
	// from the Class array given here, getMethod throws NoSuchMethodException and class
	// initialization stops.
	try {
            // Worked case of the caching pattern: internalGroupClass is still null here, so
            // loadClass resolves the InternalGroup interface and stores it; the next line finds it
            // non-null and skips the load.
            addBroadcastMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("addBroadcast", new Class[] {(bulkEmailBroadcastClass != null ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
	    canReadMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("canRead", new Class[] {(bulkEmailServerUserContextClass != null ? bulkEmailServerUserContextClass : (bulkEmailServerUserContextClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")))});
	    canWriteMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("canWrite", new Class[] {(bulkEmailServerUserContextClass != null ? bulkEmailServerUserContextClass : (bulkEmailServerUserContextClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")))});
	    // checkForExistance, getPath and setPath are looked up on FileBroadcastGroup, which
	    // matches the stub's implements clause, so callers holding the stub as a
	    // FileBroadcastGroup reach these three operations.
	    checkForExistanceMethod = (fileBroadcastGroupClass != null ? fileBroadcastGroupClass : (fileBroadcastGroupClass = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("checkForExistance", new Class[] {(bulkEmailBroadcastClass != null ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
	    // Parameterless operations are looked up with an empty Class array; this one and most
	    // getters resolve against BulkEmailBroadcastGroup.
	    getCreationTimeMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getCreationTime", new Class[] {});
	    getDescriptionMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getDescription", new Class[] {});
	    getFolderMemberCountMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getFolderMemberCount", new Class[] {});
	    getGroupFileMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getGroupFile", new Class[] {});
	    getGroupPathMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getGroupPath", new Class[] {});
	    getLastModifiedMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModified", new Class[] {});
	    getLastModifiedUserMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModifiedUser", new Class[] {});
	    getMemberCountMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMemberCount", new Class[] {});
	    getMembersMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getMembers", new Class[] {});
	    getMonikerMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMoniker", new Class[] {});
	    getNameMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getName", new Class[] {});
	    getParentGroupMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroup", new Class[] {});
	    getParentGroupPathMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroupPath", new Class[] {});
	    getPathMethod = (fileBroadcastGroupClass != null ? fileBroadcastGroupClass : (fileBroadcastGroupClass = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("getPath", new Class[] {});
	    getPropertiesMethod = (bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getProperties", new Class[] {});
	    getSubGroupProxiesMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroupProxies", new Class[] {});
	    getSubGroupsMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroups", new Class[] {});
	    moveBroadcastMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("moveBroadcast", new Class[] {(bulkEmailBroadcastClass != null ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
	    // The Class array order, group then user context, must match the order in which moveGroup
	    // packs its Object array, because arguments are paired with parameters by position.
	    moveGroupMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("moveGroup", new Class[] {(bulkEmailBroadcastGroupClass != null ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))), (bulkEmailServerUserContextClass != null ? bulkEmailServerUserContextClass : (bulkEmailServerUserContextClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")))});
	    // newSubGroup and renameGroup share the signature (String, BulkEmailServerUserContext) but
	    // resolve to distinct Method objects by name, and each call site carries its own hash.
	    newSubGroupMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("newSubGroup", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (bulkEmailServerUserContextClass != null ? bulkEmailServerUserContextClass : (bulkEmailServerUserContextClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")))});
	    removeGroupMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("removeGroup", new Class[] {});
	    renameGroupMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("renameGroup", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (bulkEmailServerUserContextClass != null ? bulkEmailServerUserContextClass : (bulkEmailServerUserContextClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")))});
	    setGroupDescriptionMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupDescription", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    setGroupPropertiesMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupProperties", new Class[] {(propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))});
	    setLastModifiedUserMethod = (internalGroupClass != null ? internalGroupClass : (internalGroupClass = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setLastModifiedUser", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	    setPathMethod = (fileBroadcastGroupClass != null ? fileBroadcastGroupClass : (fileBroadcastGroupClass = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("setPath", new Class[] {(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))});
	} catch (NoSuchMethodException e) {
	    // NoSuchMethodError is an Error, so it leaves the initializer unwrapped and marks the
	    // class as failed; later attempts to use the stub class then get NoClassDefFoundError
	    // instead of a retried lookup.
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }

    /**
     * Constructs a stub that references a remote object using a 
     * specified Reference.
     * @param ref Reference to a remote object
     */
    public ResourceGroupImpl_Stub(RemoteRef ref) {
	// RemoteStub stores the reference in the protected ref field that every method below invokes,
	// so this reference carries all traffic for the instance.
	super(ref);
    }

    public void addBroadcast(BulkEmailBroadcast $param_BulkEmailBroadcast_1)
	throws RemoteException
    {
	try {
	    // A void operation, so the Object returned by invoke is discarded; the trailing long is
	    // the operation hash the remote side uses to select the method, and it must match that
	    // side's view of this signature.
	    ref.invoke(this, addBroadcastMethod,  new java.lang.Object[] {$param_BulkEmailBroadcast_1}, -2794567275159746273L);
	} catch (RuntimeException e) {
	    // Runtime exceptions propagate unchanged; this catch and the RemoteException one must stay
	    // ahead of the Exception catch, which wraps whatever reaches it.
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    // Any other checked exception is not declared by the interface method, so it is wrapped in
	    // UnexpectedException, itself a RemoteException, which keeps the throws clause valid.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public boolean canRead(BulkEmailServerUserContext $param_BulkEmailServerUserContext_1)
	throws RemoteException
    {
	try {
	    // The user context is the only argument, and the boolean answer comes back boxed.
	    Object $result = ref.invoke(this, canReadMethod,  new java.lang.Object[] {$param_BulkEmailServerUserContext_1}, 2534353660055749938L);
	    // Unboxing expects a Boolean: a null or differently typed result raises
	    // NullPointerException or ClassCastException, which leave through the RuntimeException
	    // branch.
	    return ((Boolean)$result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public boolean canWrite(BulkEmailServerUserContext $param_BulkEmailServerUserContext_1)
	throws RemoteException
    {
	try {
	    // Same shape as canRead; only the Method field and the hash differ, and both must be the
	    // pair belonging to canWrite for the right check to run remotely.
	    Object $result = ref.invoke(this, canWriteMethod,  new java.lang.Object[] {$param_BulkEmailServerUserContext_1}, -3050350251602732479L);
	    return ((Boolean)$result).booleanValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void checkForExistance(BulkEmailBroadcast $param_BulkEmailBroadcast_1)
	throws RemoteException
    {
	try {
	    // Dispatched through the FileBroadcastGroup handle; nothing is returned, so an exception
	    // is the only outcome the caller can observe.
	    ref.invoke(this, checkForExistanceMethod,  new java.lang.Object[] {$param_BulkEmailBroadcast_1}, -4583839577402940464L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Resolves a class by name for the static initializer, turning the checked
     * ClassNotFoundException into an Error so the initializer needs no extra catch for it.
     */
    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (java.lang.ClassNotFoundException ex) {
	    // The original message is kept, but the ClassNotFoundException itself is not attached as a
	    // cause.
	    throw new java.lang.NoClassDefFoundError(ex.getMessage());
	}
    }

    public long getCreationTime()
	throws RemoteException
    {
	try {
	    // The operation takes no parameters, so null is passed as the argument list.
	    Object $result = ref.invoke(this, getCreationTimeMethod,  null, 1196664158189930362L);
	    // The long arrives boxed as a Long and is unboxed here, so a null result would surface as
	    // NullPointerException, not zero.
	    return ((Long)$result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getDescription()
	throws RemoteException
    {
	try {
	    // The String is returned as received; the cast succeeds for null, so a null description
	    // reaches the caller as null.
	    Object $result = ref.invoke(this, getDescriptionMethod,  null, 6422245352532609268L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public FolderMemberCount getFolderMemberCount()
	throws RemoteException
    {
	try {
	    // The result is deserialized locally, so FolderMemberCount must be loadable on this side
	    // for the cast to be reached.
	    Object $result = ref.invoke(this, getFolderMemberCountMethod,  null, -4755782972550023572L);
	    return ((FolderMemberCount)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public java.io.File getGroupFile()
	throws RemoteException
    {
	try {
	    // java.io.File is serializable and not remote, so the caller gets a local object naming a
	    // path from the remote side, which need not exist on this machine.
	    Object $result = ref.invoke(this, getGroupFileMethod,  null, 1651162349239598860L);
	    return ((java.io.File)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getGroupPath()
	throws RemoteException
    {
	try {
	    // Same String pattern as getDescription, with its own Method handle and hash.
	    Object $result = ref.invoke(this, getGroupPathMethod,  null, -4879289625311936216L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long getLastModified()
	throws RemoteException
    {
	try {
	    // Unboxed exactly like getCreationTime, so a missing result surfaces as
	    // NullPointerException.
	    Object $result = ref.invoke(this, getLastModifiedMethod,  null, 8738370303009284690L);
	    return ((Long)$result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getLastModifiedUser()
	throws RemoteException
    {
	try {
	    // Paired with setLastModifiedUser further down; both carry the user as a plain String.
	    Object $result = ref.invoke(this, getLastModifiedUserMethod,  null, 1710998213667713364L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public long getMemberCount()
	throws RemoteException
    {
	try {
	    // The interface returns a primitive long, so the value crosses as a Long and is unboxed.
	    Object $result = ref.invoke(this, getMemberCountMethod,  null, -2037801859261584548L);
	    return ((Long)$result).longValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Vector getMembers()
	throws RemoteException
    {
	try {
	    // Vector is used as a raw type: the cast checks only that the container is a Vector, not
	    // what its elements are.
	    Object $result = ref.invoke(this, getMembersMethod,  null, -2464137396956272513L);
	    return ((Vector)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getMoniker()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, getMonikerMethod,  null, 2295418969210402494L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getName()
	throws RemoteException
    {
	try {
	    // A String getter resolved against BulkEmailBroadcastGroup, returned without conversion.
	    Object $result = ref.invoke(this, getNameMethod,  null, 6317137956467216454L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public BulkEmailBroadcastGroup getParentGroup()
	throws RemoteException
    {
	try {
	    // If the remote side returns an exported remote object, the client receives its stub;
	    // otherwise it receives a serialized copy.
	    Object $result = ref.invoke(this, getParentGroupMethod,  null, 3182145328238191373L);
	    return ((BulkEmailBroadcastGroup)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getParentGroupPath()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, getParentGroupPathMethod,  null, -6737107277640880449L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String getPath()
	throws RemoteException
    {
	try {
	    // getPath and setPath both use FileBroadcastGroup handles, unlike the group path getters
	    // above.
	    Object $result = ref.invoke(this, getPathMethod,  null, -5251162632552855607L);
	    return ((String)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Properties getProperties()
	throws RemoteException
    {
	try {
	    // Properties is not a remote type, so the caller gets a local copy; edits to it remain
	    // local until passed back through setGroupProperties.
	    Object $result = ref.invoke(this, getPropertiesMethod,  null, 6672352354970976945L);
	    return ((Properties)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Vector getSubGroupProxies()
	throws RemoteException
    {
	try {
	    // Returns a raw Vector under its own hash; getSubGroups below has the same shape and
	    // differs only in which remote method runs.
	    Object $result = ref.invoke(this, getSubGroupProxiesMethod,  null, 389045983699957854L);
	    return ((Vector)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public Vector getSubGroups()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, getSubGroupsMethod,  null, 2590315451825056075L);
	    return ((Vector)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public BulkEmailBroadcast moveBroadcast(BulkEmailBroadcast $param_BulkEmailBroadcast_1)
	throws RemoteException
    {
	try {
	    // The broadcast is the only element of the argument array, and the result is cast to
	    // BulkEmailBroadcast.
	    Object $result = ref.invoke(this, moveBroadcastMethod,  new java.lang.Object[] {$param_BulkEmailBroadcast_1}, -6307684105989680518L);
	    return ((BulkEmailBroadcast)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void moveGroup(BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_1, BulkEmailServerUserContext $param_BulkEmailServerUserContext_2)
	throws RemoteException
    {
	try {
	    // The arguments go in the same order as the Class array used to resolve moveGroupMethod:
	    // group first, then user context.
	    ref.invoke(this, moveGroupMethod,  new java.lang.Object[] {$param_BulkEmailBroadcastGroup_1, $param_BulkEmailServerUserContext_2}, 4656949500995368615L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public BulkEmailBroadcastGroup newSubGroup(String $param_1, BulkEmailServerUserContext $param_BulkEmailServerUserContext_2)
	throws RemoteException
    {
	try {
	    // The name and user context travel in declaration order, and the returned group is cast
	    // without further checks.
	    Object $result = ref.invoke(this, newSubGroupMethod,  new java.lang.Object[] {$param_1, $param_BulkEmailServerUserContext_2}, -7267895846968869545L);
	    return ((BulkEmailBroadcastGroup)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void removeGroup()
	throws RemoteException
    {
	try {
	    // No arguments and no result, so a normal return is the only sign of success.
	    ref.invoke(this, removeGroupMethod,  null, 4827608319195562049L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void renameGroup(String $param_1, BulkEmailServerUserContext $param_BulkEmailServerUserContext_2)
	throws RemoteException
    {
	try {
	    // Same argument layout as newSubGroup, but the result of invoke is discarded.
	    ref.invoke(this, renameGroupMethod,  new java.lang.Object[] {$param_1, $param_BulkEmailServerUserContext_2}, 4443868443038999554L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void setGroupDescription(String $param_1)
	throws RemoteException
    {
	try {
	    // The single String argument is wrapped in a one-element array.
	    ref.invoke(this, setGroupDescriptionMethod,  new java.lang.Object[] {$param_1}, 2616535124962501949L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public BulkEmailBroadcastGroup setGroupProperties(Properties $param_Properties_1)
	throws RemoteException
    {
	try {
	    // Unlike the other setters, this one returns a group, cast from the invoke result.
	    Object $result = ref.invoke(this, setGroupPropertiesMethod,  new java.lang.Object[] {$param_Properties_1}, -5811145370728157747L);
	    return ((BulkEmailBroadcastGroup)$result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void setLastModifiedUser(String $param_1)
	throws RemoteException
    {
	try {
	    // Sends the user name as the only argument and ignores the returned Object.
	    ref.invoke(this, setLastModifiedUserMethod,  new java.lang.Object[] {$param_1}, -7423011584828157987L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public void setPath(String $param_1)
	throws RemoteException
    {
	try {
	    // Last of the three FileBroadcastGroup operations; the new path travels as a single String
	    // argument.
	    ref.invoke(this, setPathMethod,  new java.lang.Object[] {$param_1}, -6577286586814013163L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }


}
