/*
 * A client-side proxy for BulkEmailServerListener that forwards each listener callback to a remote
 * object through the RemoteRef it was built with. Each callback puts its arguments in an Object
 * array and calls ref.invoke with a cached Method and a fixed long hash, then ignores the void
 * result. The Method fields are static state shared by every instance and are filled once by the
 * static initializer, which looks up the interface by name. Each call rethrows RuntimeException
 * and RemoteException unchanged and wraps any other checked exception in UnexpectedException, so
 * callers only ever handle RemoteException or unchecked failures.
 */
package com.ralnoro.email.rmi;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

/**
 * Instances are made around a RemoteRef. The class is usable only after its static initializer has
 * resolved every Method. If that initializer fails, class loading fails and no instance can be
 * made.
 */
public final class BulkEmailServerListenerAdapter_Stub extends RemoteStub implements Remote, BulkEmailServerListener {
    
    /**
     * RemoteStub is Serializable, so a fixed value keeps stubs serialized by one build of this
     * class readable by another build whose fields still match.
     */
    private static final long serialVersionUID = 2;
    /**
     * Holds one reflected interface method per remote operation. These fields are written only in
     * the static initializer and then only read, and every instance shares them. Each field is
     * handed to ref.invoke as the method being called.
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
     * The reference is stored in the inherited ref field, which every callback below uses to reach
     * the remote object. The stub adds no state of its own per instance.
     */
    public BulkEmailServerListenerAdapter_Stub(RemoteRef remoteRef) {
        super(remoteRef);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError. The static initializer
     * catches only NoSuchMethodException, so a missing class escapes as an Error and stops class
     * initialization. Only the exception message is kept, not the original exception as its cause.
     */
    static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * The single argument goes in an array whose order must match the parameter list of
     * onBroadcastCreateMethod. The remote side receives its arguments from this array.
     */
    public void onBroadcastCreate(BulkEmailBroadcast broadcast) throws RemoteException {
        try {
            // RemoteRef.invoke marshals the array, sends it together with the long method hash,
            // and blocks until the remote call returns. The Object it returns is discarded because
            // the listener method is void.
            ref.invoke(this, onBroadcastCreateMethod, new Object[] {
                broadcast
            }, -6832293462380224044L);
        } catch (RuntimeException e) {
            // This catch must stay ahead of catch (Exception). RuntimeException is a subclass of
            // Exception, so without it unchecked failures would be wrapped in UnexpectedException.
            throw e;
        } catch (RemoteException e) {
            // Remote failures such as connection errors pass through unchanged. RemoteException is
            // the only checked type this method declares.
            throw e;
        } catch (Exception e) {
            // invoke declares Exception, so any other checked exception gets here. Wrapping it in
            // UnexpectedException, itself a RemoteException, keeps the throws clause at
            // RemoteException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The three arguments are sent in parameter order: the two groups, then the broadcast.
     * Swapping the first two would reach the remote side unnoticed, because both have the same
     * type.
     */
    public void onBroadcastMove(BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup otherGroup, BulkEmailBroadcast broadcast) throws RemoteException {
        try {
            ref.invoke(this, onBroadcastMoveMethod, new Object[] {
                group, otherGroup, broadcast
            }, 4346925932888526208L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Same forwarding and exception mapping as onBroadcastCreate. The call differs only in its
     * cached Method and its hash.
     */
    public void onBroadcastRemove(BulkEmailBroadcast broadcast) throws RemoteException {
        try {
            ref.invoke(this, onBroadcastRemoveMethod, new Object[] {
                broadcast
            }, 5517280997971248907L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The broadcast is marshalled with its state at the moment of the call, so later local changes
     * are not seen remotely.
     */
    public void onBroadcastUpdate(BulkEmailBroadcast broadcast) throws RemoteException {
        try {
            ref.invoke(this, onBroadcastUpdateMethod, new Object[] {
                broadcast
            }, 3837312538216264435L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The connection info is the only argument and is sent as the single array element.
     */
    public void onConnectionStart(BulkEmailServerConnectionInfo connectionInfo) throws RemoteException {
        try {
            ref.invoke(this, onConnectionStartMethod, new Object[] {
                connectionInfo
            }, -5975112623762963616L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Mirrors onConnectionStart. The cached Method and the hash are the only things that differ.
     */
    public void onConnectionStop(BulkEmailServerConnectionInfo connectionInfo) throws RemoteException {
        try {
            ref.invoke(this, onConnectionStopMethod, new Object[] {
                connectionInfo
            }, 6703883123694289300L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String comes first in the array, then the group, matching the parameter list used when
     * the Method was looked up.
     */
    public void onGroupCreate(String value, BulkEmailBroadcastGroup group) throws RemoteException {
        try {
            ref.invoke(this, onGroupCreateMethod, new Object[] {
                value, group
            }, -2585995393989278887L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String and two same-typed groups are sent in this exact order. The remote side tells the
     * two groups apart by position alone.
     */
    public void onGroupMove(String value, BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup otherGroup) throws RemoteException {
        try {
            ref.invoke(this, onGroupMoveMethod, new Object[] {
                value, group, otherGroup
            }, 3540691797996355833L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The argument layout is the same as onGroupCreate, a String followed by a group.
     */
    public void onGroupRemove(String value, BulkEmailBroadcastGroup group) throws RemoteException {
        try {
            ref.invoke(this, onGroupRemoveMethod, new Object[] {
                value, group
            }, 1647419162528216140L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The argument layout matches onGroupMove. Only the Method and the hash select the remote
     * operation.
     */
    public void onGroupRename(String value, BulkEmailBroadcastGroup group, BulkEmailBroadcastGroup otherGroup) throws RemoteException {
        try {
            ref.invoke(this, onGroupRenameMethod, new Object[] {
                value, group, otherGroup
            }, 8479498224644016227L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String comes before the job in the array, as in the looked-up signature.
     */
    public void onJobCancel(String value, BulkEmailJob job) throws RemoteException {
        try {
            ref.invoke(this, onJobCancelMethod, new Object[] {
                value, job
            }, 1339731110985198888L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * This and the next three job callbacks each send just the job. They are told apart only by
     * their cached Method and hash.
     */
    public void onJobComplete(BulkEmailJob job) throws RemoteException {
        try {
            ref.invoke(this, onJobCompleteMethod, new Object[] {
                job
            }, 4708256777793778432L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void onJobExecute(BulkEmailJob job) throws RemoteException {
        try {
            ref.invoke(this, onJobExecuteMethod, new Object[] {
                job
            }, 2363878032588843858L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void onJobPreview(BulkEmailJob job) throws RemoteException {
        try {
            ref.invoke(this, onJobPreviewMethod, new Object[] {
                job
            }, 5437038638977460499L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void onJobQueue(BulkEmailJob job) throws RemoteException {
        try {
            ref.invoke(this, onJobQueueMethod, new Object[] {
                job
            }, 5869963087954738265L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String argument is wrapped in a one-element array.
     */
    public void onPause(String value) throws RemoteException {
        try {
            ref.invoke(this, onPauseMethod, new Object[] {
                value
            }, 8252106182452886394L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Has the same shape as onPause, one String and the same exception mapping.
     */
    public void onResume(String value) throws RemoteException {
        try {
            ref.invoke(this, onResumeMethod, new Object[] {
                value
            }, -2571359868356282947L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String comes before the scheduled broadcast in the array.
     */
    public void onSchedulingAdd(String value, ScheduledBroadcast scheduledBroadcast) throws RemoteException {
        try {
            ref.invoke(this, onSchedulingAddMethod, new Object[] {
                value, scheduledBroadcast
            }, -5554323993842913534L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The argument order is the same as onSchedulingAdd.
     */
    public void onSchedulingRemove(String value, ScheduledBroadcast scheduledBroadcast) throws RemoteException {
        try {
            ref.invoke(this, onSchedulingRemoveMethod, new Object[] {
                value, scheduledBroadcast
            }, -1394563692920399912L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void onSchedulingUpdate(String value) throws RemoteException {
        try {
            ref.invoke(this, onSchedulingUpdateMethod, new Object[] {
                value
            }, 1283961977647020132L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The Properties object is marshalled by value along with the String, so the remote side
     * receives a copy.
     */
    public void onServerNotify(String value, Properties properties) throws RemoteException {
        try {
            ref.invoke(this, onServerNotifyMethod, new Object[] {
                value, properties
            }, 1066151686347892475L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * This is the only callback with no parameters.
     */
    public void onServerPropertyUpdate() throws RemoteException {
        try {
            // Passes null for the argument array because there are no parameters. The static
            // initializer matches this with an empty Class array.
            ref.invoke(this, onServerPropertyUpdateMethod, null, -4800498813434253058L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void onStop(String value) throws RemoteException {
        try {
            ref.invoke(this, onStopMethod, new Object[] {
                value
            }, -4693658089203371590L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The String comes before the summary view in the array.
     */
    public void onSummaryUpdate(String value, EmailSummaryView summaryView) throws RemoteException {
        try {
            ref.invoke(this, onSummaryUpdateMethod, new Object[] {
                value, summaryView
            }, -5132570460459863207L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The last callback, with one String argument and the same exception mapping as all the
     * others.
     */
    public void onTestNotifyEmail(String value) throws RemoteException {
        try {
            ref.invoke(this, onTestNotifyEmailMethod, new Object[] {
                value
            }, 4859884564785979140L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    static {
        // Runs once, when the class is initialized and before any callback can run. Each lookup
        // resolves the interface by name and asks for the method with an exact parameter type
        // list. If a signature in the interface changes without the matching list here changing,
        // getMethod throws.
        try {
            onBroadcastCreateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onBroadcastCreate", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")
            });
            onBroadcastMoveMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onBroadcastMove", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")
            });
            onBroadcastRemoveMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onBroadcastRemove", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")
            });
            onBroadcastUpdateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onBroadcastUpdate", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast")
            });
            onConnectionStartMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onConnectionStart", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")
            });
            onConnectionStopMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onConnectionStop", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo")
            });
            onGroupCreateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onGroupCreate", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")
            });
            onGroupMoveMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onGroupMove", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")
            });
            onGroupRemoveMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onGroupRemove", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")
            });
            onGroupRenameMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onGroupRename", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"), loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")
            });
            onJobCancelMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onJobCancel", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.BulkEmailJob")
            });
            onJobCompleteMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onJobComplete", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailJob")
            });
            onJobExecuteMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onJobExecute", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailJob")
            });
            onJobPreviewMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onJobPreview", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailJob")
            });
            onJobQueueMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onJobQueue", new Class[] {
                loadClass("com.ralnoro.email.rmi.BulkEmailJob")
            });
            onPauseMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onPause", new Class[] {
                loadClass("java.lang.String")
            });
            onResumeMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onResume", new Class[] {
                loadClass("java.lang.String")
            });
            onSchedulingAddMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onSchedulingAdd", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")
            });
            onSchedulingRemoveMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onSchedulingRemove", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.ScheduledBroadcast")
            });
            onSchedulingUpdateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onSchedulingUpdate", new Class[] {
                loadClass("java.lang.String")
            });
            onServerNotifyMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onServerNotify", new Class[] {
                loadClass("java.lang.String"), loadClass("java.util.Properties")
            });
            // An empty Class array selects the no-argument overload of onServerPropertyUpdate.
            onServerPropertyUpdateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onServerPropertyUpdate", new Class[0]);
            onStopMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onStop", new Class[] {
                loadClass("java.lang.String")
            });
            onSummaryUpdateMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onSummaryUpdate", new Class[] {
                loadClass("java.lang.String"), loadClass("com.ralnoro.email.rmi.EmailSummaryView")
            });
            onTestNotifyEmailMethod = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener").getMethod("onTestNotifyEmail", new Class[] {
                loadClass("java.lang.String")
            });
        } catch (NoSuchMethodException e) {
            // A failed lookup becomes NoSuchMethodError, and the original exception's message is
            // dropped. Because this is an Error, it propagates out of class initialization
            // unwrapped. Later uses of the class then fail with NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
