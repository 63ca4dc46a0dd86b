/*
 * Acts as the client-side proxy for a remote BounceCategory object. Every interface method
 * forwards its call through the inherited RemoteRef to the server and returns the unmarshalled
 * reply. When the class loads, the static initializer resolves one reflective Method per interface
 * operation and caches the interface and parameter classes in static Class fields. Each call then
 * passes the matching Method, its boxed arguments and a fixed method hash to ref.invoke.
 * Exceptions follow one pattern everywhere: runtime and remote exceptions pass through unchanged,
 * and any other checked exception is wrapped in UnexpectedException.
 */
package com.ralnoro.email.bouncemgr.category;

import com.ralnoro.email.rmi.BounceCategory;
import com.ralnoro.email.rmi.BounceClassificationRule;

import java.rmi.Remote;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Vector;

/**
 * Implements BounceCategory purely by delegation and keeps no category data of its own beyond the
 * RemoteRef held by RemoteStub. Every getter therefore costs a network round trip, and every
 * setter changes the server's state rather than anything local. The class is final, so callers
 * cannot subclass it to add caching or to override a single call.
 */
public final class CategoryImpl_Stub extends RemoteStub implements BounceCategory, Remote {
    /**
     * Fixes the identity of the serialized form, so a stub written by one JVM can be read by
     * another that declares the same value. Stubs are themselves serialized when they are handed
     * between JVMs, which is why this field matters.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Cached Class object for the BounceCategory interface. It is null until the static
     * initializer's first lookup sets it, and every later lookup reuses it instead of calling
     * classForName again.
     */
    static Class bounceCategoryClass;

    /**
     * Cached Class for BounceClassificationRule. It is filled while resolving addRule's parameter
     * types and then reused by the removeRule and updateRule lookups.
     */
    static Class bounceClassificationRuleClass;

    /**
     * Cached Vector class. It is first loaded while resolving setBounceRuleList and reused for
     * setForwardList.
     */
    static Class vectorClass;

    /**
     * Cached String class. It is first loaded while resolving setCategory and reused by the
     * setDescription and setLabel lookups.
     */
    static Class stringClass;

    /**
     * Takes the reference that carries every remote call. Each stub method calls invoke on the
     * inherited ref field, so the stub only works once it holds a live RemoteRef.
     */
    public CategoryImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Loads a class by name for the static initializer and turns the checked
     * ClassNotFoundException into NoClassDefFoundError. This lets the lookups sit inside plain
     * expressions without their own try blocks. The new error carries only the original message,
     * not the original exception as a cause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            // The Error escapes the static initializer as is and aborts loading of the stub class.
            // Any later attempt to use the class then fails with NoClassDefFoundError.
            throw new NoClassDefFoundError(classnotfoundexception
                    .getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#addRule(com.ralnoro.email.rmi.BounceClassificationRule)
     */
    public void addRule(BounceClassificationRule arg0)
            throws java.rmi.RemoteException {
        // The rule is placed in a one-element argument array and marshalled by the RemoteRef. It
        // must therefore be serializable or itself a remote object, and the server works with its
        // own deserialized rule or a stub, not the caller's instance.
        try {
            // The trailing long is the method hash that RemoteRef.invoke takes to name the
            // operation on the server. It belongs to addRule's exact signature, so it must stay
            // paired with addRuleMethod whenever either one is edited.
            ref.invoke(this, addRuleMethod, new java.lang.Object[] { arg0 }, 9030053566091975968L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#dump()
     */
    public void dump() throws java.rmi.RemoteException {
        try {
            // A no-argument operation passes null, not an empty array, as its arguments. dump
            // returns nothing, so the result of invoke is discarded, but a server-side failure
            // still surfaces through the catch clauses below.
            ref.invoke(this, dumpMethod, null, 6035593583849680006L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getAutoOptOutThreshold()
     */
    public int getAutoOptOutThreshold() throws java.rmi.RemoteException {
        try {
            // invoke always returns Object, so primitive results arrive as wrapper objects and
            // have to be unboxed.
            java.lang.Object result = ref.invoke(this, getAutoOptOutThresholdMethod,
                    null, -7575441110714542876L);
            // The cast to Integer relies on the remote method returning int. If the reply held
            // another type, this line would throw ClassCastException, which the first catch
            // rethrows unchanged.
            return ((java.lang.Integer) result).intValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getAutoOptOuts()
     */
    public boolean getAutoOptOuts() throws java.rmi.RemoteException {
        try {
            // Same round trip as the int getters, but the reply is a boxed Boolean. Unboxing it
            // yields the server's current flag.
            java.lang.Object result = ref.invoke(this, getAutoOptOutsMethod,
                    null, -5510286589857786948L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getBounceRuleList()
     */
    public Vector getBounceRuleList() throws java.rmi.RemoteException {
        try {
            // The Vector is rebuilt on this side from the serialized reply. Adding or removing
            // entries in it does not change the server's rule list; to apply such changes, send
            // the edited Vector back through setBounceRuleList.
            java.lang.Object result = ref.invoke(this, getBounceRuleListMethod,
                    null, 145491781604923897L);
            // Object results need no unboxing; the cast only narrows Object to Vector and yields
            // null if the server returned null.
            return ((java.util.Vector) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getBouncedMessageCount()
     */
    public long getBouncedMessageCount() throws java.rmi.RemoteException {
        try {
            // A long result arrives boxed as Long. Its 64 bits hold counts beyond the int range
            // used by the threshold and expiration getters.
            java.lang.Object result = ref.invoke(this, getBouncedMessageCountMethod,
                    null, 8184890163571783505L);
            return ((java.lang.Long) result).longValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getBouncedMessageProxies()
     */
    public Vector getBouncedMessageProxies() throws java.rmi.RemoteException {
        try {
            // The no-argument overload of getBouncedMessageProxies. It has its own Method and
            // hash, separate from the two-int overload below, so the server dispatches the two
            // calls independently.
            java.lang.Object result = ref.invoke(this, getBouncedMessageProxiesMethod,
                    null, 3586429497743827273L);
            return ((java.util.Vector) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getBouncedMessageProxies(int,
     *      int)
     */
    public Vector getBouncedMessageProxies(int arg0, int arg1)
            throws java.rmi.RemoteException {
        try {
            // The two ints are boxed into Integer objects in declaration order, arg0 first,
            // because the argument array holds only objects. The range overload is selected by
            // getBouncedMessageProxiesRangeMethod, which was resolved with two int parameter
            // types.
            java.lang.Object result = ref.invoke(this,
                    getBouncedMessageProxiesRangeMethod, new java.lang.Object[] { new java.lang.Integer(
                            arg0), new java.lang.Integer(arg1) }, 4148944352185000427L);
            return ((java.util.Vector) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getBouncedMessages()
     */
    public Vector getBouncedMessages() throws java.rmi.RemoteException {
        // Another call that returns a Vector. Its contents come from the server implementation and
        // are only cast here, never inspected.
        try {
            java.lang.Object result = ref.invoke(this, getBouncedMessagesMethod,
                    null, -671203069470039025L);
            return ((java.util.Vector) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getCategory()
     */
    public String getCategory() throws java.rmi.RemoteException {
        // A String reply needs only a cast. A null from the server is handed back to the caller as
        // null.
        try {
            java.lang.Object result = ref.invoke(this, getCategoryMethod,
                    null, -5235927197154861857L);
            return ((java.lang.String) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getDescription()
     */
    public String getDescription() throws java.rmi.RemoteException {
        try {
            // Same String round trip as getCategory; only the Method and the hash differ.
            java.lang.Object result = ref.invoke(this, getDescriptionMethod,
                    null, 6422245352532609268L);
            return ((java.lang.String) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getForwardList()
     */
    public Vector getForwardList() throws java.rmi.RemoteException {
        try {
            // The forward list comes back as a deserialized Vector, just like the rule list. Local
            // edits reach the server only when the Vector is passed to setForwardList.
            java.lang.Object result = ref.invoke(this, getForwardListMethod,
                    null, 493908471248530594L);
            return ((java.util.Vector) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getLabel()
     */
    public String getLabel() throws java.rmi.RemoteException {
        try {
            // Label getter. It follows the getCategory pattern and differs only in the Method and
            // hash it passes.
            java.lang.Object result = ref.invoke(this, getLabelMethod,
                    null, 7969654704971878519L);
            return ((java.lang.String) result);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getSaveExpiration()
     */
    public int getSaveExpiration() throws java.rmi.RemoteException {
        try {
            // The expiration arrives as a boxed Integer and is unboxed to int. No unit conversion
            // happens here, so the value means exactly what the server stores.
            java.lang.Object result = ref.invoke(this, getSaveExpirationMethod,
                    null, 644333785620747260L);
            return ((java.lang.Integer) result).intValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getSavingReplies()
     */
    public boolean getSavingReplies() throws java.rmi.RemoteException {
        try {
            // The boolean round trip here matches getAutoOptOuts, keyed by getSavingRepliesMethod.
            java.lang.Object result = ref.invoke(this, getSavingRepliesMethod,
                    null, -7272969915886467753L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#getScan()
     */
    public boolean getScan() throws java.rmi.RemoteException {
        try {
            // Unboxes the server's scan flag. The pattern is the same as the other boolean
            // getters.
            java.lang.Object result = ref.invoke(this, getScanMethod, null,
                    6572773674260103709L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#isMaFailedContact()
     */
    public boolean isMaFailedContact() throws java.rmi.RemoteException {
        try {
            // The name string used to resolve this Method in the static initializer must match the
            // interface exactly. Renaming isMaFailedContact in BounceCategory therefore means
            // editing that string too; a mismatch makes class initialization fail with
            // NoSuchMethodError.
            java.lang.Object result = ref.invoke(this, isMaFailedContactMethod,
                    null, 2868048226639103882L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#isMaFilter()
     */
    public boolean isMaFilter() throws java.rmi.RemoteException {
        try {
            // The whole invoke sits on one line here, but the Boolean reply and the exception
            // handling work exactly as in isMaFailedContact.
            java.lang.Object result = ref.invoke(this, isMaFilterMethod, null, 3322820934649373247L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#isMaResponse()
     */
    public boolean isMaResponse() throws java.rmi.RemoteException {
        try {
            // The same Boolean round trip, with its own Method and hash.
            java.lang.Object result = ref.invoke(this, isMaResponseMethod, null,
                    -4055800648968743854L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#removeRule(com.ralnoro.email.rmi.BounceClassificationRule)
     */
    public boolean removeRule(BounceClassificationRule arg0)
            throws java.rmi.RemoteException {
        try {
            // Returns the server's boolean answer, unboxed from Boolean. The rule sent is a
            // marshalled copy, so how the server matches it against the rules it stores is up to
            // the server's implementation.
            java.lang.Object result = ref.invoke(this, removeRuleMethod,
                    new java.lang.Object[] { arg0 }, 4350216008672380163L);
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setAutoOptOutThreshold(int)
     */
    public void setAutoOptOutThreshold(int arg0)
            throws java.rmi.RemoteException {
        try {
            // The int threshold is boxed with new Integer so that it fits in the Object argument
            // array. RMI delivers it to the server method resolved with int.class.
            ref.invoke(this, setAutoOptOutThresholdMethod,
                    new java.lang.Object[] { new java.lang.Integer(arg0) }, -1450339093139458058L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setAutoOptOuts(boolean)
     */
    public void setAutoOptOuts(boolean arg0) throws java.rmi.RemoteException {
        try {
            // The boolean becomes one of the shared Boolean.TRUE or Boolean.FALSE constants, so no
            // new wrapper is allocated: true maps to TRUE and false to FALSE.
            ref.invoke(this, setAutoOptOutsMethod, new java.lang.Object[] { arg0
                    ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE },
                    -6100718100360019928L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setBounceRuleList(java.util.Vector)
     */
    public void setBounceRuleList(Vector arg0) throws java.rmi.RemoteException {
        try {
            // Sends the whole Vector in a single call. The server receives a deserialized copy, so
            // later edits to arg0 on this side are not seen remotely unless it is sent again.
            ref.invoke(this, setBounceRuleListMethod, new java.lang.Object[] { arg0 },
                    -7822731219485846512L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setCategory(java.lang.String)
     */
    public void setCategory(String arg0) throws java.rmi.RemoteException {
        try {
            // String arguments need no boxing and go into the array as they are; a null string is
            // marshalled as null.
            ref.invoke(this, setCategoryMethod, new java.lang.Object[] { arg0 },
                    -6224552168687107003L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setDescription(java.lang.String)
     */
    public void setDescription(String arg0) throws java.rmi.RemoteException {
        try {
            // Same single-String call as setCategory, dispatched by setDescriptionMethod.
            ref.invoke(this, setDescriptionMethod, new java.lang.Object[] { arg0 },
                    1187524813690193809L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setForwardList(java.util.Vector)
     */
    public void setForwardList(Vector arg0) throws java.rmi.RemoteException {
        try {
            // Replaces the forward list with a marshalled copy of arg0, exactly as
            // setBounceRuleList does for rules.
            ref.invoke(this, setForwardListMethod, new java.lang.Object[] { arg0 },
                    -6325443454573805974L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setIsMaFailedContact(boolean)
     */
    public void setIsMaFailedContact(boolean arg0) throws java.rmi.RemoteException {
        try {
            // The setter uses the setIsMa prefix while the getter uses isMa. Each name must match
            // its own string in the static initializer.
            ref.invoke(this, setIsMaFailedContactMethod, new java.lang.Object[] { arg0
                    ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE },
                    -5929803205083830010L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setIsMaFilter(boolean)
     */
    public void setIsMaFilter(boolean arg0) throws java.rmi.RemoteException {
        try {
            // The flag is turned into a Boolean constant before marshalling, as in the other
            // boolean setters.
            ref.invoke(this, setIsMaFilterMethod, new java.lang.Object[] { arg0 ? java.lang.Boolean.TRUE
                    : java.lang.Boolean.FALSE }, -241141451695279939L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setIsMaResponse(boolean)
     */
    public void setIsMaResponse(boolean arg0) throws java.rmi.RemoteException {
        try {
            // The boolean is boxed the same way and dispatched by setIsMaResponseMethod with its
            // own hash.
            ref.invoke(this, setIsMaResponseMethod, new java.lang.Object[] { arg0 ? java.lang.Boolean.TRUE
                    : java.lang.Boolean.FALSE }, 826506723571846350L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setLabel(java.lang.String)
     */
    public void setLabel(String arg0) throws java.rmi.RemoteException {
        try {
            // Sends the label String unchanged through setLabelMethod.
            ref.invoke(this, setLabelMethod, new java.lang.Object[] { arg0 },
                    -3250532117956092411L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setSaveExpiration(int)
     */
    public void setSaveExpiration(int arg0) throws java.rmi.RemoteException {
        try {
            // The expiration is boxed into an Integer for the argument array. The server method
            // was resolved with int.class, so RMI unboxes it on the other side.
            ref.invoke(this, setSaveExpirationMethod, new java.lang.Object[] { new java.lang.Integer(
                    arg0) }, -206148362487135284L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setSavingReplies(boolean)
     */
    public void setSavingReplies(boolean arg0) throws java.rmi.RemoteException {
        try {
            // The boolean is mapped to Boolean.TRUE or Boolean.FALSE before the call, as in
            // setAutoOptOuts.
            ref.invoke(this, setSavingRepliesMethod, new java.lang.Object[] { arg0
                    ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE },
                    -257868586333841092L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#setScan(boolean)
     */
    public void setScan(boolean arg0) throws java.rmi.RemoteException {
        try {
            // Sends the scan flag as a Boolean constant through setScanMethod.
            ref.invoke(this, setScanMethod, new java.lang.Object[] { arg0 ? java.lang.Boolean.TRUE
                    : java.lang.Boolean.FALSE }, 6866728835074683689L);
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.email.rmi.BounceCategory#updateRule(com.ralnoro.email.rmi.BounceClassificationRule,
     *      com.ralnoro.email.rmi.BounceClassificationRule)
     */
    public boolean updateRule(BounceClassificationRule arg0, BounceClassificationRule arg1)
            throws java.rmi.RemoteException {
        try {
            // Both rules go into the argument array in parameter order, arg0 then arg1. Both
            // parameters have the same type, so only their position tells the server which is
            // which, and swapping them would change the result.
            java.lang.Object result = ref.invoke(this, updateRuleMethod, new java.lang.Object[] { arg0,
                    arg1 }, -1366505694607174561L);
            // The Boolean reply is unboxed so the caller gets the server's answer.
            return ((java.lang.Boolean) result).booleanValue();
        } catch (java.lang.RuntimeException runtimeexception) {
            throw runtimeexception;
        } catch (java.rmi.RemoteException remoteexception) {
            throw remoteexception;
        } catch (java.lang.Exception exception) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Reflective handles for the remote operations. The static initializer sets them once, and the
     * stub methods pass them as the Method argument to ref.invoke. They are declared after the
     * methods but are assigned before any instance exists, because static initialization finishes
     * first.
     */
    private static java.lang.reflect.Method addRuleMethod;

    private static java.lang.reflect.Method dumpMethod;

    private static java.lang.reflect.Method getAutoOptOutThresholdMethod;

    private static java.lang.reflect.Method getAutoOptOutsMethod;

    private static java.lang.reflect.Method getBounceRuleListMethod;

    private static java.lang.reflect.Method getBouncedMessageCountMethod;

    private static java.lang.reflect.Method getBouncedMessageProxiesMethod;

    /**
     * Separate from getBouncedMessageProxiesMethod: it has the same name but is resolved with two
     * int parameters, which is how the range overload is told apart.
     */
    private static java.lang.reflect.Method getBouncedMessageProxiesRangeMethod;

    private static java.lang.reflect.Method getBouncedMessagesMethod;

    private static java.lang.reflect.Method getCategoryMethod;

    private static java.lang.reflect.Method getDescriptionMethod;

    private static java.lang.reflect.Method getForwardListMethod;

    private static java.lang.reflect.Method getLabelMethod;

    private static java.lang.reflect.Method getSaveExpirationMethod;

    private static java.lang.reflect.Method getSavingRepliesMethod;

    private static java.lang.reflect.Method getScanMethod;

    private static java.lang.reflect.Method isMaFailedContactMethod;

    private static java.lang.reflect.Method isMaFilterMethod;

    private static java.lang.reflect.Method isMaResponseMethod;

    private static java.lang.reflect.Method removeRuleMethod;

    private static java.lang.reflect.Method setAutoOptOutThresholdMethod;

    private static java.lang.reflect.Method setAutoOptOutsMethod;

    private static java.lang.reflect.Method setBounceRuleListMethod;

    private static java.lang.reflect.Method setCategoryMethod;

    private static java.lang.reflect.Method setDescriptionMethod;

    private static java.lang.reflect.Method setForwardListMethod;

    private static java.lang.reflect.Method setIsMaFailedContactMethod;

    private static java.lang.reflect.Method setIsMaFilterMethod;

    private static java.lang.reflect.Method setIsMaResponseMethod;

    private static java.lang.reflect.Method setLabelMethod;

    private static java.lang.reflect.Method setSaveExpirationMethod;

    private static java.lang.reflect.Method setSavingRepliesMethod;

    private static java.lang.reflect.Method setScanMethod;

    private static java.lang.reflect.Method updateRuleMethod;

    static {
        // Every lookup below resolves against the BounceCategory interface, not against this
        // class, so each Method describes the remote interface's signature.
        try {
            // bounceCategoryClass is still null at this first statement, so it is loaded here
            // together with bounceClassificationRuleClass. Every later statement finds both
            // already set and reuses them.
            addRuleMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "addRule", new java.lang.Class[] { bounceClassificationRuleClass != null
                            ? bounceClassificationRuleClass
                            : (bounceClassificationRuleClass = classForName("com.ralnoro.email.rmi.BounceClassificationRule")) });
            // An empty Class array selects the no-argument method. From here on the conditional on
            // bounceCategoryClass always takes the cached branch, because the first statement set
            // it.
            dumpMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "dump", new java.lang.Class[] {});
            getAutoOptOutThresholdMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getAutoOptOutThreshold", new java.lang.Class[] {});
            getAutoOptOutsMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getAutoOptOuts", new java.lang.Class[] {});
            getBounceRuleListMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getBounceRuleList", new java.lang.Class[] {});
            getBouncedMessageCountMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getBouncedMessageCount", new java.lang.Class[] {});
            getBouncedMessageProxiesMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getBouncedMessageProxies", new java.lang.Class[] {});
            // Passing int.class twice picks the two-int overload. getMethod matches exact
            // parameter types, so Integer.class here would find nothing.
            getBouncedMessageProxiesRangeMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getBouncedMessageProxies", new java.lang.Class[] { int.class, int.class });
            getBouncedMessagesMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getBouncedMessages", new java.lang.Class[] {});
            getCategoryMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getCategory", new java.lang.Class[] {});
            getDescriptionMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getDescription", new java.lang.Class[] {});
            getForwardListMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getForwardList", new java.lang.Class[] {});
            getLabelMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getLabel", new java.lang.Class[] {});
            getSaveExpirationMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getSaveExpiration", new java.lang.Class[] {});
            getSavingRepliesMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getSavingReplies", new java.lang.Class[] {});
            getScanMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "getScan", new java.lang.Class[] {});
            isMaFailedContactMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "isMaFailedContact", new java.lang.Class[] {});
            isMaFilterMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "isMaFilter", new java.lang.Class[] {});
            isMaResponseMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "isMaResponse", new java.lang.Class[] {});
            // The rule class was already cached by the addRule lookup, so this branch reuses it.
            removeRuleMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "removeRule", new java.lang.Class[] { bounceClassificationRuleClass != null
                            ? bounceClassificationRuleClass
                            : (bounceClassificationRuleClass = classForName("com.ralnoro.email.rmi.BounceClassificationRule")) });
            // Primitive parameters are resolved with int.class, even though invoke later receives
            // the value as a boxed Integer.
            setAutoOptOutThresholdMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setAutoOptOutThreshold", new java.lang.Class[] { int.class });
            setAutoOptOutsMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setAutoOptOuts", new java.lang.Class[] { boolean.class });
            // First use of vectorClass, so java.util.Vector is loaded through classForName here
            // and cached for the setForwardList lookup.
            setBounceRuleListMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setBounceRuleList", new java.lang.Class[] { vectorClass != null ? vectorClass
                            : (vectorClass = classForName("java.util.Vector")) });
            // First use of stringClass; the setDescription and setLabel lookups reuse the cached
            // value.
            setCategoryMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setCategory", new java.lang.Class[] { stringClass != null ? stringClass
                            : (stringClass = classForName("java.lang.String")) });
            setDescriptionMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setDescription", new java.lang.Class[] { stringClass != null ? stringClass
                            : (stringClass = classForName("java.lang.String")) });
            setForwardListMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setForwardList", new java.lang.Class[] { vectorClass != null ? vectorClass
                            : (vectorClass = classForName("java.util.Vector")) });
            setIsMaFailedContactMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setIsMaFailedContact", new java.lang.Class[] { boolean.class });
            setIsMaFilterMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setIsMaFilter", new java.lang.Class[] { boolean.class });
            setIsMaResponseMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setIsMaResponse", new java.lang.Class[] { boolean.class });
            setLabelMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setLabel", new java.lang.Class[] { stringClass != null ? stringClass
                            : (stringClass = classForName("java.lang.String")) });
            setSaveExpirationMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setSaveExpiration", new java.lang.Class[] { int.class });
            setSavingRepliesMethod = (bounceCategoryClass != null
                    ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setSavingReplies", new java.lang.Class[] { boolean.class });
            setScanMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "setScan", new java.lang.Class[] { boolean.class });
            // Both parameter slots name the same class. The second conditional finds the value
            // already cached by earlier lookups.
            updateRuleMethod = (bounceCategoryClass != null ? bounceCategoryClass
                    : (bounceCategoryClass = classForName("com.ralnoro.email.rmi.BounceCategory"))).getMethod(
                    "updateRule", new java.lang.Class[] {
                            bounceClassificationRuleClass != null ? bounceClassificationRuleClass
                                    : (bounceClassificationRuleClass = classForName("com.ralnoro.email.rmi.BounceClassificationRule")),
                            bounceClassificationRuleClass != null ? bounceClassificationRuleClass
                                    : (bounceClassificationRuleClass = classForName("com.ralnoro.email.rmi.BounceClassificationRule")) });
        } catch (java.lang.NoSuchMethodException nosuchmethodexception) {
            // A missing method means BounceCategory declares no method with that name and those
            // parameter types. The Error escapes the static initializer as is, so the first use of
            // the stub class fails, and any later use gets NoClassDefFoundError.
            throw new java.lang.NoSuchMethodError("stub class initialization failed");
        }
    }
}
