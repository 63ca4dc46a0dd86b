/*
 * Client-side Java RMI stub that lets a caller fire listener callbacks on a remote object as if it
 * were a local one. A static initializer resolves one reflective Method per callback from the
 * three listener interfaces, caching the interface and parameter Class objects in static fields as
 * it goes; it must complete before any instance can be used, and a missing class or method leaves
 * the class unusable. Each public method packs its arguments into an Object array in declaration
 * order and hands it, with the matching Method and a fixed hash, to the RemoteRef given at
 * construction. Runtime and remote exceptions pass through unchanged, and any other checked
 * exception is wrapped in UnexpectedException, so callers only ever see what the interfaces
 * declare.
 */
package com.ralnoro.email.client.monitor;

import com.ralnoro.email.rmi.BroadcastLockListener;
import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.BulkEmailServerThread;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;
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
 * Implements all three listener interfaces plus Remote, so one instance can be registered wherever
 * any of those listener types is expected, and every callback it receives goes out over the same
 * remote reference.
 */
public final class BulkEmailMonitorListener_Stub
    extends RemoteStub
    implements BulkEmailServerListener, BulkEmailServerThreadListener, BroadcastLockListener, Remote
{
    /**
     * Stubs are serialized when they are passed between JVMs, so the receiving side needs a class
     * with this same value; a mismatch makes deserialization fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * The Method handles are filled once by the static initializer and passed to RemoteRef.invoke
     * to say which remote method to run. They are null only if initialization failed, and in that
     * case the class cannot be used at all.
     */
    private static Method $method_onBroadcastCreate_0;
    private static Method $method_onBroadcastLock_1;
    private static Method $method_onBroadcastMove_2;
    private static Method $method_onBroadcastRemove_3;
    private static Method $method_onBroadcastUnLock_4;
    private static Method $method_onBroadcastUpdate_5;
    private static Method $method_onConnectionStart_6;
    private static Method $method_onConnectionStop_7;
    private static Method $method_onFinishThread_8;
    private static Method $method_onGroupCreate_9;
    private static Method $method_onGroupMove_10;
    private static Method $method_onGroupRemove_11;
    private static Method $method_onGroupRename_12;
    private static Method $method_onJobCancel_13;
    private static Method $method_onJobComplete_14;
    private static Method $method_onJobExecute_15;
    private static Method $method_onJobPreview_16;
    private static Method $method_onJobQueue_17;
    private static Method $method_onPause_18;
    private static Method $method_onResume_19;
    private static Method $method_onSchedulingAdd_20;
    private static Method $method_onSchedulingRemove_21;
    private static Method $method_onSchedulingUpdate_22;
    private static Method $method_onServerNotify_23;
    private static Method $method_onServerPropertyUpdate_24;
    private static Method $method_onStartThread_25;
    private static Method $method_onStop_26;
    private static Method $method_onSummaryUpdate_27;
    private static Method $method_onTestNotifyEmail_28;
    
    // Lazily loaded class references used to look up the remote methods
    static Class bulkEmailServerListenerClass;
    /**
     * These fields are package-private and non-final so that the null checks in the initializer
     * can fill them on first need. Static reference fields start as null, so the first lookup that
     * needs a type loads it and later lookups reuse it; String, for example, is loaded once though
     * many signatures use it.
     */
    static Class bulkEmailBroadcastClass;
    static Class broadcastLockListenerClass;
    static Class stringClass;
    static Class bulkEmailBroadcastGroupClass;
    static Class bulkEmailServerConnectionInfoClass;
    static Class bulkEmailServerThreadListenerClass;
    static Class bulkEmailServerThreadClass;
    static Class bulkEmailJobClass;
    static Class scheduledBroadcastClass;
    static Class propertiesClass;
    static Class emailSummaryViewClass;
    
    static {
        // All lookups share one try block, so one absent method aborts the whole initialization
        // instead of leaving some Method fields null.
        try {
            // getMethod needs the declaring interface and the exact parameter types in order; if
            // either does not match the interface declaration, it throws NoSuchMethodException.
            $method_onBroadcastCreate_0 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastCreate", new Class[] {((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            // The lock and unlock callbacks are looked up on BroadcastLockListener rather than
            // BulkEmailServerListener; getMethod only finds public members of the given type or
            // its supertypes, so the lookup must name an interface that declares the method.
            $method_onBroadcastLock_1 = ((broadcastLockListenerClass != null) ? broadcastLockListenerClass : (broadcastLockListenerClass = loadClass("com.ralnoro.email.rmi.BroadcastLockListener"))).getMethod("onBroadcastLock", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            // A type appears twice when a signature has two parameters of that type; here the
            // lookup expects two BulkEmailBroadcastGroup values and then a BulkEmailBroadcast, the
            // same order in which onBroadcastMove fills its argument array.
            $method_onBroadcastMove_2 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastMove", new Class[] {((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))), ((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            $method_onBroadcastRemove_3 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastRemove", new Class[] {((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            $method_onBroadcastUnLock_4 = ((broadcastLockListenerClass != null) ? broadcastLockListenerClass : (broadcastLockListenerClass = loadClass("com.ralnoro.email.rmi.BroadcastLockListener"))).getMethod("onBroadcastUnLock", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            $method_onBroadcastUpdate_5 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onBroadcastUpdate", new Class[] {((bulkEmailBroadcastClass != null) ? bulkEmailBroadcastClass : (bulkEmailBroadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")))});
            $method_onConnectionStart_6 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onConnectionStart", new Class[] {((bulkEmailServerConnectionInfoClass != null) ? bulkEmailServerConnectionInfoClass : (bulkEmailServerConnectionInfoClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")))});
            $method_onConnectionStop_7 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onConnectionStop", new Class[] {((bulkEmailServerConnectionInfoClass != null) ? bulkEmailServerConnectionInfoClass : (bulkEmailServerConnectionInfoClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")))});
            // The thread callbacks resolve against BulkEmailServerThreadListener. Together with
            // the two BroadcastLockListener lookups, these are the only methods not taken from
            // BulkEmailServerListener.
            $method_onFinishThread_8 = ((bulkEmailServerThreadListenerClass != null) ? bulkEmailServerThreadListenerClass : (bulkEmailServerThreadListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerThreadListener"))).getMethod("onFinishThread", new Class[] {((bulkEmailServerThreadClass != null) ? bulkEmailServerThreadClass : (bulkEmailServerThreadClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerThread")))});
            $method_onGroupCreate_9 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupCreate", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")))});
            $method_onGroupMove_10 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupMove", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")))});
            $method_onGroupRemove_11 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupRemove", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")))});
            $method_onGroupRename_12 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onGroupRename", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))), ((bulkEmailBroadcastGroupClass != null) ? bulkEmailBroadcastGroupClass : (bulkEmailBroadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")))});
            $method_onJobCancel_13 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobCancel", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((bulkEmailJobClass != null) ? bulkEmailJobClass : (bulkEmailJobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")))});
            $method_onJobComplete_14 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobComplete", new Class[] {((bulkEmailJobClass != null) ? bulkEmailJobClass : (bulkEmailJobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")))});
            $method_onJobExecute_15 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobExecute", new Class[] {((bulkEmailJobClass != null) ? bulkEmailJobClass : (bulkEmailJobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")))});
            $method_onJobPreview_16 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobPreview", new Class[] {((bulkEmailJobClass != null) ? bulkEmailJobClass : (bulkEmailJobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")))});
            $method_onJobQueue_17 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onJobQueue", new Class[] {((bulkEmailJobClass != null) ? bulkEmailJobClass : (bulkEmailJobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")))});
            $method_onPause_18 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onPause", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))});
            $method_onResume_19 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onResume", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))});
            $method_onSchedulingAdd_20 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingAdd", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((scheduledBroadcastClass != null) ? scheduledBroadcastClass : (scheduledBroadcastClass = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")))});
            $method_onSchedulingRemove_21 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingRemove", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((scheduledBroadcastClass != null) ? scheduledBroadcastClass : (scheduledBroadcastClass = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")))});
            // Unlike the add and remove lookups just above, this signature has only a String and
            // no ScheduledBroadcast.
            $method_onSchedulingUpdate_22 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSchedulingUpdate", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))});
            $method_onServerNotify_23 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onServerNotify", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((propertiesClass != null) ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))});
            // An empty parameter-type array matches the no-argument onServerPropertyUpdate; the
            // forwarding method for it passes null as its argument array.
            $method_onServerPropertyUpdate_24 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onServerPropertyUpdate", new Class[] {});
            $method_onStartThread_25 = ((bulkEmailServerThreadListenerClass != null) ? bulkEmailServerThreadListenerClass : (bulkEmailServerThreadListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerThreadListener"))).getMethod("onStartThread", new Class[] {((bulkEmailServerThreadClass != null) ? bulkEmailServerThreadClass : (bulkEmailServerThreadClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerThread")))});
            $method_onStop_26 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onStop", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))});
            $method_onSummaryUpdate_27 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onSummaryUpdate", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))), ((emailSummaryViewClass != null) ? emailSummaryViewClass : (emailSummaryViewClass = loadClass("com.ralnoro.email.rmi.EmailSummaryView")))});
            $method_onTestNotifyEmail_28 = ((bulkEmailServerListenerClass != null) ? bulkEmailServerListenerClass : (bulkEmailServerListenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onTestNotifyEmail", new Class[] {((stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")))});
        }
        catch (NoSuchMethodException e) {
            // NoSuchMethodError is an Error, so it leaves the initializer unwrapped and class
            // initialization fails; later attempts to use the class then fail with
            // NoClassDefFoundError. Class-loading failures come out of loadClass as
            // NoClassDefFoundError and are not caught here.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * The RemoteRef holds the endpoint and object identity of the remote listener. RemoteStub
     * keeps it in the protected ref field, which every forwarding method below reads.
     */
    public BulkEmailMonitorListener_Stub(final RemoteRef ref) {
        super(ref);
    }
    
    /**
     * Called only from the static initializer to turn a fully qualified name into a Class object.
     */
    static Class loadClass(final String className) {
        try {
            // Class.forName resolves the name with the class loader that defined this stub, so the
            // rmi types must be visible to that loader.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // The checked exception is turned into an Error because expressions in a static
            // initializer cannot throw checked exceptions; only the message of the original
            // exception is kept, not the exception itself.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * The argument is marshalled (serialized, or sent as a stub if it is itself a Remote object),
     * and the calling thread blocks until the remote side returns or the call fails.
     */
    public void onBroadcastCreate(final BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
        try {
            // The final long is the method hash the receiving side uses to pick the method to
            // dispatch. It must stay paired with its Method field, because a hash that matches no
            // remote method makes the call fail on the remote side.
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastCreate_0, new Object[] { $param_BulkEmailBroadcast_1 }, -6832293462380224044L);
        }
        catch (RuntimeException ex) {
            // Runtime exceptions pass through unchanged, whether they come from the local
            // marshalling step or were thrown by the remote method and sent back.
            throw ex;
        }
        catch (RemoteException ex2) {
            // Every listener method declares RemoteException, so communication and marshalling
            // failures pass through as they are.
            throw ex2;
        }
        catch (Exception ex3) {
            // Other checked exceptions cannot escape a method that declares only RemoteException,
            // so they are wrapped in UnexpectedException, itself a RemoteException subclass, which
            // keeps the original as its cause.
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * The argument array puts the String first and then the BulkEmailBroadcast, matching the
     * parameter types resolved for $method_onBroadcastLock_1; a different order would send values
     * that do not match the remote method's signature.
     */
    public void onBroadcastLock(final String $param_String_1, final BulkEmailBroadcast $param_BulkEmailBroadcast_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastLock_1, new Object[] { $param_String_1, $param_BulkEmailBroadcast_2 }, 7887384670546003147L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * All three arguments are sent in declaration order. A null group or broadcast is marshalled
     * as null; the stub does no checking, so how null is handled is up to the remote listener.
     */
    public void onBroadcastMove(final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_1, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2, final BulkEmailBroadcast $param_BulkEmailBroadcast_3) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastMove_2, new Object[] { $param_BulkEmailBroadcastGroup_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcast_3 }, 4346925932888526208L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Same single-argument pattern as onBroadcastCreate; only the Method and hash differ, and
     * those are what let the remote side tell the two apart.
     */
    public void onBroadcastRemove(final BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastRemove_3, new Object[] { $param_BulkEmailBroadcast_1 }, 5517280997971248907L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Counterpart of onBroadcastLock through the same BroadcastLockListener interface. Each
     * callback is a separate remote call, so nothing in this stub ensures that a lock arrives
     * before its unlock.
     */
    public void onBroadcastUnLock(final String $param_String_1, final BulkEmailBroadcast $param_BulkEmailBroadcast_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastUnLock_4, new Object[] { $param_String_1, $param_BulkEmailBroadcast_2 }, -8907058870801691386L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * The call is synchronous, so a slow or unreachable listener holds up whichever thread fires
     * this event until the remote side returns or the call fails.
     */
    public void onBroadcastUpdate(final BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onBroadcastUpdate_5, new Object[] { $param_BulkEmailBroadcast_1 }, 3837312538216264435L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * The connection info is marshalled as it is given; the stub neither inspects it nor checks it
     * for null.
     */
    public void onConnectionStart(final BulkEmailServerConnectionInfo $param_BulkEmailServerConnectionInfo_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onConnectionStart_6, new Object[] { $param_BulkEmailServerConnectionInfo_1 }, -5975112623762963616L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Mirrors onConnectionStart with its own Method and hash; nothing here ties a stop to an
     * earlier start.
     */
    public void onConnectionStop(final BulkEmailServerConnectionInfo $param_BulkEmailServerConnectionInfo_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onConnectionStop_7, new Object[] { $param_BulkEmailServerConnectionInfo_1 }, 6703883123694289300L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Part of the BulkEmailServerThreadListener contract together with onStartThread, and
     * forwarded exactly like the server-listener callbacks.
     */
    public void onFinishThread(final BulkEmailServerThread $param_BulkEmailServerThread_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onFinishThread_8, new Object[] { $param_BulkEmailServerThread_1 }, 9194739800479163324L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Sends the String and then the group, the order fixed by the parameter types resolved for
     * $method_onGroupCreate_9.
     */
    public void onGroupCreate(final String $param_String_1, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onGroupCreate_9, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2 }, -2585995393989278887L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Sends a String and two groups. onGroupRename has the same parameter types, so a mix-up
     * between the two can be told apart only by the Method and hash.
     */
    public void onGroupMove(final String $param_String_1, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_3) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onGroupMove_10, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcastGroup_3 }, 3540691797996355833L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Same argument shape as onGroupCreate; the two differ only in the Method and hash sent with
     * the call.
     */
    public void onGroupRemove(final String $param_String_1, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onGroupRemove_11, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2 }, 1647419162528216140L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Same shape as onGroupMove; the argument array order must match $method_onGroupRename_12.
     */
    public void onGroupRename(final String $param_String_1, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2, final BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_3) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onGroupRename_12, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcastGroup_3 }, 8479498224644016227L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * The only job callback that sends a String along with the job; onJobComplete, onJobExecute,
     * onJobPreview and onJobQueue send the job alone.
     */
    public void onJobCancel(final String $param_String_1, final BulkEmailJob $param_BulkEmailJob_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onJobCancel_13, new Object[] { $param_String_1, $param_BulkEmailJob_2 }, 1339731110985198888L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Single-argument job callback; a failure to reach the listener comes back to the caller as a
     * RemoteException.
     */
    public void onJobComplete(final BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onJobComplete_14, new Object[] { $param_BulkEmailJob_1 }, 4708256777793778432L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Blocks the caller for the full round trip, like every other method in this stub.
     */
    public void onJobExecute(final BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onJobExecute_15, new Object[] { $param_BulkEmailJob_1 }, 2363878032588843858L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Forwarded with its own Method and hash; apart from those it is identical to the other
     * single-job callbacks.
     */
    public void onJobPreview(final BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onJobPreview_16, new Object[] { $param_BulkEmailJob_1 }, 5437038638977460499L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Any exception raised by the remote listener comes back to the caller of this method through
     * the catch blocks below.
     */
    public void onJobQueue(final BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onJobQueue_17, new Object[] { $param_BulkEmailJob_1 }, 5869963087954738265L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Sends a single String. onResume and onStop have the same signature and differ only in the
     * Method and hash.
     */
    public void onPause(final String $param_String_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onPause_18, new Object[] { $param_String_1 }, 8252106182452886394L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Single-String callback that mirrors onPause; the stub keeps no pause state of its own.
     */
    public void onResume(final String $param_String_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onResume_19, new Object[] { $param_String_1 }, -2571359868356282947L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * The String goes first and the ScheduledBroadcast second, matching the lookup for
     * $method_onSchedulingAdd_20.
     */
    public void onSchedulingAdd(final String $param_String_1, final ScheduledBroadcast $param_ScheduledBroadcast_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onSchedulingAdd_20, new Object[] { $param_String_1, $param_ScheduledBroadcast_2 }, -5554323993842913534L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Same argument shape as onSchedulingAdd, with its own Method and hash.
     */
    public void onSchedulingRemove(final String $param_String_1, final ScheduledBroadcast $param_ScheduledBroadcast_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onSchedulingRemove_21, new Object[] { $param_String_1, $param_ScheduledBroadcast_2 }, -1394563692920399912L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Unlike onSchedulingAdd and onSchedulingRemove, this sends only the String, with no
     * ScheduledBroadcast.
     */
    public void onSchedulingUpdate(final String $param_String_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onSchedulingUpdate_22, new Object[] { $param_String_1 }, 1283961977647020132L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Properties is Serializable, so the whole table is copied to the remote side; changes the
     * remote listener makes to its copy do not reach the caller's instance.
     */
    public void onServerNotify(final String $param_String_1, final Properties $param_Properties_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onServerNotify_23, new Object[] { $param_String_1, $param_Properties_2 }, 1066151686347892475L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    public void onServerPropertyUpdate() throws RemoteException {
        try {
            // The method takes no parameters, so no argument array is built and null is passed in
            // its place.
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onServerPropertyUpdate_24, null, -4800498813434253058L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Counterpart of onFinishThread on the BulkEmailServerThreadListener interface; the thread
     * object is marshalled like any other argument.
     */
    public void onStartThread(final BulkEmailServerThread $param_BulkEmailServerThread_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onStartThread_25, new Object[] { $param_BulkEmailServerThread_1 }, 7016109684043074590L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Single-String callback forwarded like onPause and onResume, with its own Method and hash.
     */
    public void onStop(final String $param_String_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onStop_26, new Object[] { $param_String_1 }, -4693658089203371590L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Sends the String and then the EmailSummaryView in the order resolved for
     * $method_onSummaryUpdate_27.
     */
    public void onSummaryUpdate(final String $param_String_1, final EmailSummaryView $param_EmailSummaryView_2) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onSummaryUpdate_27, new Object[] { $param_String_1, $param_EmailSummaryView_2 }, -5132570460459863207L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
    
    /**
     * Single-String callback and the last of the forwarding methods; like the rest, it returns
     * nothing and only reports failure by throwing.
     */
    public void onTestNotifyEmail(final String $param_String_1) throws RemoteException {
        try {
            this.ref.invoke(this, BulkEmailMonitorListener_Stub.$method_onTestNotifyEmail_28, new Object[] { $param_String_1 }, 4859884564785979140L);
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (RemoteException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new UnexpectedException("undeclared checked exception", ex3);
        }
    }
}
