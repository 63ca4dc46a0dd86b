/*
 * Acts as the client-side RMI proxy for the AspProviderManager remote interface. Each interface
 * method sends its arguments through the inherited RemoteRef to the server object and casts the
 * reply back to its declared return type. A static initializer looks up one reflective Method per
 * operation on the interface, once. Every call then passes that Method and a fixed method hash to
 * RemoteRef.invoke. Runtime and remote failures pass through unchanged, while any other checked
 * exception is wrapped.
 */
package com.ralnoro.email.rmi.asp;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Vector;

public final class AspProviderManagerImpl_Stub extends RemoteStub implements
		AspProviderManager, Remote {

	/**
	 * The stub reaches clients by serialization, so this value must match on the sending and
	 * receiving sides.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * These Method handles are resolved once in the static block and shared by every stub
	 * instance; the numeric suffix only tells them apart.
	 */
	private static Method $method_addAspProvider_0;

	private static Method $method_getAspProvider_1;

	private static Method $method_getAspProviderDecoder_2;

	private static Method $method_getAspProviders_3;

	private static Method $method_nameExists_4;

	private static Method $method_newAspProvider_5;

	private static Method $method_removeAspProvider_6;

	private static Method $method_updateAspProvider_7;

	/**
	 * These are lazy caches for Class objects: each starts null and is set through class$ the
	 * first time the static block needs it, after which the loaded class is reused.
	 */
	static Class class$com$sas$email$rmi$asp$AspProviderManager;

	static Class class$com$sas$email$rmi$asp$AspProvider;

	static Class class$java$lang$String;

	static {
		// Each handle is resolved from the interface with exact parameter types: for example,
		// getAspProvider takes a single String and addAspProvider a single AspProvider, while
		// methods without parameters use an empty Class array.
		try {
			$method_addAspProvider_0 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"addAspProvider",
							new Class[] { (class$com$sas$email$rmi$asp$AspProvider == null ? (class$com$sas$email$rmi$asp$AspProvider = class$("com.ralnoro.email.rmi.asp.AspProvider"))
									: class$com$sas$email$rmi$asp$AspProvider) });
			$method_getAspProvider_1 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"getAspProvider",
							new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String"))
									: class$java$lang$String) });
			$method_getAspProviderDecoder_2 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"getAspProviderDecoder",
							new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String"))
									: class$java$lang$String) });
			$method_getAspProviders_3 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod("getAspProviders", new Class[0]);
			$method_nameExists_4 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"nameExists",
							new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String"))
									: class$java$lang$String) });
			$method_newAspProvider_5 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod("newAspProvider", new Class[0]);
			$method_removeAspProvider_6 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"removeAspProvider",
							new Class[] { (class$com$sas$email$rmi$asp$AspProvider == null ? (class$com$sas$email$rmi$asp$AspProvider = class$("com.ralnoro.email.rmi.asp.AspProvider"))
									: class$com$sas$email$rmi$asp$AspProvider) });
			$method_updateAspProvider_7 = (class$com$sas$email$rmi$asp$AspProviderManager == null ? (class$com$sas$email$rmi$asp$AspProviderManager = class$("com.ralnoro.email.rmi.asp.AspProviderManager"))
					: class$com$sas$email$rmi$asp$AspProviderManager)
					.getMethod(
							"updateAspProvider",
							new Class[] { (class$com$sas$email$rmi$asp$AspProvider == null ? (class$com$sas$email$rmi$asp$AspProvider = class$("com.ralnoro.email.rmi.asp.AspProvider"))
									: class$com$sas$email$rmi$asp$AspProvider) });
		} catch (NoSuchMethodException unexpected) {
			// A missing interface method, or one with a different signature, becomes an Error
			// here, so the stub class fails to initialize instead of failing later on a call.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}

	/**
	 * RemoteStub keeps this reference in the protected ref field that every method below invokes
	 * through.
	 */
	public AspProviderManagerImpl_Stub(final RemoteRef remoteRef) {
		super(remoteRef);
	}

	public boolean addAspProvider(final AspProvider provider) throws RemoteException {
		try {
			// The long is the method hash argument of RemoteRef.invoke; each operation has its
			// own, paired with its Method handle.
			final Object $result = ref.invoke(this, $method_addAspProvider_0,
					new Object[] { provider }, 8044972998649096180L);
			// Boolean replies arrive boxed; a null reply would throw NullPointerException on
			// unboxing, which the RuntimeException clause passes on unchanged.
			return ((Boolean) $result).booleanValue();
		} catch (final RuntimeException runtime) {
			// Runtime and remote exceptions are caught before the general Exception clause, so
			// they are rethrown as they are and not wrapped.
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			// The interface declares only RemoteException, so any other checked exception is
			// wrapped in UnexpectedException, a RemoteException subtype, to stay within the throws
			// clause.
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	/**
	 * Loads a class by name for the caches above, turning ClassNotFoundException into
	 * NoClassDefFoundError so it can escape the static initializer unchecked.
	 */
	static Class class$(final String val) {
		try {
			return Class.forName(val);
		} catch (final ClassNotFoundException except) {
			throw new NoClassDefFoundError(except.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.email.rmi.asp.AspProviderManager#getAspProvider(java.lang.String)
	 */
	public AspProvider getAspProvider(final String name) throws RemoteException {
		try {
			final Object $result = ref.invoke(this, $method_getAspProvider_1,
					new Object[] { name }, 8628911448754711256L);
			// A reply of any type other than AspProvider, or null, fails here with
			// ClassCastException.
			return (AspProvider) $result;
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	public String getAspProviderDecoder(final String name)
			throws RemoteException {
		try {
			final Object $result = ref.invoke(this,
					$method_getAspProviderDecoder_2, new Object[] { name },
					-1189851752646361885L);
			// This follows the same shape as getAspProvider, but the reply is cast to String.
			return (String) $result;
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	public Vector getAspProviders() throws RemoteException {
		try {
			// No arguments are sent, so null stands in for the parameter array.
			final Object $result = ref.invoke(this, $method_getAspProviders_3,
					null, 249312682944579099L);
			// The Vector's element types are not checked here; callers get whatever the server put
			// in it.
			return (Vector) $result;
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.email.rmi.asp.AspProviderManager#nameExists(java.lang.String)
	 */
	public boolean nameExists(final String name) throws RemoteException {
		try {
			final Object $result = ref.invoke(this, $method_nameExists_4,
					new Object[] { name }, -6231055777912052272L);
			return ((Boolean) $result).booleanValue();
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.email.rmi.asp.AspProviderManager#newAspProvider()
	 */
	public AspProvider newAspProvider() throws RemoteException {
		try {
			// Like getAspProviders, this call takes no arguments and so passes null as the
			// parameter array.
			final Object $result = ref.invoke(this, $method_newAspProvider_5,
					null, -3165690811076506215L);
			return (AspProvider) $result;
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	public boolean removeAspProvider(final AspProvider provider)
			throws RemoteException {
		try {
			// Removing and updating share the addAspProvider shape: one AspProvider argument and a
			// boxed boolean reply.
			final Object $result = ref.invoke(this,
					$method_removeAspProvider_6, new Object[] { provider },
					5978087013765151837L);
			return ((Boolean) $result).booleanValue();
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.email.rmi.asp.AspProviderManager#updateAspProvider(com.ralnoro.email.rmi.asp.AspProvider)
	 */
	public boolean updateAspProvider(final AspProvider provider)
			throws RemoteException {
		try {
			final Object $result = ref.invoke(this,
					$method_updateAspProvider_7, new Object[] { provider },
					-5016997407386320666L);
			return ((Boolean) $result).booleanValue();
		} catch (final RuntimeException runtime) {
			throw runtime;
		} catch (final RemoteException remote) {
			throw remote;
		} catch (final Exception exception) {
			throw new UnexpectedException("undeclared checked exception",
					exception);
		}
	}

}
