/*
 * Forwards every call on the BulkEmailDynamicContext interface to a remote object through the
 * RemoteRef held by RemoteStub, and holds no other state. A static initializer looks up the seven
 * interface Method objects once, resolving the two interface classes lazily. Each method hands its
 * cached Method, an argument array and its own fixed long to ref.invoke. Runtime and remote
 * exceptions pass through unchanged, while any other checked exception is wrapped, so callers only
 * ever see what the interface declares.
 */
package com.ralnoro.email.server;

import com.ralnoro.email.rmi.BulkEmailDynamicContext;
import com.ralnoro.email.rmi.BulkEmailServerThreadListener;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class DynamicContextImpl_Stub
    extends RemoteStub
    implements BulkEmailDynamicContext, Remote
{
    private static final long serialVersionUID = 2;

    private static Method $method_addThreadListener_0;

    private static Method $method_complete_1;

    private static Method $method_kill_2;

    private static Method $method_pause_3;

    private static Method $method_removeThreadListener_4;

    private static Method $method_resume_5;

    private static Method $method_start_6;

    /**
     * Filled on first use by the ternaries in the static initializer, so each class name is
     * resolved with Class.forName at most once even though every lookup line mentions it.
     */
    static Class<?> dynamicContextClass;

    static Class<?> threadListenerClass;

    static {
        // If any lookup fails the class cannot initialize: a missing method surfaces as
        // NoSuchMethodError, a missing class as NoClassDefFoundError via classForName. An empty
        // Class array selects the no-argument overload.
        try {
            $method_addThreadListener_0 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("addThreadListener", new Class<?>[] {threadListenerClass != null ? threadListenerClass : (threadListenerClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailServerThreadListener"))});
            $method_complete_1 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("complete", new Class<?>[] {});
            $method_kill_2 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("kill", new Class<?>[] {});
            $method_pause_3 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("pause", new Class<?>[] {});
            $method_removeThreadListener_4 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("removeThreadListener", new Class<?>[] {threadListenerClass != null ? threadListenerClass : (threadListenerClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailServerThreadListener"))});
            $method_resume_5 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("resume", new Class<?>[] {});
            $method_start_6 = (dynamicContextClass != null ? dynamicContextClass : (dynamicContextClass = DynamicContextImpl_Stub.classForName("com.ralnoro.email.rmi.BulkEmailDynamicContext"))).getMethod("start", new Class<?>[] {});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public DynamicContextImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    public void addThreadListener(BulkEmailServerThreadListener listener) throws RemoteException {
        try {
            // The Object array order must match the parameter list of the cached Method; here the
            // listener is the only argument.
            this.ref.invoke(this, $method_addThreadListener_0, new Object[] {listener}, -7103901810020283397L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // UnexpectedException is a RemoteException subclass, so wrapping keeps the method's
            // throws clause accurate for checked exceptions the interface does not declare.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error because a static initializer cannot
     * throw checked exceptions.
     */
    static Class<?> classForName(String cn) {
        try {
            return Class.forName(cn);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public boolean complete() throws RemoteException {
        try {
            // No-argument calls pass null instead of an argument array. The remote boolean comes
            // back boxed, so it is cast to Boolean and unwrapped; a null result would throw
            // NullPointerException on unboxing.
            Object $result = this.ref.invoke(this, $method_complete_1, null, -2567004934669495843L);
            return ((Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void kill() throws RemoteException {
        try {
            // kill, pause, resume and start all pass no arguments and discard the value invoke
            // returns, since their interface methods return void.
            this.ref.invoke(this, $method_kill_2, null, -556565808393701815L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void pause() throws RemoteException {
        try {
            this.ref.invoke(this, $method_pause_3, null, 1639469221423500225L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void removeThreadListener(BulkEmailServerThreadListener listener) throws RemoteException {
        try {
            // Same shape as addThreadListener, differing only in the cached Method and the long
            // passed to invoke.
            this.ref.invoke(this, $method_removeThreadListener_4, new Object[] {listener}, -6062243939614456031L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void resume() throws RemoteException {
        try {
            this.ref.invoke(this, $method_resume_5, null, 4126995468303716546L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void start() throws RemoteException {
        try {
            this.ref.invoke(this, $method_start_6, null, -8025343665958530775L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
