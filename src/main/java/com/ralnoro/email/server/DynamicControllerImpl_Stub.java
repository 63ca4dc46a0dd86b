/*
 * Client-side RMI stub for BulkEmailDynamicController: each remote operation forwards through the
 * inherited RemoteRef to the server object and casts the result to the interface's return type.
 * The Method objects are looked up once in the static initializer. Each one is passed to
 * ref.invoke with a per-method hash that the RMI runtime uses to identify the call. None of the
 * operations take arguments, so the parameter array is null. Callers see only runtime exceptions,
 * RemoteException, or an UnexpectedException wrapping any other checked exception.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailDynamicController;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerLog;
import com.ralnoro.email.rmi.BulkEmailServerRemoteStream;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class DynamicControllerImpl_Stub
    extends RemoteStub
    implements BulkEmailDynamicController, Remote {

    /**
     * Stubs are serialized when they travel between JVMs, so both sides must agree on this value.
     */
    private static final long serialVersionUID = 2;
    
    private static Method $method_cleanup_0;
    private static Method $method_getBlock_1;
    private static Method $method_getBroadcastLog_2;
    private static Method $method_getJob_3;
    private static Method $method_pause_4;
    private static Method $method_resume_5;
    
    /** Cached remote interface class, resolved lazily */
    static Class dynamicControllerClass;
    
    static {
	// Every lookup shares one interface Class, resolved on first use and then reused from the
	// static field. A missing method becomes NoSuchMethodError, so a stub that does not match the
	// interface fails when the class loads rather than on first call.
	try {
	    $method_cleanup_0 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("cleanup", new Class[] {});
	    $method_getBlock_1 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("getBlock", new Class[] {});
	    $method_getBroadcastLog_2 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("getBroadcastLog", new Class[] {});
	    $method_getJob_3 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("getJob", new Class[] {});
	    $method_pause_4 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("pause", new Class[] {});
	    $method_resume_5 = (dynamicControllerClass != null ? dynamicControllerClass : (dynamicControllerClass = classForName("com.ralnoro.email.rmi.BulkEmailDynamicController"))).getMethod("resume", new Class[] {});
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    /** Constructor for DynamicControllerImpl_Stub */
    public DynamicControllerImpl_Stub(RemoteRef ref) {
        // The RemoteRef holds the remote endpoint and object identity, and every invocation below
        // goes through it.
        super(ref);
    }

    /** Class.forName equivalent for pre-1.2 implementations of java */
    static Class classForName(String className) {
        try {
            // A missing class is rethrown as NoClassDefFoundError, an Error, so it escapes the
            // static initializer, which catches only NoSuchMethodException.
            return Class.forName(className);
        } catch (ClassNotFoundException forName) {
            throw new NoClassDefFoundError(forName.getMessage());
        }
    }
    
    public void cleanup()
	throws RemoteException
    {
	try {
	    // The long is the method hash that RemoteRef.invoke sends to name the operation; it must
	    // match the server side's method or the call is rejected.
	    ref.invoke(this, $method_cleanup_0, null, -5060879735199558936L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    // The interface declares no other checked exceptions, so any that arrive are wrapped
	    // instead of rethrown.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public BulkEmailServerRemoteStream getBlock()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getBlock_1, null, 6362998135045721464L);
	    // A result of another type fails here with ClassCastException; a null result passes
	    // through as null.
	    return ((BulkEmailServerRemoteStream) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public BulkEmailServerLog getBroadcastLog()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getBroadcastLog_2, null, 1951464156341404790L);
	    return ((BulkEmailServerLog) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public BulkEmailJob getJob()
	throws RemoteException
    {
	try {
	    Object $result = ref.invoke(this, $method_getJob_3, null, 8526761171354139451L);
	    return ((BulkEmailJob) $result);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void pause()
	throws RemoteException
    {
	try {
	    // Void operations ignore the value returned by invoke.
	    ref.invoke(this, $method_pause_4, null, 1639469221423500225L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void resume()
	throws RemoteException
    {
	try {
	    ref.invoke(this, $method_resume_5, null, 4126995468303716546L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
