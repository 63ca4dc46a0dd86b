/*
 * Client-side RMI proxy for BulkEmailServerRemoteStream. Each interface method passes its Method
 * object, its boxed arguments and a per-method hash through the RemoteRef given to the
 * constructor, then unboxes the reply. The Method objects are looked up once, when the class is
 * initialized, and every call reuses them. Every method sorts exceptions the same way: runtime and
 * remote exceptions pass through unchanged, and any other checked exception is wrapped in
 * UnexpectedException, because the interface declares only RemoteException.
 */
package com.ralnoro.email.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class BulkEmailServerRemoteStreamImpl_Stub extends RemoteStub implements BulkEmailServerRemoteStream, Remote
{
    private static final long serialVersionUID = 2L;
    
    /**
     * Holds one Method per interface method, filled by the static initializer. The two read fields
     * differ by parameter list: no arguments versus int.
     */
    private static Method $method_available_0;
    private static Method $method_close_1;
    private static Method $method_getEncoding_2;
    private static Method $method_mark_3;
    private static Method $method_read_4;
    private static Method $method_read_5;
    private static Method $method_reset_6;
    private static Method $method_setEncoding_7;
    private static Method $method_skip_8;
    
    // lazily resolved class references
    static Class remoteStreamClass;
    /**
     * Cached only for the String parameter of setEncoding.
     */
    static Class stringClass;
    
    static {
        try {
            // The first lookup loads the interface class and stores it in remoteStreamClass, and
            // the other eight lookups reuse it, so loadClass runs once per class name.
            $method_available_0 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("available", new Class[] {  });
            $method_close_1 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("close", new Class[] {  });
            $method_getEncoding_2 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("getEncoding", new Class[] {  });
            $method_mark_3 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("mark", new Class[] { Integer.TYPE });
            $method_read_4 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("read", new Class[] {  });
            $method_read_5 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("read", new Class[] { Integer.TYPE });
            $method_reset_6 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("reset", new Class[] {  });
            $method_setEncoding_7 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("setEncoding", new Class[] { (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))) });
            $method_skip_8 = ( remoteStreamClass != null ? remoteStreamClass : ( remoteStreamClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerRemoteStream")) ).getMethod("skip", new Class[] { Long.TYPE });
        }
        catch (NoSuchMethodException e) {
            // A missing method means the interface no longer declares it. Throwing an Error here
            // fails class initialization, so the stub cannot be used at all.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * The ref is the handle to the exported stream on the server, and every call below goes
     * through it.
     */
    public BulkEmailServerRemoteStreamImpl_Stub(final RemoteRef $ref) {
        super($ref);
    }
    
    public int available() throws RemoteException {
        try {
            // invoke returns Object, so the int result arrives boxed as an Integer and is
            // unwrapped here.
            final Object $result = super.ref.invoke(this, $method_available_0, null, -2481797889266269180L);
            return ((Integer)$result).intValue();
        }
        catch (RuntimeException e) {
            // The runtime and remote exceptions are caught first so that the generic Exception
            // clause below never wraps them.
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            // Any other checked exception cannot be declared by the interface, so it is wrapped in
            // UnexpectedException, which is itself a RemoteException.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    /**
     * Turns ClassNotFoundException into an Error, so the static initializer only has to catch
     * NoSuchMethodException.
     */
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    public void close() throws RemoteException {
        try {
            // A void method has no result to unwrap; failures still surface as exceptions from
            // invoke.
            super.ref.invoke(this, $method_close_1, null, -4742752445160157748L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public String getEncoding() throws RemoteException {
        try {
            final Object $result = super.ref.invoke(this, $method_getEncoding_2, null, -5214297950019104222L);
            return (String)$result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void mark(final int readlimit) throws RemoteException {
        try {
            // invoke takes arguments only as Objects, so the int is boxed into a one-element
            // array, matching the Integer.TYPE lookup for mark.
            super.ref.invoke(this, $method_mark_3, new Object[] { new Integer(readlimit) }, -3993559610097869507L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public int read() throws RemoteException {
        try {
            final Object $result = super.ref.invoke(this, $method_read_4, null, 7185478378342678703L);
            // An end-of-stream value of -1 arrives as an ordinary Integer, so the caller sees the
            // same value the server stream returned.
            return ((Integer)$result).intValue();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public byte[] read(final int n) throws RemoteException {
        try {
            // The byte array is serialized across the link. A null reply, which the server uses
            // for end of stream, passes through the cast unchanged.
            final Object $result = super.ref.invoke(this, $method_read_5, new Object[] { new Integer(n) }, -918606272172419861L);
            return (byte[])$result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void reset() throws RemoteException {
        try {
            super.ref.invoke(this, $method_reset_6, null, 7419395615006395270L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public void setEncoding(final String encoding) throws RemoteException {
        try {
            // The encoding is sent as the only argument; a null value is marshalled as null.
            super.ref.invoke(this, $method_setEncoding_7, new Object[] { encoding }, -2130948838843344059L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
    
    public long skip(final long n) throws RemoteException {
        try {
            // Boxed as a Long to match the skip lookup that used Long.TYPE, and the skipped count
            // comes back boxed the same way.
            final Object $result = super.ref.invoke(this, $method_skip_8, new Object[] { new Long(n) }, -6657565146902442675L);
            return ((Long)$result).longValue();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e2) {
            throw e2;
        }
        catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}
