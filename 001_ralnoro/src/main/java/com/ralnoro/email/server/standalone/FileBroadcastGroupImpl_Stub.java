/*
 * Client-side Java RMI proxy for a remote file-backed broadcast group. Each interface method packs
 * its arguments into an Object array and passes them, with a prebuilt reflective Method and a
 * fixed method hash, to the inherited RemoteRef; the RemoteRef performs the remote call and
 * returns the unmarshalled reply. The static initializer must succeed before any call can happen,
 * because it resolves all twenty-nine Method objects from three declaring interfaces through a
 * lazily filled cache of Class objects. Each method then casts or unboxes the returned Object. Any
 * checked exception other than RemoteException is wrapped, so it never escapes undeclared.
 */
package com.ralnoro.email.server.standalone;

import java.rmi.Remote;
import java.rmi.server.RemoteStub;

public final class FileBroadcastGroupImpl_Stub extends RemoteStub implements FileBroadcastGroup, Remote {

    /**
     * RemoteStub is serializable, and stubs travel between JVMs as marshalled objects. Both ends
     * therefore need this same serial version to deserialize the stub.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Reflective handles for each remote operation, set once by the static initializer and passed
     * to RemoteRef.invoke to name the interface method being called. The numeric suffixes keep the
     * names distinct and follow sorted method-name order, from addBroadcast as 0 to setPath as 28.
     */
    private static java.lang.reflect.Method $method_addBroadcast_0;
    private static java.lang.reflect.Method $method_canRead_1;
    private static java.lang.reflect.Method $method_canWrite_2;
    private static java.lang.reflect.Method $method_checkForExistance_3;
    private static java.lang.reflect.Method $method_getCreationTime_4;
    private static java.lang.reflect.Method $method_getDescription_5;
    private static java.lang.reflect.Method $method_getGroupFile_6;
    private static java.lang.reflect.Method $method_getGroupPath_7;
    private static java.lang.reflect.Method $method_getLastModified_8;
    private static java.lang.reflect.Method $method_getLastModifiedUser_9;
    private static java.lang.reflect.Method $method_getMemberCount_10;
    private static java.lang.reflect.Method $method_getMembers_11;
    private static java.lang.reflect.Method $method_getMoniker_12;
    private static java.lang.reflect.Method $method_getName_13;
    private static java.lang.reflect.Method $method_getParentGroup_14;
    private static java.lang.reflect.Method $method_getParentGroupPath_15;
    private static java.lang.reflect.Method $method_getPath_16;
    private static java.lang.reflect.Method $method_getProperties_17;
    private static java.lang.reflect.Method $method_getSubGroupProxies_18;
    private static java.lang.reflect.Method $method_getSubGroups_19;
    private static java.lang.reflect.Method $method_moveBroadcast_20;
    private static java.lang.reflect.Method $method_moveGroup_21;
    private static java.lang.reflect.Method $method_newSubGroup_22;
    private static java.lang.reflect.Method $method_removeGroup_23;
    private static java.lang.reflect.Method $method_renameGroup_24;
    private static java.lang.reflect.Method $method_setGroupDescription_25;
    private static java.lang.reflect.Method $method_setGroupProperties_26;
    private static java.lang.reflect.Method $method_setLastModifiedUser_27;
    private static java.lang.reflect.Method $method_setPath_28;

    /**
     * Loads a class by fully qualified name for the lazy caches below. A missing class is turned
     * into NoClassDefFoundError, which carries only the original message. That is an Error, so it
     * can leave the static initializer, which cannot throw checked exceptions, and the stub class
     * then fails to initialize.
     */
    static java.lang.Class<?> _class$(java.lang.String n)
    {
        try {
            // Class.forName with one argument uses the class loader that defined this stub, so
            // each named interface must be visible to that loader.
            return java.lang.Class.forName(n);
        }
        catch (java.lang.ClassNotFoundException ex) {
            // The ClassNotFoundException itself is not attached as a cause; only its message text
            // is carried over.
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Cache slots for Class objects, each null until first needed. The initializer tests and
     * assigns them inline, so each class is loaded by name at most once even though most are
     * referenced many times in the lookups below.
     */
    static java.lang.Class _class$com$sas$email$server$InternalGroup;
    static java.lang.Class _class$com$sas$email$rmi$BulkEmailBroadcast;
    static java.lang.Class _class$com$sas$email$rmi$BulkEmailServerUserContext;
    static java.lang.Class _class$com$sas$email$server$standalone$FileBroadcastGroup;
    static java.lang.Class _class$com$sas$email$rmi$BulkEmailBroadcastGroup;
    static java.lang.Class _class$java$lang$String;
    static java.lang.Class _class$java$util$Properties;
    // Resolves the interface methods that remote calls are dispatched through.
    static {
        // All twenty-nine lookups share one try block. A single missing method therefore aborts
        // the whole initializer, and no Method field is ever used in that case because the class
        // never finishes initializing.
        try {
            // The pattern used on every line: the ternary reuses the cached InternalGroup Class if
            // present, otherwise loads and stores it. getMethod then finds the public addBroadcast
            // whose parameter list is exactly one BulkEmailBroadcast. Any mismatch in name or
            // parameter types raises NoSuchMethodException.
            $method_addBroadcast_0 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("addBroadcast", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailBroadcast != null) ? _class$com$sas$email$rmi$BulkEmailBroadcast : (_class$com$sas$email$rmi$BulkEmailBroadcast = _class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
            // canRead and canWrite share the same single-parameter signature and differ only by
            // name, so each Method field must be paired with its own hash in the call methods.
            $method_canRead_1 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("canRead", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? _class$com$sas$email$rmi$BulkEmailServerUserContext : (_class$com$sas$email$rmi$BulkEmailServerUserContext = _class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) });
            $method_canWrite_2 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("canWrite", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? _class$com$sas$email$rmi$BulkEmailServerUserContext : (_class$com$sas$email$rmi$BulkEmailServerUserContext = _class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) });
            // checkForExistance, getPath and setPath are looked up on FileBroadcastGroup, the
            // interface this stub implements directly, rather than on InternalGroup or
            // BulkEmailBroadcastGroup.
            $method_checkForExistance_3 = ((_class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? _class$com$sas$email$server$standalone$FileBroadcastGroup : (_class$com$sas$email$server$standalone$FileBroadcastGroup = _class$("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("checkForExistance", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailBroadcast != null) ? _class$com$sas$email$rmi$BulkEmailBroadcast : (_class$com$sas$email$rmi$BulkEmailBroadcast = _class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
            // An empty parameter array selects the no-argument form. getCreationTime and several
            // other getters are resolved on BulkEmailBroadcastGroup.
            $method_getCreationTime_4 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getCreationTime", new java.lang.Class[] {  });
            $method_getDescription_5 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getDescription", new java.lang.Class[] {  });
            // getGroupFile is resolved on InternalGroup even though it takes no arguments, unlike
            // the neighbouring getters that come from BulkEmailBroadcastGroup.
            $method_getGroupFile_6 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("getGroupFile", new java.lang.Class[] {  });
            $method_getGroupPath_7 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getGroupPath", new java.lang.Class[] {  });
            $method_getLastModified_8 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModified", new java.lang.Class[] {  });
            $method_getLastModifiedUser_9 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModifiedUser", new java.lang.Class[] {  });
            $method_getMemberCount_10 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMemberCount", new java.lang.Class[] {  });
            $method_getMembers_11 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("getMembers", new java.lang.Class[] {  });
            $method_getMoniker_12 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMoniker", new java.lang.Class[] {  });
            $method_getName_13 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getName", new java.lang.Class[] {  });
            $method_getParentGroup_14 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroup", new java.lang.Class[] {  });
            $method_getParentGroupPath_15 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroupPath", new java.lang.Class[] {  });
            $method_getPath_16 = ((_class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? _class$com$sas$email$server$standalone$FileBroadcastGroup : (_class$com$sas$email$server$standalone$FileBroadcastGroup = _class$("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("getPath", new java.lang.Class[] {  });
            $method_getProperties_17 = ((_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getProperties", new java.lang.Class[] {  });
            $method_getSubGroupProxies_18 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroupProxies", new java.lang.Class[] {  });
            $method_getSubGroups_19 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroups", new java.lang.Class[] {  });
            $method_moveBroadcast_20 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("moveBroadcast", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailBroadcast != null) ? _class$com$sas$email$rmi$BulkEmailBroadcast : (_class$com$sas$email$rmi$BulkEmailBroadcast = _class$("com.ralnoro.email.rmi.BulkEmailBroadcast")) });
            // Two-element arrays fix the parameter order: the group first, the user context
            // second. This order must match the interface declaration and the argument array that
            // moveGroup packs below.
            $method_moveGroup_21 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("moveGroup", new java.lang.Class[] { (_class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? _class$com$sas$email$rmi$BulkEmailBroadcastGroup : (_class$com$sas$email$rmi$BulkEmailBroadcastGroup = _class$("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), (_class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? _class$com$sas$email$rmi$BulkEmailServerUserContext : (_class$com$sas$email$rmi$BulkEmailServerUserContext = _class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) });
            // newSubGroup and renameGroup both take a String followed by a user context, so the
            // String Class slot is filled here, if it is still null, and reused by later lookups.
            $method_newSubGroup_22 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("newSubGroup", new java.lang.Class[] { (_class$java$lang$String != null) ? _class$java$lang$String : (_class$java$lang$String = _class$("java.lang.String")), (_class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? _class$com$sas$email$rmi$BulkEmailServerUserContext : (_class$com$sas$email$rmi$BulkEmailServerUserContext = _class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) });
            $method_removeGroup_23 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("removeGroup", new java.lang.Class[] {  });
            $method_renameGroup_24 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("renameGroup", new java.lang.Class[] { (_class$java$lang$String != null) ? _class$java$lang$String : (_class$java$lang$String = _class$("java.lang.String")), (_class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? _class$com$sas$email$rmi$BulkEmailServerUserContext : (_class$com$sas$email$rmi$BulkEmailServerUserContext = _class$("com.ralnoro.email.rmi.BulkEmailServerUserContext")) });
            $method_setGroupDescription_25 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupDescription", new java.lang.Class[] { (_class$java$lang$String != null) ? _class$java$lang$String : (_class$java$lang$String = _class$("java.lang.String")) });
            // The Properties Class is only needed for this one lookup, so its cache slot is filled
            // here.
            $method_setGroupProperties_26 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupProperties", new java.lang.Class[] { (_class$java$util$Properties != null) ? _class$java$util$Properties : (_class$java$util$Properties = _class$("java.util.Properties")) });
            $method_setLastModifiedUser_27 = ((_class$com$sas$email$server$InternalGroup != null) ? _class$com$sas$email$server$InternalGroup : (_class$com$sas$email$server$InternalGroup = _class$("com.ralnoro.email.server.InternalGroup"))).getMethod("setLastModifiedUser", new java.lang.Class[] { (_class$java$lang$String != null) ? _class$java$lang$String : (_class$java$lang$String = _class$("java.lang.String")) });
            $method_setPath_28 = ((_class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? _class$com$sas$email$server$standalone$FileBroadcastGroup : (_class$com$sas$email$server$standalone$FileBroadcastGroup = _class$("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("setPath", new java.lang.Class[] { (_class$java$lang$String != null) ? _class$java$lang$String : (_class$java$lang$String = _class$("java.lang.String")) });
        } catch (java.lang.NoSuchMethodException e) {
            // Rethrown as an Error because a static initializer cannot throw checked exceptions.
            // Any later attempt to use this class then fails with a class initialization error.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * A constructor taking a single RemoteRef is the form Java RMI uses to build stubs. The
     * reference identifies the exported server object that every call below reaches.
     */
    public FileBroadcastGroupImpl_Stub(java.rmi.server.RemoteRef paramRemoteRef)
    {
        // RemoteStub keeps the reference in its protected ref field, which every method below
        // reads when it invokes.
        super(paramRemoteRef);
    }

    /**
     * Sends the broadcast as the only argument and waits until the remote call returns. No result
     * is read for a void method. The long literal is the method hash the server side uses to pick
     * addBroadcast, so it stays paired with $method_addBroadcast_0.
     */
    public void addBroadcast(com.ralnoro.email.rmi.BulkEmailBroadcast paramBulkEmailBroadcast)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_addBroadcast_0, new java.lang.Object[] { paramBulkEmailBroadcast }, 5211458243748197630L);
        }
        catch (java.lang.RuntimeException e) {
            // Unchecked exceptions from the call, including those raised by the server method and
            // unmarshalled here, are rethrown unchanged.
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            // RemoteException and its subclasses, such as connection failures, match the declared
            // throws clause and propagate directly.
            throw e;
        }
        catch (java.lang.Exception e) {
            // Any other checked exception is not declared by the interface method. It is wrapped
            // in UnexpectedException, itself a RemoteException, with the original kept as the
            // cause. Every method below handles exceptions the same way.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Passes the user context and unboxes the reply. invoke returns a java.lang.Boolean for the
     * primitive boolean, so Boolean.TRUE becomes true here.
     */
    public boolean canRead(com.ralnoro.email.rmi.BulkEmailServerUserContext paramBulkEmailServerUserContext)
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_canRead_1, new java.lang.Object[] { paramBulkEmailServerUserContext }, -5257941533472858023L);
            return ((java.lang.Boolean) $result).booleanValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same shape as canRead but with its own Method and hash, so the two permission checks reach
     * different server methods despite identical signatures.
     */
    public boolean canWrite(com.ralnoro.email.rmi.BulkEmailServerUserContext paramBulkEmailServerUserContext)
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_canWrite_2, new java.lang.Object[] { paramBulkEmailServerUserContext }, -7712790576804917891L);
            return ((java.lang.Boolean) $result).booleanValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * A void call whose only outcomes are normal return or an exception. The argument is
     * marshalled just as in addBroadcast.
     */
    public void checkForExistance(com.ralnoro.email.rmi.BulkEmailBroadcast paramBulkEmailBroadcast)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_checkForExistance_3, new java.lang.Object[] { paramBulkEmailBroadcast }, 8401821088765236309L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Passes null instead of an empty array because there are no arguments. The long reply comes
     * back boxed as java.lang.Long and is unboxed; a Long holding 1000, for example, is returned
     * as the primitive 1000.
     */
    public long getCreationTime()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getCreationTime_4, null, 1196664158189930362L);
            return ((java.lang.Long) $result).longValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The reply is cast to String. A null reply passes the cast and is returned as null.
     */
    public java.lang.String getDescription()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getDescription_5, null, 6422245352532609268L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * java.io.File is Serializable and not Remote, so the caller receives a deserialized copy
     * naming a path as the server JVM sees it, not a handle that stays linked to the server.
     */
    public java.io.File getGroupFile()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getGroupFile_6, null, 1651162349239598860L);
            return ((java.io.File) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Resolved on BulkEmailBroadcastGroup, while getPath is resolved on FileBroadcastGroup. Each
     * reaches the server under its own hash even though both return a String.
     */
    public java.lang.String getGroupPath()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getGroupPath_7, null, -4879289625311936216L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Unboxed like getCreationTime. A null reply would fail at longValue with NullPointerException
     * instead of being returned.
     */
    public long getLastModified()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getLastModified_8, null, 8738370303009284690L);
            return ((java.lang.Long) $result).longValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Reads the value that setLastModifiedUser below sends. Both travel as plain String values.
     */
    public java.lang.String getLastModifiedUser()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getLastModifiedUser_9, null, 1710998213667713364L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * A separate remote call from getMembers. The count arrives boxed as a Long and is not derived
     * from the Vector size on this side.
     */
    public long getMemberCount()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getMemberCount_10, null, -2037801859261584548L);
            return ((java.lang.Long) $result).longValue();
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The reply is cast to a raw Vector, so only the container type is checked here. Element types
     * are checked only when the caller casts each element.
     */
    public java.util.Vector getMembers()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getMembers_11, null, -2464137396956272513L);
            return ((java.util.Vector) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Cast to String like getName. Both Methods are resolved on BulkEmailBroadcastGroup.
     */
    public java.lang.String getMoniker()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getMoniker_12, null, 2295418969210402494L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * No arguments, so null is passed for the argument array. The String reply is cast and
     * returned as is, including null.
     */
    public java.lang.String getName()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getName_13, null, 6317137956467216454L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The reply is cast to the group interface. A reply that does not implement it raises
     * ClassCastException, which is a RuntimeException and so propagates unchanged.
     */
    public com.ralnoro.email.rmi.BulkEmailBroadcastGroup getParentGroup()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getParentGroup_14, null, 3008022741828884931L);
            return ((com.ralnoro.email.rmi.BulkEmailBroadcastGroup) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns a String like getGroupPath but through its own Method and hash, so the two paths are
     * separate remote calls.
     */
    public java.lang.String getParentGroupPath()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getParentGroupPath_15, null, -6737107277640880449L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Resolved on FileBroadcastGroup. It pairs with setPath, which sends a String to the same
     * interface.
     */
    public java.lang.String getPath()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getPath_16, null, -5251162632552855607L);
            return ((java.lang.String) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Properties is Serializable, so the reply is a local copy. Changing it does not affect the
     * server unless it is sent back through setGroupProperties.
     */
    public java.util.Properties getProperties()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getProperties_17, null, 6672352354970976945L);
            return ((java.util.Properties) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Another raw Vector reply, checked only as a Vector. Its elements are whatever the server
     * placed in it.
     */
    public java.util.Vector getSubGroupProxies()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getSubGroupProxies_18, null, 389045983699957854L);
            return ((java.util.Vector) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same cast as getSubGroupProxies but through a different Method and hash, so the two lists
     * come from separate server methods.
     */
    public java.util.Vector getSubGroups()
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_getSubGroups_19, null, 2590315451825056075L);
            return ((java.util.Vector) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the broadcast and casts the reply back to BulkEmailBroadcast. Argument and result are
     * marshalled separately, so the caller receives whatever object the server returns, not its
     * own argument.
     */
    public com.ralnoro.email.rmi.BulkEmailBroadcast moveBroadcast(com.ralnoro.email.rmi.BulkEmailBroadcast paramBulkEmailBroadcast)
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_moveBroadcast_20, new java.lang.Object[] { paramBulkEmailBroadcast }, 8627061097635635018L);
            return ((com.ralnoro.email.rmi.BulkEmailBroadcast) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The array order, target group then user context, must match the parameter list used to
     * resolve $method_moveGroup_21. Swapping them would send arguments of the wrong type.
     */
    public void moveGroup(com.ralnoro.email.rmi.BulkEmailBroadcastGroup paramBulkEmailBroadcastGroup, com.ralnoro.email.rmi.BulkEmailServerUserContext paramBulkEmailServerUserContext)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_moveGroup_21, new java.lang.Object[] { paramBulkEmailBroadcastGroup, paramBulkEmailServerUserContext }, 5377807393816534721L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the name and the user context in declared order and returns the reply cast to
     * BulkEmailBroadcastGroup.
     */
    public com.ralnoro.email.rmi.BulkEmailBroadcastGroup newSubGroup(java.lang.String paramString, com.ralnoro.email.rmi.BulkEmailServerUserContext paramBulkEmailServerUserContext)
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_newSubGroup_22, new java.lang.Object[] { paramString, paramBulkEmailServerUserContext }, 7971152616460922096L);
            return ((com.ralnoro.email.rmi.BulkEmailBroadcastGroup) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Passes null for the arguments and reads no result. Failures show only as exceptions.
     */
    public void removeGroup()
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_removeGroup_23, null, 4827608319195562049L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Packs the new name and the user context in the order used for the getMethod lookup. No reply
     * value is read.
     */
    public void renameGroup(java.lang.String paramString, com.ralnoro.email.rmi.BulkEmailServerUserContext paramBulkEmailServerUserContext)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_renameGroup_24, new java.lang.Object[] { paramString, paramBulkEmailServerUserContext }, 1104225193971391137L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends a single String. As a void call, it only reports problems through the exception
     * handling below.
     */
    public void setGroupDescription(java.lang.String paramString)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_setGroupDescription_25, new java.lang.Object[] { paramString }, 2616535124962501949L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Unlike the other setters, this returns a BulkEmailBroadcastGroup taken from the reply. The
     * Properties argument is serialized with the request.
     */
    public com.ralnoro.email.rmi.BulkEmailBroadcastGroup setGroupProperties(java.util.Properties paramProperties)
        throws java.rmi.RemoteException
    {
        try {
            java.lang.Object $result = ref.invoke(this, $method_setGroupProperties_26, new java.lang.Object[] { paramProperties }, 3238215012662464147L);
            return ((com.ralnoro.email.rmi.BulkEmailBroadcastGroup) $result);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the user name as a single String. getLastModifiedUser above reads the same value.
     */
    public void setLastModifiedUser(java.lang.String paramString)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_setLastModifiedUser_27, new java.lang.Object[] { paramString }, -7423011584828157987L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the path String through the Method resolved on FileBroadcastGroup. Its exception
     * handling matches every other call in this class.
     */
    public void setPath(java.lang.String paramString)
        throws java.rmi.RemoteException
    {
        try {
            ref.invoke(this, $method_setPath_28, new java.lang.Object[] { paramString }, -6577286586814013163L);
        }
        catch (java.lang.RuntimeException e) {
            throw e;
        }
        catch (java.rmi.RemoteException e) {
            throw e;
        }
        catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
