/*
 * Client-side RMI proxy for a remote resource group. Each public method forwards its call through
 * the RemoteRef held by RemoteStub to the remote object and returns the result. A static
 * initializer resolves one java.lang.reflect.Method per remote operation from interfaces loaded by
 * name, and caches the Class objects in the class$ fields. Every call passes that Method, an
 * argument array and a fixed long to ref.invoke, then casts or unboxes the Object result to the
 * declared return type. Every remote method handles exceptions the same way: RuntimeException and
 * RemoteException pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException.
 */
package com.ralnoro.email.server.standalone;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailServerUserContext;
import com.ralnoro.email.rmi.ResourceGroup;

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
 * The class is final and extends RemoteStub, so instances are serializable carriers of a
 * RemoteRef. Callers see only the declared interfaces. A method added to ResourceGroup or
 * FileBroadcastGroup therefore needs a matching stub method, a Method field and a
 * static-initializer entry here, or calls to it will never reach the remote object.
 */
public final class ResourceGroupImpl_Stub extends RemoteStub implements ResourceGroup, FileBroadcastGroup, Remote {
    /**
     * Fixed version number for Java serialization of the stub, which travels by value whenever a
     * remote reference is passed or returned. Changing it makes streams written with the old value
     * fail to deserialize against this class.
     */
    private static final long serialVersionUID = 2L;

    /**
     * One reflective handle per remote operation, assigned only in the static initializer and only
     * read afterwards. The numeric suffix keeps the names unique. Each field is passed to
     * ref.invoke by the stub method of the same name, so a handle paired with the wrong method
     * would send calls to the wrong remote operation.
     */
    private static Method $method_addBroadcast_0;
    private static Method $method_canRead_1;
    private static Method $method_canWrite_2;
    private static Method $method_checkForExistance_3;
    private static Method $method_getCreationTime_4;
    private static Method $method_getDescription_5;
    private static Method $method_getGroupFile_6;
    private static Method $method_getGroupPath_7;
    private static Method $method_getLastModified_8;
    private static Method $method_getLastModifiedUser_9;
    private static Method $method_getMemberCount_10;
    private static Method $method_getMembers_11;
    private static Method $method_getMoniker_12;
    private static Method $method_getName_13;
    private static Method $method_getParentGroup_14;
    private static Method $method_getParentGroupPath_15;
    private static Method $method_getPath_16;
    private static Method $method_getProperties_17;
    private static Method $method_getSubGroupProxies_18;
    private static Method $method_getSubGroups_19;
    private static Method $method_moveBroadcast_20;
    private static Method $method_moveGroup_21;
    private static Method $method_newSubGroup_22;
    private static Method $method_removeGroup_23;
    private static Method $method_renameGroup_24;
    private static Method $method_setGroupDescription_25;
    private static Method $method_setGroupProperties_26;
    private static Method $method_setLastModifiedUser_27;
    private static Method $method_setPath_28;
    /**
     * Caches for the Class objects looked up by name in the static initializer. Each lookup
     * expression loads a class only while its field is still null, so each interface or parameter
     * type is resolved at most once, however many Method lookups use it.
     */
    static Class class$com$sas$email$server$InternalGroup;
    static Class class$com$sas$email$rmi$BulkEmailBroadcast;
    static Class class$com$sas$email$rmi$BulkEmailServerUserContext;
    static Class class$com$sas$email$server$standalone$FileBroadcastGroup;
    static Class class$com$sas$email$rmi$BulkEmailBroadcastGroup;
    static Class class$java$lang$String;
    static Class class$java$util$Properties;

    // Resolves the remote interface methods once, for use by every stub call.
    static {
        // The assignments run in order, and any single failed lookup aborts the whole block. A
        // class with some Method fields left unset can therefore never be used.
        try {
            // Trace of the pattern: on first use the InternalGroup cache field is null, so
            // loadClass resolves com.ralnoro.email.server.InternalGroup and stores it. getMethod
            // then looks up addBroadcast taking one BulkEmailBroadcast, and that parameter type is
            // loaded and cached the same way. Later lines find both fields set and reuse them.
            ResourceGroupImpl_Stub.$method_addBroadcast_0 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("addBroadcast", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")));
            ResourceGroupImpl_Stub.$method_canRead_1 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("canRead", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")));
            ResourceGroupImpl_Stub.$method_canWrite_2 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("canWrite", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")));
            // checkForExistance is resolved on FileBroadcastGroup rather than InternalGroup.
            // getMethod finds only public members with this exact spelling, so renaming the method
            // on that interface makes this lookup throw.
            ResourceGroupImpl_Stub.$method_checkForExistance_3 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("checkForExistance", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")));
            // Operations with no parameters are looked up with an empty Class array, which
            // getMethod treats as a zero-argument signature.
            ResourceGroupImpl_Stub.$method_getCreationTime_4 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getCreationTime", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getDescription_5 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getDescription", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getGroupFile_6 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getGroupFile", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getGroupPath_7 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getGroupPath", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getLastModified_8 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModified", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getLastModifiedUser_9 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getLastModifiedUser", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getMemberCount_10 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMemberCount", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getMembers_11 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getMembers", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getMoniker_12 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getMoniker", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getName_13 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getName", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getParentGroup_14 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroup", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getParentGroupPath_15 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getParentGroupPath", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getPath_16 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("getPath", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getProperties_17 = ((ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))).getMethod("getProperties", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getSubGroupProxies_18 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroupProxies", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_getSubGroups_19 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("getSubGroups", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_moveBroadcast_20 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("moveBroadcast", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcast = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")));
            // Parameter types are listed in declaration order. The Object array built in moveGroup
            // must follow the same order: group first, user context second. Swapping them would
            // send each argument in the other's slot.
            ResourceGroupImpl_Stub.$method_moveGroup_21 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("moveGroup", (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailBroadcastGroup = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")), (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")));
            ResourceGroupImpl_Stub.$method_newSubGroup_22 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("newSubGroup", (ResourceGroupImpl_Stub.class$java$lang$String != null) ? ResourceGroupImpl_Stub.class$java$lang$String : (ResourceGroupImpl_Stub.class$java$lang$String = loadClass("java.lang.String")), (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")));
            ResourceGroupImpl_Stub.$method_removeGroup_23 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("removeGroup", (Class<?>[])new Class[0]);
            ResourceGroupImpl_Stub.$method_renameGroup_24 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("renameGroup", (ResourceGroupImpl_Stub.class$java$lang$String != null) ? ResourceGroupImpl_Stub.class$java$lang$String : (ResourceGroupImpl_Stub.class$java$lang$String = loadClass("java.lang.String")), (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext != null) ? ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext : (ResourceGroupImpl_Stub.class$com$sas$email$rmi$BulkEmailServerUserContext = loadClass("com.ralnoro.email.rmi.BulkEmailServerUserContext")));
            ResourceGroupImpl_Stub.$method_setGroupDescription_25 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupDescription", (ResourceGroupImpl_Stub.class$java$lang$String != null) ? ResourceGroupImpl_Stub.class$java$lang$String : (ResourceGroupImpl_Stub.class$java$lang$String = loadClass("java.lang.String")));
            // getMethod matches parameter types exactly, not by subtype or supertype. If the
            // interface parameter changed from Properties to another type, this lookup would fail
            // and class initialization would stop.
            ResourceGroupImpl_Stub.$method_setGroupProperties_26 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setGroupProperties", (ResourceGroupImpl_Stub.class$java$util$Properties != null) ? ResourceGroupImpl_Stub.class$java$util$Properties : (ResourceGroupImpl_Stub.class$java$util$Properties = loadClass("java.util.Properties")));
            ResourceGroupImpl_Stub.$method_setLastModifiedUser_27 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$InternalGroup = loadClass("com.ralnoro.email.server.InternalGroup"))).getMethod("setLastModifiedUser", (ResourceGroupImpl_Stub.class$java$lang$String != null) ? ResourceGroupImpl_Stub.class$java$lang$String : (ResourceGroupImpl_Stub.class$java$lang$String = loadClass("java.lang.String")));
            ResourceGroupImpl_Stub.$method_setPath_28 = ((ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup != null) ? ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup : (ResourceGroupImpl_Stub.class$com$sas$email$server$standalone$FileBroadcastGroup = loadClass("com.ralnoro.email.server.standalone.FileBroadcastGroup"))).getMethod("setPath", (ResourceGroupImpl_Stub.class$java$lang$String != null) ? ResourceGroupImpl_Stub.class$java$lang$String : (ResourceGroupImpl_Stub.class$java$lang$String = loadClass("java.lang.String")));
        }
        catch (NoSuchMethodException e) {
            // A missing method becomes an Error. The JVM rethrows an Error from a static
            // initializer as is, without wrapping it. The stub class is then left unusable, and
            // later attempts to use it fail with NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * Binds the stub to one remote object. The superclass keeps the RemoteRef in the protected ref
     * field, and every stub method invokes through that field.
     */
    public ResourceGroupImpl_Stub(final RemoteRef remoteRef) {
        super(remoteRef);
    }

    public void addBroadcast(final BulkEmailBroadcast bulkEmailBroadcast) throws RemoteException {
        try {
            // The argument goes into a one-element array that matches the resolved parameter list.
            // The result of invoke is discarded because the operation is void. The long is the
            // operation-number parameter of RemoteRef.invoke, and each stub method passes its own
            // distinct value together with its own Method.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_addBroadcast_0, new Object[] { bulkEmailBroadcast }, 5211458243748197630L);
        }
        catch (RuntimeException | RemoteException e) {
            // The signature already allows RuntimeException and RemoteException, so they are
            // rethrown untouched and reach the caller with their original type.
            throw e;
        }
        catch (Exception e) {
            // This method cannot declare any other checked exception. Such an exception is wrapped
            // in UnexpectedException, a RemoteException subclass, with the original kept as its
            // cause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Forwards the user context and returns the remote answer. Each call is a fresh round trip,
     * and nothing is cached in the stub.
     */
    public boolean canRead(final BulkEmailServerUserContext bulkEmailServerUserContext) throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_canRead_1, new Object[] { bulkEmailServerUserContext }, -5257941533472858023L);
            // RemoteRef.invoke returns Object, so the primitive result arrives boxed, and this
            // cast unboxes it to boolean.
            return (boolean)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same forwarding as canRead, but through its own Method and operation number. Mixing up the
     * two pairs would return the answer to the other question without any error.
     */
    public boolean canWrite(final BulkEmailServerUserContext bulkEmailServerUserContext) throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_canWrite_2, new Object[] { bulkEmailServerUserContext }, -7712790576804917891L);
            return (boolean)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Returns nothing, so the caller learns of any failure only through an exception, either
     * rethrown as is or wrapped.
     */
    public void checkForExistance(final BulkEmailBroadcast bulkEmailBroadcast) throws RemoteException {
        try {
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_checkForExistance_3, new Object[] { bulkEmailBroadcast }, 8401821088765236309L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Resolves a class by name with Class.forName, which uses this class's own loader. A missing
     * class becomes NoClassDefFoundError carrying the lookup message. Because it is an Error, it
     * aborts the static initializer that called it.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    public long getCreationTime() throws RemoteException {
        try {
            // No-argument operations pass null rather than an empty array as the parameter list.
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getCreationTime_4, null, 1196664158189930362L);
            // The long result arrives boxed and this cast unboxes it. The stub applies no
            // conversion to the value.
            return (long)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getDescription() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getDescription_5, null, 6422245352532609268L);
            // The cast sits inside the try. A result of another type throws ClassCastException,
            // which the RuntimeException branch rethrows unchanged rather than wrapping in
            // UnexpectedException.
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public File getGroupFile() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getGroupFile_6, null, 1651162349239598860L);
            // The File is whatever the remote side returned. Its path is not checked here and may
            // name a location that does not exist on the calling machine.
            return (File)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Resolved on BulkEmailBroadcastGroup, whereas getPath comes from FileBroadcastGroup. The two
     * are separate remote operations with different operation numbers, even though both return a
     * String.
     */
    public String getGroupPath() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getGroupPath_7, null, -4879289625311936216L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public long getLastModified() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getLastModified_8, null, 8738370303009284690L);
            return (long)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getLastModifiedUser() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getLastModifiedUser_9, null, 1710998213667713364L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Makes its own round trip instead of sizing a getMembers result. A count and a later member
     * list can therefore disagree if the remote group changes between the two calls.
     */
    public long getMemberCount() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getMemberCount_10, null, -2037801859261584548L);
            return (long)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Vector getMembers() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getMembers_11, null, -2464137396956272513L);
            // The raw Vector cast checks only the container type. Element types are not checked
            // here, and a wrong element type shows up only when a caller casts an element.
            return (Vector)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getMoniker() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getMoniker_12, null, 2295418969210402494L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getName() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getName_13, null, 6317137956467216454L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public BulkEmailBroadcastGroup getParentGroup() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getParentGroup_14, null, 3008022741828884931L);
            // The cast accepts any object that implements BulkEmailBroadcastGroup, including
            // another stub.
            return (BulkEmailBroadcastGroup)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getParentGroupPath() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getParentGroupPath_15, null, -6737107277640880449L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public String getPath() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getPath_16, null, -5251162632552855607L);
            return (String)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Properties getProperties() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getProperties_17, null, 6672352354970976945L);
            return (Properties)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Vector getSubGroupProxies() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getSubGroupProxies_18, null, 389045983699957854L);
            // getSubGroupProxies and getSubGroups are distinct operations, both resolved on
            // InternalGroup. Each returns a raw Vector whose element types the stub does not
            // inspect.
            return (Vector)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Vector getSubGroups() throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_getSubGroups_19, null, 2590315451825056075L);
            return (Vector)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public BulkEmailBroadcast moveBroadcast(final BulkEmailBroadcast bulkEmailBroadcast) throws RemoteException {
        try {
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_moveBroadcast_20, new Object[] { bulkEmailBroadcast }, 8627061097635635018L);
            // The BulkEmailBroadcast handed back is a separate result from the remote side. It may
            // be a different object from the argument that was sent.
            return (BulkEmailBroadcast)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void moveGroup(final BulkEmailBroadcastGroup bulkEmailBroadcastGroup, final BulkEmailServerUserContext bulkEmailServerUserContext) throws RemoteException {
        try {
            // Both arguments travel in one array, group first and context second, matching the
            // signature resolved in the static initializer.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_moveGroup_21, new Object[] { bulkEmailBroadcastGroup, bulkEmailServerUserContext }, 5377807393816534721L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public BulkEmailBroadcastGroup newSubGroup(final String name, final BulkEmailServerUserContext bulkEmailServerUserContext) throws RemoteException {
        try {
            // The name and the user context go in that order, matching the String-then-context
            // lookup. The new group comes back cast to BulkEmailBroadcastGroup.
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_newSubGroup_22, new Object[] { name, bulkEmailServerUserContext }, 7971152616460922096L);
            return (BulkEmailBroadcastGroup)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void removeGroup() throws RemoteException {
        try {
            // Takes no arguments, so it acts only on the remote object this stub's RemoteRef
            // points at.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_removeGroup_23, null, 4827608319195562049L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void renameGroup(final String newName, final BulkEmailServerUserContext bulkEmailServerUserContext) throws RemoteException {
        try {
            // The new name is sent together with the user context in a two-element array ordered
            // like the resolved String-then-context signature.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_renameGroup_24, new Object[] { newName, bulkEmailServerUserContext }, 1104225193971391137L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setGroupDescription(final String description) throws RemoteException {
        try {
            // The description is sent as given. The stub does no checking for null or empty text
            // before the remote call.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_setGroupDescription_25, new Object[] { description }, 2616535124962501949L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public BulkEmailBroadcastGroup setGroupProperties(final Properties properties) throws RemoteException {
        try {
            // Although a setter, this operation returns a BulkEmailBroadcastGroup from the remote
            // side, and the result is cast here like any getter result.
            final Object invoke = this.ref.invoke(this, ResourceGroupImpl_Stub.$method_setGroupProperties_26, new Object[] { properties }, 3238215012662464147L);
            return (BulkEmailBroadcastGroup)invoke;
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setLastModifiedUser(final String user) throws RemoteException {
        try {
            // The user string is forwarded as given, and the void result of invoke is discarded.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_setLastModifiedUser_27, new Object[] { user }, -7423011584828157987L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void setPath(final String path) throws RemoteException {
        try {
            // Resolved on FileBroadcastGroup, like getPath. The path string is passed as given,
            // without local checks.
            this.ref.invoke(this, ResourceGroupImpl_Stub.$method_setPath_28, new Object[] { path }, -6577286586814013163L);
        }
        catch (RuntimeException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
