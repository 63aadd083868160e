package com.zalberio.jndi.namedres;

import com.zalberio.concurrent.ConcurrentHashMap;
import com.zalberio.concurrent.ConcurrentReaderHashMap;
import com.zalberio.mapj.LogProvider;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

/**
 * A <code>NamedResourceRepository</code> that caches <code>NamedResource</code>
 * objects as they are fetched from the delegate <code>NamedResourceRepository</code>.
 * 
 * A maximum of one instance of this class is created for each
 * unique delegate NamedResourceRepository. An additional 
 * <code>createCachedNamedResourceManager</code> method allows the interval
 * at which the cache is checked for stale entries to be specified when
 * the instance is first created.
 */
public class CachedNamedResourceRepository implements NamedResourceRepository {
	/**
	 * One repository per delegate, looked up by the delegate's equals and hashCode. Entries are
	 * only ever added, so each instance and its janitor thread last for the rest of the process.
	 */
	private static ConcurrentReaderHashMap instances = new ConcurrentReaderHashMap(7);
	/**
	 * In milliseconds: 300000 ms is five minutes.
	 */
	private static final long defaultInterval = 300000;	// every 5 minutes
	private static int janitorCount = 0;

	private NamedResourceRepository delegate;
	// a map of fully-qualified NamedResource names to NamedResource objects
	private ConcurrentHashMap resources = new ConcurrentHashMap();
	// the interval in milliseconds at which the "janitor" thread checks
	// for changes in the resource caches
	private long interval = defaultInterval;

	/**
	 * Creates a CachedNamedResourceRepository which caches <code>NamedResource</code>
	 * objects on the specified <code>NamedResourceRepository</code>.
	 *
	 * This variant of <code>createCachedNamedResourceManager</code> checks the
	 * cache for stale entries at 5-minute intervals. 
	 * 
	 * @param delegateManager the delegate of the CachedNamedResourceRepository. 
	 * @return a CachedNamedResourceRepository. 
	 */
	public static CachedNamedResourceRepository createCachedNamedResourceManager(NamedResourceRepository delegateManager) {
		return createCachedNamedResourceManager(delegateManager, defaultInterval);
	}

	/**
	 * Creates a CachedNamedResourceRepository which caches <code>NamedResource</code>
	 * objects on the specified <code>NamedResourceRepository</code>.
	 * @param delegateManager the delegate of the newly-created CachedNamedResourceRepository.
	 * if an existing CachedNamedResourceRepository exists with this delegateManager 
	 * that will be returned.
	 * @param interval The cache will be checked for stale entries every
	 * <code>interval</code> milliseconds.
	 * @return a CachedNamedResourceRepository.
	 */
	public static CachedNamedResourceRepository createCachedNamedResourceManager(NamedResourceRepository delegateManager, long interval) {
		// The interval only matters when no instance exists yet for this delegate. A later call
		// with a different interval gets the existing instance, which keeps its first interval.
		synchronized (instances) {
			CachedNamedResourceRepository cachedManager = (CachedNamedResourceRepository) instances.get(delegateManager);
			if (cachedManager == null) {
				cachedManager = new CachedNamedResourceRepository(delegateManager, interval);
				instances.put(delegateManager, cachedManager);
			}
			return cachedManager;
		}
	}
	
	/**
	 * Starts one janitor thread per instance. Every interval milliseconds it drops cache entries
	 * whose delegate copy is gone or has changed, so the next fetch reloads them from the
	 * delegate.
	 */
	private CachedNamedResourceRepository(final NamedResourceRepository delegate, long interval) {
		this.interval = interval;
		this.delegate = delegate;
		Thread t = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							// An interrupt only cuts the sleep short; the sweep below still runs.
							Thread.sleep(getInterval(CachedNamedResourceRepository.this));
						}
						catch (InterruptedException ie) {
							LogProvider.getLog().debug("Named resource janitor interrupted", ie);
						}
						Iterator iter = getResources(CachedNamedResourceRepository.this).keySet().iterator();
						while (iter.hasNext()) {
							String resName = (String) iter.next();
							NamedResource resource = (NamedResource) getResources(CachedNamedResourceRepository.this).get(resName);
							if (resource == null) {
								continue;
							}
							// Contexts get no timestamp check. They are evicted only when a
							// name-only fetch from the delegate finds nothing or throws.
							if (resource.isContext()) {
								if (!resourceExists(resource)) {
									getResources(CachedNamedResourceRepository.this).remove(resName);
								}
								continue;
							}
							NamedResourceInfo freshInfo = null;
							// Stays -1 when the delegate lookup throws or returns null. The
							// comparison below then evicts the entry unless the cached time is
							// also -1.
							long tsInMillis = -1;
							try {
								freshInfo = getDelegate(CachedNamedResourceRepository.this).getResourceInfo(resource.getPath(), resource.getName());
							}
							catch (NamingException ne) {
								LogProvider.getLog().debug(ne);
							}
							if (freshInfo != null && freshInfo.getTimestamp() != null) {
								tsInMillis = freshInfo.getTimestamp().getTimeInMillis();
							}
							NamedResourceInfo cachedInfo = resource.getInfo();
							Calendar cachedTimestamp = null;
							if (cachedInfo == null) {
								// we have a null NamedResourceInfo
								// probably an error
								getResources(CachedNamedResourceRepository.this).remove(resName);
								LogProvider.getLog().warn("Found null NamedResourceInfo for " + resource.getFullName());
								continue;
							} else {
								cachedTimestamp = cachedInfo.getTimestamp();
								if (cachedTimestamp == null) {
									// we have a null timestamp
									// probably an error
									getResources(CachedNamedResourceRepository.this).remove(resName);
									LogProvider.getLog().warn("Found null TimeStamp for " + resource.getFullName());
									continue;
								}
							}
							// Any difference, newer or older, evicts the entry. The cached object
							// is never updated in place.
							if (tsInMillis != cachedTimestamp.getTimeInMillis()) {
								getResources(CachedNamedResourceRepository.this).remove(resName);
							}
						}
					}
				}
				// A NamingException counts as absence, so a delegate failure also evicts the
				// context.
				private boolean resourceExists(NamedResource resource) {
					NamedResource nr = null;
					try {
						nr = getDelegate(CachedNamedResourceRepository.this).fetchResource(resource.getPath(), resource.getName(), true);
					}
					catch (NamingException ne) {
						LogProvider.getLog().debug(ne);
					}
					return (nr != null);
				}
			},
			Thread.currentThread().getName() + " NamedResourceCache Janitor: " + (++janitorCount)
		);
		// A daemon thread, so the janitor never keeps the JVM from exiting.
		t.setDaemon(true);
		t.start();		
	}

	/**
	 * Adds a <code>NamedResource</code> to this <code>NamedResourceRepository</code>.
	 * This method first delegates to the <code>NamedResourceRepository</code> 
	 * specified in <code>createCachedNamedResourceManager</code>, and then caches 
	 * the result.
	 */
	public void addResource(NamedResource namedResource, boolean namespaceOnly) throws NamingException {
		// Delegate first: if it throws, nothing is cached.
		delegate.addResource(namedResource, namespaceOnly);
		cacheResource(namedResource);
	}


	/**
	 * Retrieves a <code>NamedResource</code> from the <code>NamedResourceRepository</code>
	 * specified in <code>createCachedNamedResourceManager</code>.
	 */
	public NamedResource fetchResource(String resourcePath, String resourceName, boolean namespaceOnly) throws NamingException {
		// The cache key is the composed full name. cacheResource keys on getFullName(), and the
		// two must agree for a hit.
		String resFullName = NamedResourceUtil.composeName(resourcePath, resourceName);
		NamedResource resource = (NamedResource) resources.get(resFullName);

		if (resource != null) {
			// a cached resource without its element cannot satisfy a full fetch
			boolean insufficientResults = ((!namespaceOnly) && !resource.isContext() && resource.getElement() == null);
			if (insufficientResults) {
				resource = null;
			}
		}

		// The delegate result replaces any cached entry, including one set aside above for lacking
		// its element.
		if (resource == null) {
			resource = delegate.fetchResource(resourcePath, resourceName, namespaceOnly);	
			if (resource != null) cacheResource(resource);
		}
		return resource;
	}

	/**
	 * Retrieves a set of resources from the <code>NamedResourceRepository</code> 
	 * specified in <code>createCachedNamedResourceManager</code>. 
	 */
	public List fetchResources(String resourcePath, String resourceName, boolean namespaceOnly) throws NamingException {
		return delegate.fetchResources(resourcePath, resourceName, namespaceOnly);
	}

	/**
	 * Renames a <code>NamedResource</code> in this <code>NamedResourceRepository</code>.
	 * This method first delegates to the <code>NamedResourceRepository</code> 
	 * specified in <code>createCachedNamedResourceManager</code>, and then caches 
	 * the result.
	 */
	public void renameResource(String resourcePath, String oldName, String newName) throws NamingException {
		// The cache changes only after the delegate succeeds. An entry is re-keyed only if it was
		// already cached; an uncached resource stays uncached.
		delegate.renameResource(resourcePath, oldName, newName);
		// we handle renames ourselves to maintain cache state
		String resFullName = NamedResourceUtil.composeName(resourcePath, oldName);
		NamedResource hit = (NamedResource) resources.remove(resFullName);
		if (hit != null) {
			hit.setPath(resourcePath);
			hit.setName(newName);
			cacheResource(hit);
		}		
	}

	/**
	 * Transforms a <code>NamedResource</code> in this <code>NamedResourceRepository</code>.
	 * This method first delegates to the <code>NamedResourceRepository</code> 
	 * specified in <code>createCachedNamedResourceManager</code>, and then caches 
	 * the result.
	 */
	public void transformResource(NamedResource namedResource) throws NamingException {
		// Delegate first. On success the passed object replaces the cached entry under its full
		// name, if cacheResource accepts it.
		delegate.transformResource(namedResource);
		cacheResource(namedResource);		
	}

	/**
	 * Removes a <code>NamedResource</code> from the <code>NamedResourceRepository</code>
	 * specified in <code>createCachedNamedResourceManager</code>.
	 * This method first removes the resource from the local cache, and then
	 * delegates to the <code>NamedResourceRepository</code> 
	 * specified in <code>createCachedNamedResourceManager</code>.
	 */
	public void removeResource(String resourcePath, String resourceName) throws NamingException {
		String resFullName = NamedResourceUtil.composeName(resourcePath, resourceName);
		// Cache first, so even if the delegate removal throws, the next fetch goes to the delegate
		// instead of serving the removed entry.
		resources.remove(resFullName);
		delegate.removeResource(resourcePath, resourceName);
	}

	/**
	 * Creates a <code>NamedResourceContext</code> within the 
	 * <code>NamedResourceRepository</code> specified in <code>createCachedNamedResourceManager</code>.
	 * The context is not cached.
	 */
	public void addResourceContext(String pathName) throws NamingException {
		delegate.addResourceContext(pathName);
	}

	/**
	 * Removes a <code>NamedResourceContext</code> within the 
	 * <code>NamedResourceRepository</code> specified in <code>createCachedNamedResourceManager</code>.
	 * The local cache is not updated.
	 */
	public void removeResourceContext(String pathName) throws NamingException {
		delegate.removeResourceContext(pathName);
	}
	
	/**
	 * Retrieves the <code>NamedResourceInfo</code> for the specified resource from 
	 * the <code>NamedResourceRepository</code>
	 * specified in <code>createCachedNamedResourceManager</code>
	 */
	public NamedResourceInfo getResourceInfo(String resourcePath, String resourceName) throws NamingException {
		return delegate.getResourceInfo(resourcePath, resourceName);
	}

	/**
	 * A non-context without info or timestamp is not cached, because the janitor needs the
	 * timestamp to detect staleness.
	 */
	private void cacheResource(NamedResource resource) {
		if (resource.isContext()) {
			// contexts are always cached; other resources only with a timestamp
			resources.put(resource.getFullName(), resource);
		} else {
			NamedResourceInfo info = resource.getInfo();
			if (info != null && info.getTimestamp() != null) {
				resources.put(resource.getFullName(), resource);
			}
		}
	}   

    
    /**
     * Compare two objects for equality.
     * @param   obj the object to compare with this.
     * @return  true if and only if the given object represents the same 
     *          <code>CachedNamedResourceRepository</code> as the callee.
     */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof CachedNamedResourceRepository)) return false;
			
		final CachedNamedResourceRepository cachedNamedResourceRepository = (CachedNamedResourceRepository) obj;
			
		// Equal only with the same delegate and the same interval; hashCode uses the same two
		// fields.
		if (interval != cachedNamedResourceRepository.interval) return false;
		if (!delegate.equals(cachedNamedResourceRepository.delegate)) return false;
           
		return true;
	}
      
    /**
     * Returns the hash code value for this <code>CachedNamedResourceRepository</code>.
     * @return a hash code value for this <code>CachedNamedResourceRepository</code>.
     */
	public int hashCode() {
		int result = delegate.hashCode();
		// Folds the 64-bit interval into an int. For 300000 the high half is zero, so the result
		// is 29 * delegate.hashCode() + 300000.
		result = 29 * result + (int) (interval ^ (interval >>> 32));
		return result;
	}




	// accessor methods used by the janitor thread
	
	static long getInterval(CachedNamedResourceRepository cnrm) {
		return cnrm.interval;
	}

	static ConcurrentHashMap getResources(CachedNamedResourceRepository cnrm) {
		return cnrm.resources;
	}

	static NamedResourceRepository getDelegate(CachedNamedResourceRepository cnrm) {
		return cnrm.delegate;
	}

}
