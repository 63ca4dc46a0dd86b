/*
 * Forwards each BulkEmailServerListener callback to a remote listener object over Java RMI. Every
 * method packs its arguments into an Object array in declared order and hands it to the inherited
 * RemoteRef, together with a cached Method and a fixed long operation hash. The static initializer
 * resolves all 25 Method objects once, when the class is initialized. It loads parameter types
 * through loadClass and caches them in static Class fields, so a missing interface method or class
 * fails class initialization instead of a later call. Each call rethrows runtime and remote
 * exceptions unchanged and wraps any other checked exception in UnexpectedException.
 */
package com.ralnoro.email.client.report;

import com.ralnoro.email.rmi.BulkEmailBroadcast;
import com.ralnoro.email.rmi.BulkEmailBroadcastGroup;
import com.ralnoro.email.rmi.BulkEmailJob;
import com.ralnoro.email.rmi.BulkEmailServerConnectionInfo;
import com.ralnoro.email.rmi.BulkEmailServerListener;
import com.ralnoro.email.rmi.EmailSummaryView;
import com.ralnoro.email.rmi.ScheduledBroadcast;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

public final class ReportViewerListener_Stub extends RemoteStub implements BulkEmailServerListener, Remote {

	/**
	 * RemoteStub is serializable, so this value travels with the stub whenever it is marshalled.
	 * The receiving side's copy of the class must carry the same value, or deserialization fails
	 * with an InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Each static Method field is set once in the static initializer and then only read by its
	 * matching forwarding method. The numeric suffixes 0 to 24 just keep the 25 fields apart.
	 */
	private static Method $method_onBroadcastCreate_0;

	private static Method $method_onBroadcastMove_1;

	private static Method $method_onBroadcastRemove_2;

	private static Method $method_onBroadcastUpdate_3;

	private static Method $method_onConnectionStart_4;

	private static Method $method_onConnectionStop_5;

	private static Method $method_onGroupCreate_6;

	private static Method $method_onGroupMove_7;

	private static Method $method_onGroupRemove_8;

	private static Method $method_onGroupRename_9;

	private static Method $method_onJobCancel_10;

	private static Method $method_onJobComplete_11;

	private static Method $method_onJobExecute_12;

	private static Method $method_onJobPreview_13;

	private static Method $method_onJobQueue_14;

	private static Method $method_onPause_15;

	private static Method $method_onResume_16;

	private static Method $method_onSchedulingAdd_17;

	private static Method $method_onSchedulingRemove_18;

	private static Method $method_onSchedulingUpdate_19;

	private static Method $method_onServerNotify_20;

	private static Method $method_onServerPropertyUpdate_21;

	private static Method $method_onStop_22;

	private static Method $method_onSummaryUpdate_23;

	private static Method $method_onTestNotifyEmail_24;

	/**
	 * These Class fields start out null and act as a lazy cache. The first expression that needs a
	 * type loads it through loadClass and stores it, and every later lookup in the initializer
	 * reuses the stored value. They are package-visible and not final.
	 */
	static Class listenerClass;

	static Class broadcastClass;

	static Class broadcastGroupClass;

	static Class connectionInfoClass;

	static Class stringClass;

	static Class jobClass;

	static Class scheduledBroadcastClass;

	static Class propertiesClass;

	static Class summaryViewClass;

	static {
		// All lookups share one try block, so the first failure stops the remaining assignments
		// and the class cannot be initialized at all.
		try {
			// Lookups go through the interface type rather than this class, so each Method
			// describes the BulkEmailServerListener declaration. getMethod matches on the name and
			// the exact parameter types, so any signature change in the interface shows up here
			// when the class loads.
			$method_onBroadcastCreate_0 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onBroadcastCreate", new Class[] {
					(broadcastClass != null) ? broadcastClass : (broadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast"))
			});
			// The parameter array lists two group types and then a broadcast, matching
			// onBroadcastMove's order. The second group expression finds broadcastGroupClass
			// already set by the first one and reuses it.
			$method_onBroadcastMove_1 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onBroadcastMove", new Class[] {
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")),
					(broadcastClass != null) ? broadcastClass : (broadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast"))
			});
			$method_onBroadcastRemove_2 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onBroadcastRemove", new Class[] {
					(broadcastClass != null) ? broadcastClass : (broadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast"))
			});
			$method_onBroadcastUpdate_3 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onBroadcastUpdate", new Class[] {
					(broadcastClass != null) ? broadcastClass : (broadcastClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcast"))
			});
			$method_onConnectionStart_4 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onConnectionStart", new Class[] {
					(connectionInfoClass != null) ? connectionInfoClass
							: (connectionInfoClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo"))
			});
			$method_onConnectionStop_5 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onConnectionStop", new Class[] {
					(connectionInfoClass != null) ? connectionInfoClass
							: (connectionInfoClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerConnectionInfo"))
			});
			// Several callbacks from here on take a String first. java.lang.String is resolved
			// through loadClass and cached in stringClass, just like the application types.
			$method_onGroupCreate_6 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onGroupCreate", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))
			});
			// onGroupMove and onGroupRename both have the shape String, group, group, so only the
			// method name passed to getMethod tells these two lookups apart.
			$method_onGroupMove_7 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onGroupMove", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))
			});
			$method_onGroupRemove_8 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onGroupRemove", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))
			});
			$method_onGroupRename_9 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onGroupRename", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup")),
					(broadcastGroupClass != null) ? broadcastGroupClass
							: (broadcastGroupClass = loadClass("com.ralnoro.email.rmi.BulkEmailBroadcastGroup"))
			});
			// onJobCancel is the only job callback that takes a String before the job; the other
			// job callbacks take just the job.
			$method_onJobCancel_10 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onJobCancel", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(jobClass != null) ? jobClass : (jobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob"))
			});
			$method_onJobComplete_11 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onJobComplete", new Class[] {
					(jobClass != null) ? jobClass : (jobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob"))
			});
			$method_onJobExecute_12 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onJobExecute", new Class[] {
					(jobClass != null) ? jobClass : (jobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob"))
			});
			$method_onJobPreview_13 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onJobPreview", new Class[] {
					(jobClass != null) ? jobClass : (jobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob"))
			});
			$method_onJobQueue_14 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onJobQueue",
									new Class[] { (jobClass != null) ? jobClass : (jobClass = loadClass("com.ralnoro.email.rmi.BulkEmailJob")) });
			$method_onPause_15 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onPause", new Class[] {
							(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) });
			$method_onResume_16 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onResume", new Class[] {
							(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) });
			$method_onSchedulingAdd_17 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onSchedulingAdd", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(scheduledBroadcastClass != null) ? scheduledBroadcastClass
							: (scheduledBroadcastClass = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast"))
			});
			$method_onSchedulingRemove_18 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onSchedulingRemove", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(scheduledBroadcastClass != null) ? scheduledBroadcastClass
							: (scheduledBroadcastClass = loadClass("com.ralnoro.email.rmi.ScheduledBroadcast"))
			});
			// onSchedulingUpdate takes a single String, unlike the add and remove callbacks above
			// it, which also take a ScheduledBroadcast.
			$method_onSchedulingUpdate_19 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onSchedulingUpdate", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))
			});
			$method_onServerNotify_20 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onServerNotify", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(propertiesClass != null) ? propertiesClass : (propertiesClass = loadClass("java.util.Properties"))
			});
			// An empty Class array selects the no-argument form of onServerPropertyUpdate.
			$method_onServerPropertyUpdate_21 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onServerPropertyUpdate", new Class[0]);
			$method_onStop_22 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onStop",
							new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) });
			$method_onSummaryUpdate_23 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener")))
							.getMethod("onSummaryUpdate", new Class[] {
					(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
					(summaryViewClass != null) ? summaryViewClass : (summaryViewClass = loadClass("com.ralnoro.email.rmi.EmailSummaryView"))
			});
			$method_onTestNotifyEmail_24 = ((listenerClass != null) ? listenerClass
					: (listenerClass = loadClass("com.ralnoro.email.rmi.BulkEmailServerListener"))).getMethod("onTestNotifyEmail",
							new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) });
		} catch (NoSuchMethodException e) {
			// Turning the checked exception into an Error lets it leave the static initializer. An
			// Error propagates out of class initialization as it is, and any later attempt to use
			// the class fails with NoClassDefFoundError. A ClassNotFoundException never reaches
			// this catch, because loadClass has already converted it.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	/**
	 * RemoteStub stores this RemoteRef in the inherited ref field, and every forwarding method
	 * reaches the remote object through it. With a null ref, each call would throw a
	 * NullPointerException, which the RuntimeException clause passes straight to the caller.
	 */
	public ReportViewerListener_Stub(RemoteRef $param_RemoteRef_1) {
		super($param_RemoteRef_1);
	}

	public void onBroadcastCreate(BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
		try {
			// RemoteRef.invoke marshals the array, sends it and blocks until the reply arrives.
			// The long is the operation hash the remote dispatcher uses to pick the target method,
			// so it belongs to this exact signature and must stay paired with this Method field.
			// The returned value is ignored because the callback is void.
			ref.invoke(this, $method_onBroadcastCreate_0, new Object[] { $param_BulkEmailBroadcast_1 }, -6832293462380224044L);
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged, including ones raised by the remote
			// implementation and sent back in the reply.
			throw e;
		} catch (RemoteException e) {
			// RemoteException is checked but declared by this method, so it is rethrown as is. It
			// has to be caught before the general Exception clause, or it would be wrapped.
			throw e;
		} catch (Exception e) {
			// invoke is declared to throw Exception. Any other checked exception, which the
			// interface method cannot declare, is therefore wrapped in UnexpectedException, a
			// RemoteException subclass, so the throws clause stays accurate.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onBroadcastMove(BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_1, BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2,
			BulkEmailBroadcast $param_BulkEmailBroadcast_3) throws RemoteException {
		try {
			// The elements follow parameter order: group, group, broadcast. The two groups share a
			// type, so swapping them would still compile and marshal, and the remote side would
			// silently receive them in each other's places.
			ref.invoke(this, $method_onBroadcastMove_1,
					new Object[] { $param_BulkEmailBroadcastGroup_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcast_3 },
					3026009952101562736L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onBroadcastRemove(BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
		try {
			// Same single-broadcast shape as onBroadcastCreate. Only the Method field and hash
			// differ, and pairing one callback's Method with another's hash would misroute the
			// call.
			ref.invoke(this, $method_onBroadcastRemove_2, new Object[] { $param_BulkEmailBroadcast_1 }, 5517280997971248907L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onBroadcastUpdate(BulkEmailBroadcast $param_BulkEmailBroadcast_1) throws RemoteException {
		try {
			// The broadcast object is marshalled when the call is made, so any later change to it
			// on this side is not seen by the receiver.
			ref.invoke(this, $method_onBroadcastUpdate_3, new Object[] { $param_BulkEmailBroadcast_1 }, 3837312538216264435L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onConnectionStart(BulkEmailServerConnectionInfo $param_BulkEmailServerConnectionInfo_1) throws RemoteException {
		try {
			// Each argument must be serializable or a remote object. A value that is neither makes
			// invoke fail during marshalling, and that failure reaches the caller as a
			// RemoteException subtype.
			ref.invoke(this, $method_onConnectionStart_4, new Object[] { $param_BulkEmailServerConnectionInfo_1 }, -5975112623762963616L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onConnectionStop(BulkEmailServerConnectionInfo $param_BulkEmailServerConnectionInfo_1) throws RemoteException {
		try {
			// Mirrors onConnectionStart with the same argument type; only the Method and hash
			// select the other callback.
			ref.invoke(this, $method_onConnectionStop_5, new Object[] { $param_BulkEmailServerConnectionInfo_1 }, 6703883123694289300L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onGroupCreate(String $param_String_1, BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2) throws RemoteException {
		try {
			// The String and the group are sent as two separate arguments in that order. A null
			// for either is marshalled as null, not rejected here.
			ref.invoke(this, $method_onGroupCreate_6, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2 }, -2585995393989278887L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onGroupMove(String $param_String_1, BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2,
			BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_3) throws RemoteException {
		try {
			// As in onBroadcastMove, the two group arguments share a type, so their order in this
			// array is all that keeps them apart on the remote side.
			ref.invoke(this, $method_onGroupMove_7,
					new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcastGroup_3 }, 7264013822321686217L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onGroupRemove(String $param_String_1, BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2) throws RemoteException {
		try {
			// Same String-then-group order as onGroupCreate, dispatched to the remove callback by
			// its own Method and hash.
			ref.invoke(this, $method_onGroupRemove_8, new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2 }, 1647419162528216140L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onGroupRename(String $param_String_1, BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_2,
			BulkEmailBroadcastGroup $param_BulkEmailBroadcastGroup_3) throws RemoteException {
		try {
			// Same argument shape as onGroupMove. Confusing the two Method fields here would
			// compile and then deliver the call to the wrong remote callback.
			ref.invoke(this, $method_onGroupRename_9,
					new Object[] { $param_String_1, $param_BulkEmailBroadcastGroup_2, $param_BulkEmailBroadcastGroup_3 }, 1243263695238963260L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onJobCancel(String $param_String_1, BulkEmailJob $param_BulkEmailJob_2) throws RemoteException {
		try {
			// The String comes first and the job second, matching the Class order used for this
			// lookup in the static initializer.
			ref.invoke(this, $method_onJobCancel_10, new Object[] { $param_String_1, $param_BulkEmailJob_2 }, 1339731110985198888L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onJobComplete(BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
		try {
			// The four single-job callbacks below differ only in Method field and hash, so each
			// pair must be kept together when editing.
			ref.invoke(this, $method_onJobComplete_11, new Object[] { $param_BulkEmailJob_1 }, 4708256777793778432L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onJobExecute(BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
		try {
			// Blocks until the remote side returns, so a slow listener delays the calling thread
			// for the whole round trip.
			ref.invoke(this, $method_onJobExecute_12, new Object[] { $param_BulkEmailJob_1 }, 2363878032588843858L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onJobPreview(BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
		try {
			// The job is marshalled as a fresh copy for each call, so the remote listener cannot
			// modify the caller's instance.
			ref.invoke(this, $method_onJobPreview_13, new Object[] { $param_BulkEmailJob_1 }, 5437038638977460499L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onJobQueue(BulkEmailJob $param_BulkEmailJob_1) throws RemoteException {
		try {
			// A failure here reaches the caller the same way as in every other forwarding method:
			// runtime and remote exceptions unchanged, anything else wrapped.
			ref.invoke(this, $method_onJobQueue_14, new Object[] { $param_BulkEmailJob_1 }, 5869963087954738265L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onPause(String $param_String_1) throws RemoteException {
		try {
			// The single String is the only argument sent, wrapped in a one-element array.
			ref.invoke(this, $method_onPause_15, new Object[] { $param_String_1 }, 8252106182452886394L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onResume(String $param_String_1) throws RemoteException {
		try {
			// Counterpart of onPause with the same one-String shape and a different Method and
			// hash.
			ref.invoke(this, $method_onResume_16, new Object[] { $param_String_1 }, -2571359868356282947L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onSchedulingAdd(String $param_String_1, ScheduledBroadcast $param_ScheduledBroadcast_2) throws RemoteException {
		try {
			// The String and the ScheduledBroadcast are sent in that order, matching the lookup's
			// parameter list.
			ref.invoke(this, $method_onSchedulingAdd_17, new Object[] { $param_String_1, $param_ScheduledBroadcast_2 }, -5554323993842913534L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onSchedulingRemove(String $param_String_1, ScheduledBroadcast $param_ScheduledBroadcast_2) throws RemoteException {
		try {
			// Same argument shape as onSchedulingAdd; only the Method and hash route it to the
			// remove callback.
			ref.invoke(this, $method_onSchedulingRemove_18, new Object[] { $param_String_1, $param_ScheduledBroadcast_2 }, -1394563692920399912L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onSchedulingUpdate(String $param_String_1) throws RemoteException {
		try {
			// A single String, unlike the other scheduling callbacks, in line with the
			// one-parameter lookup above.
			ref.invoke(this, $method_onSchedulingUpdate_19, new Object[] { $param_String_1 }, 1283961977647020132L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onServerNotify(String $param_String_1, Properties $param_Properties_2) throws RemoteException {
		try {
			// Properties is serializable, so the receiver gets a copy of the whole table. Changes
			// made remotely are not reflected back into the caller's Properties.
			ref.invoke(this, $method_onServerNotify_20, new Object[] { $param_String_1, $param_Properties_2 }, 1066151686347892475L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onServerPropertyUpdate() throws RemoteException {
		try {
			// The method has no parameters, so null is passed instead of an argument array.
			ref.invoke(this, $method_onServerPropertyUpdate_21, null, -4800498813434253058L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onStop(String $param_String_1) throws RemoteException {
		try {
			// Same one-String forwarding as onPause and onResume, routed by its own Method and
			// hash.
			ref.invoke(this, $method_onStop_22, new Object[] { $param_String_1 }, -4693658089203371590L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onSummaryUpdate(String $param_String_1, EmailSummaryView $param_EmailSummaryView_2) throws RemoteException {
		try {
			// The String and the EmailSummaryView are sent in that order. The view must be
			// serializable or remote for marshalling to succeed.
			ref.invoke(this, $method_onSummaryUpdate_23, new Object[] { $param_String_1, $param_EmailSummaryView_2 }, -5132570460459863207L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	public void onTestNotifyEmail(String $param_String_1) throws RemoteException {
		try {
			// This is the last forwarding method. Like the others, it returns normally only after
			// the remote call has completed.
			ref.invoke(this, $method_onTestNotifyEmail_24, new Object[] { $param_String_1 }, 4859884564785979140L);
		} catch (RuntimeException e) {
			throw e;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}

	static Class loadClass(String $param_String_1) {
		try {
			// Class.forName with one argument uses the class loader that loaded this stub and
			// initializes the named class. Types visible only to another loader therefore cannot
			// be found.
			return Class.forName($param_String_1);
		} catch (ClassNotFoundException e) {
			// Converts the checked exception into an Error so the static initializer's expressions
			// need no catch. The original exception's message is kept, but it is not attached as
			// the cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
