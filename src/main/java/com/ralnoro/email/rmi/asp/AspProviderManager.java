package com.ralnoro.email.rmi.asp;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Server-side list of the defined ASP providers, used by clients over RMI. Providers are matched
 * by name.
 */
public interface AspProviderManager extends Remote {

	/**
	 * Adds the provider; false when one of that name exists already.
	 */
	public boolean addAspProvider(AspProvider provider) throws RemoteException;

	/**
	 * The provider of that name, or null.
	 */
	public AspProvider getAspProvider(String name) throws RemoteException;

	/**
	 * Class name of the response decoder of the named provider; null when there is no such provider.
	 */
	public String getAspProviderDecoder(String name) throws RemoteException;

	/**
	 * All providers, a Vector of AspProvider.
	 */
	public Vector getAspProviders() throws RemoteException;

	public boolean nameExists(String name) throws RemoteException;

	/**
	 * A new, empty provider that is not stored until addAspProvider.
	 */
	public AspProvider newAspProvider() throws RemoteException;

	/**
	 * Removes the provider of that name; false when there is none.
	 */
	public boolean removeAspProvider(AspProvider provider) throws RemoteException;

	/**
	 * Replaces the stored provider of that name; false when there is none.
	 */
	public boolean updateAspProvider(AspProvider provider) throws RemoteException;
}
