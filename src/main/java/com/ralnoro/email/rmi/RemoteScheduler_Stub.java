/*
 * Implements ScheduleManager on the client side by turning each interface call into one
 * RemoteRef.invoke that carries a reflected Method, an argument array and a fixed long hash. The
 * static initializer runs before any instance exists. It looks up all twelve Method objects on
 * ScheduleManager once, caching the Class objects it loads along the way, and stores them in
 * static fields that every instance shares. Each stub method then casts or unboxes the returned
 * Object to its declared return type, and its catch clauses keep the interface's RemoteException
 * contract. Apart from the inherited ref set by the constructor, instances hold no state.
 */
package com.ralnoro.email.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;
import java.util.Vector;

/**
 * Client-side proxy for ScheduleManager. Every call is forwarded through the RemoteRef to the
 * server object, so arguments and results travel by serialization.
 */
public final class RemoteScheduler_Stub
    extends RemoteStub
    implements ScheduleManager, Remote
{

    /**
     * The remote reference holds the endpoint and object identity that every invoke below uses.
     */
    public RemoteScheduler_Stub(RemoteRef ref)
    {
        // The constructor only hands the reference to the superclass. That inherited ref field is
        // the one every stub method below calls invoke on, and it is the whole per-instance state.
        super(ref);
    }

    /**
     * Every method uses the same pattern: invoke by Method plus hash, rethrow RuntimeException and
     * RemoteException unchanged, and wrap any other checked exception in UnexpectedException,
     * because the interface declares only RemoteException. The catch order matters: Exception must
     * come last or it would absorb the other two.
     */
    public void addScheduledBroadcast(ScheduledBroadcast scheduledbroadcast)
        throws RemoteException
    {
        // The argument is not checked here. A null scheduledbroadcast simply becomes a null
        // element of the argument array and is passed on unchanged.
        try
        {
            // The long is the method hash the server uses to pick the method. It follows from the
            // method name and parameter types, so a signature change in ScheduleManager needs a
            // matching new value here or the server rejects the call.
            ref.invoke(this, addScheduledBroadcastMethod, new Object[] {
                scheduledbroadcast
            }, 6375925384826572609L);
            // For a void remote method the value that invoke returns is discarded. Reaching this
            // return only means the call completed without throwing.
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            // Any RuntimeException that invoke throws reaches the caller as the same object, not
            // wrapped. This includes unchecked failures reported back from the server side.
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            // RemoteException and its subclasses pass through untouched, because the interface
            // method already declares them.
            throw remoteexception;
        }
        catch(Exception exception)
        {
            // Only checked exceptions other than RemoteException reach this clause, and the
            // original is kept as the cause. Errors are not Exceptions, so they skip all three
            // clauses and propagate unchanged.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Turns a missing class into an Error so the static initializer, which cannot throw checked
     * exceptions, can call it.
     */
    static Class loadClass(String s)
    {
        try
        {
            // Class.forName with one argument uses the class loader that defined this stub, so
            // each named class must be visible to that loader. A class found this way is also
            // initialized.
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // Only the message is carried over; the ClassNotFoundException itself is not attached
            // to the Error as a cause.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Reads the server's Properties; it is the read side of setProperties. A null result from the
     * server passes the cast and reaches the caller as null.
     */
    public Properties getProperties()
        throws RemoteException
    {
        try
        {
            // The method takes no arguments, so null is passed instead of an empty array.
            Object obj = ref.invoke(this, getPropertiesMethod, null, 6672352354970976945L);
            // A result of another type fails here with ClassCastException, which the first catch
            // passes to the caller unchanged.
            return (Properties)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The Vector is raw, and the stub does not check its elements. A caller that casts an element
     * to ScheduledBroadcast meets any type mismatch only at that cast.
     */
    public Vector getScheduledBroadcasts()
        throws RemoteException
    {
        try
        {
            // Like every no-argument call here, this passes null for the arguments. Only the
            // Method and the hash tell the server which operation is meant.
            Object obj = ref.invoke(this, getScheduledBroadcastsMethod, null, -7834156245246378452L);
            return (Vector)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The four is...Supported methods differ only in the Method and hash they pass. Each answer is
     * fetched from the server on every call, and nothing is cached on the client.
     */
    public boolean isDailySupported()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, isDailySupportedMethod, null, -5301108663822799718L);
            // The primitive result arrives boxed and is unwrapped here.
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean isMonthlySupported()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, isMonthlySupportedMethod, null, -7968296381995964771L);
            // A null result would throw NullPointerException when it is unboxed. The
            // RuntimeException clause then passes that exception to the caller unchanged.
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean isOnceSupported()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, isOnceSupportedMethod, null, 4362286952389570619L);
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Follows the same pattern as isDailySupported, using the weekly Method and its own hash.
     */
    public boolean isWeeklySupported()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, isWeeklySupportedMethod, null, -9070727352238197085L);
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The server creates the object and the client gets whatever comes back, cast to
     * ScheduledBroadcast. By type, that result can later be passed to addScheduledBroadcast,
     * removeScheduledBroadcast or resolveScheduledBroadcast.
     */
    public ScheduledBroadcast newScheduledBroadcast()
        throws RemoteException
    {
        try
        {
            Object obj = ref.invoke(this, newScheduledBroadcastMethod, null, 9142274654913206882L);
            return (ScheduledBroadcast)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void removeScheduledBroadcast(ScheduledBroadcast scheduledbroadcast)
        throws RemoteException
    {
        try
        {
            // The single-element array must match the one-parameter signature looked up for this
            // Method in the static block. Position zero holds the ScheduledBroadcast.
            ref.invoke(this, removeScheduledBroadcastMethod, new Object[] {
                scheduledbroadcast
            }, 3156317656833208823L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The result is rebuilt from what the server sends. A serializable result is a copy, not the
     * server's object.
     */
    public BulkEmailBroadcast resolveScheduledBroadcast(ScheduledBroadcast scheduledbroadcast)
        throws RemoteException
    {
        try
        {
            // One round trip sends a ScheduledBroadcast and receives a BulkEmailBroadcast. If the
            // returned type differs, the cast on the next line fails and the first catch clause
            // passes the exception on.
            Object obj = ref.invoke(this, resolveScheduledBroadcastMethod, new Object[] {
                scheduledbroadcast
            }, -5177946186757543870L);
            return (BulkEmailBroadcast)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * The Properties are serialized at the call, so later changes the caller makes to them do not
     * reach the server.
     */
    public void setProperties(Properties properties)
        throws RemoteException
    {
        try
        {
            // A null Properties is sent as a null element; the stub adds no check of its own.
            ref.invoke(this, setPropertiesMethod, new Object[] {
                properties
            }, 6346932169285354983L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Only the String is sent and no result comes back. Success can be seen only from the call
     * returning without an exception.
     */
    public void testEmailNotification(String s)
        throws RemoteException
    {
        try
        {
            ref.invoke(this, testEmailNotificationMethod, new Object[] {
                s
            }, -3312232954463940351L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Kept fixed because the stub itself is serialized when a remote reference is passed between
     * JVMs. A different value on the other side breaks deserialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Filled once in the static initializer and shared by all instances. Each is looked up on
     * ScheduleManager, not on the server's implementation class.
     */
    private static Method addScheduledBroadcastMethod;
    private static Method getPropertiesMethod;
    private static Method getScheduledBroadcastsMethod;
    private static Method isDailySupportedMethod;
    private static Method isMonthlySupportedMethod;
    private static Method isOnceSupportedMethod;
    private static Method isWeeklySupportedMethod;
    private static Method newScheduledBroadcastMethod;
    private static Method removeScheduledBroadcastMethod;
    private static Method resolveScheduledBroadcastMethod;
    private static Method setPropertiesMethod;
    private static Method testEmailNotificationMethod;
    /**
     * Lazily filled Class caches. The static block checks each one for null before loading it by
     * name, so each class is loaded at most once.
     */
    static Class class$com$sas$email$rmi$ScheduleManager;
    static Class class$com$sas$email$rmi$ScheduledBroadcast;
    /**
     * This cache is used only to look up the setProperties parameter type.
     */
    static Class class$java$util$Properties;
    /**
     * This cache is used only to look up the testEmailNotification parameter type.
     */
    static Class class$java$lang$String;

    // Resolve the remote interface methods once, caching the looked-up classes
    static 
    {
        try
        {
            Class addOwner;
            // The first check finds the cache empty and loads ScheduleManager. Every later owner
            // check in this block then takes the cached branch and reuses that Class.
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                addOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                // The chained assignment fills the static cache and the local variable in one
                // step. If the class is missing, loadClass throws NoClassDefFoundError. The
                // NoSuchMethodException catch at the end of this block does not handle it, so it
                // ends class initialization directly.
                addOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            // getMethod matches parameter types exactly, so this array must list the interface's
            // declared types in order.
            Class addParams[] = new Class[1];
            Class addParamType;
            if(class$com$sas$email$rmi$ScheduledBroadcast != null)
            {
                addParamType = class$com$sas$email$rmi$ScheduledBroadcast;
            } else
            {
                // This is the first load of ScheduledBroadcast. The remove and resolve lookups
                // later find this cache filled and reuse it.
                addParamType = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduledBroadcast = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduledBroadcast");
            }
            addParams[0] = addParamType;
            // getMethod finds only public methods. For an interface these are its own methods plus
            // those inherited from superinterfaces, so the name and parameter list must match one
            // of them exactly.
            addScheduledBroadcastMethod = addOwner.getMethod("addScheduledBroadcast", addParams);
            Class getPropertiesOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                getPropertiesOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                getPropertiesOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            // An empty array selects the no-argument method.
            getPropertiesMethod = getPropertiesOwner.getMethod("getProperties", new Class[0]);
            Class getScheduledBroadcastsOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                getScheduledBroadcastsOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                getScheduledBroadcastsOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            // If this lookup fails, the NoSuchMethodException skips every later assignment. All
            // the Method fields after it stay null, but class initialization fails anyway, so no
            // stub method runs with them.
            getScheduledBroadcastsMethod = getScheduledBroadcastsOwner.getMethod("getScheduledBroadcasts", new Class[0]);
            Class isDailySupportedOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                isDailySupportedOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                isDailySupportedOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            isDailySupportedMethod = isDailySupportedOwner.getMethod("isDailySupported", new Class[0]);
            Class isMonthlySupportedOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                isMonthlySupportedOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                isMonthlySupportedOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            isMonthlySupportedMethod = isMonthlySupportedOwner.getMethod("isMonthlySupported", new Class[0]);
            Class isOnceSupportedOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                isOnceSupportedOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                isOnceSupportedOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            isOnceSupportedMethod = isOnceSupportedOwner.getMethod("isOnceSupported", new Class[0]);
            Class isWeeklySupportedOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                isWeeklySupportedOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                isWeeklySupportedOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            isWeeklySupportedMethod = isWeeklySupportedOwner.getMethod("isWeeklySupported", new Class[0]);
            Class newScheduledBroadcastOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                newScheduledBroadcastOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                newScheduledBroadcastOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            // newScheduledBroadcast takes no parameters, so it shares the empty-array form of the
            // getter lookups.
            newScheduledBroadcastMethod = newScheduledBroadcastOwner.getMethod("newScheduledBroadcast", new Class[0]);
            Class removeOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                removeOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                removeOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            Class removeParams[] = new Class[1];
            Class removeParamType;
            if(class$com$sas$email$rmi$ScheduledBroadcast != null)
            {
                removeParamType = class$com$sas$email$rmi$ScheduledBroadcast;
            } else
            {
                // The ScheduledBroadcast cache was already filled during the addScheduledBroadcast
                // lookup, so in practice this branch is not taken.
                removeParamType = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduledBroadcast = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduledBroadcast");
            }
            removeParams[0] = removeParamType;
            // addScheduledBroadcast and removeScheduledBroadcast take the same parameter type and
            // differ only in name. That name is what getMethod uses to tell them apart here.
            removeScheduledBroadcastMethod = removeOwner.getMethod("removeScheduledBroadcast", removeParams);
            Class resolveOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                resolveOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                resolveOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            Class resolveParams[] = new Class[1];
            Class resolveParamType;
            if(class$com$sas$email$rmi$ScheduledBroadcast != null)
            {
                resolveParamType = class$com$sas$email$rmi$ScheduledBroadcast;
            } else
            {
                resolveParamType = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduledBroadcast = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduledBroadcast");
            }
            resolveParams[0] = resolveParamType;
            // resolveScheduledBroadcast has the same parameter list as add and remove. Its
            // different return type plays no part in the lookup, because getMethod matches on name
            // and parameter types only.
            resolveScheduledBroadcastMethod = resolveOwner.getMethod("resolveScheduledBroadcast", resolveParams);
            Class setPropertiesOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                setPropertiesOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                setPropertiesOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            Class setPropertiesParams[] = new Class[1];
            Class setPropertiesParamType;
            if(class$java$util$Properties != null)
            {
                setPropertiesParamType = class$java$util$Properties;
            } else
            {
                // The library class java.util.Properties is loaded by name through loadClass, the
                // same way as the application types.
                setPropertiesParamType = RemoteScheduler_Stub.class$java$util$Properties = RemoteScheduler_Stub.loadClass("java.util.Properties");
            }
            setPropertiesParams[0] = setPropertiesParamType;
            setPropertiesMethod = setPropertiesOwner.getMethod("setProperties", setPropertiesParams);
            Class testOwner;
            if(class$com$sas$email$rmi$ScheduleManager != null)
            {
                testOwner = class$com$sas$email$rmi$ScheduleManager;
            } else
            {
                testOwner = RemoteScheduler_Stub.class$com$sas$email$rmi$ScheduleManager = RemoteScheduler_Stub.loadClass("com.ralnoro.email.rmi.ScheduleManager");
            }
            Class testParams[] = new Class[1];
            Class testParamType;
            if(class$java$lang$String != null)
            {
                testParamType = class$java$lang$String;
            } else
            {
                // java.lang.String is cached the same way, even though it is a core class that is
                // always available.
                testParamType = RemoteScheduler_Stub.class$java$lang$String = RemoteScheduler_Stub.loadClass("java.lang.String");
            }
            testParams[0] = testParamType;
            // This is the last lookup. When it succeeds, all twelve Method fields are non-null
            // before any instance can be created and any stub method can run.
            testEmailNotificationMethod = testOwner.getMethod("testEmailNotification", testParams);
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // Any missing method makes class initialization fail with this Error. Because it is an
            // Error it propagates as is, and later uses of the class get NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
