package net.brirodor.java.bytecode;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.brirodor.util.Logger;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * Extends {@link BCELDelegatingVisitor} to allow to count used bytecode 
 * classes. 
 *
 */
public final class BCELCountingVisitor<TVisitor extends BCELVisitorBase> 
        extends BCELDelegatingVisitor<TVisitor>

{
    // =======================================================================
    // CONSTANTS
    // =======================================================================
    /**
     * The static logger
     */
    private static final Logger logger = Logger.getLogger( BCELCountingVisitor.class );


    // =======================================================================
    // FIELDS
    // =======================================================================
    /**
     * The classes which should be counted. If not <code>null</code>, the values
     * in {@link #usageCounts} represent a 1:n association between class and
     * count values. A count values is increased by 1 each time the corresponding
     * class was counted using {@link #countObject(Object)}.
     * If <code>null</code>, no counting is performed.
     */
    private HashMap<Class, Integer> usageCounts;

    

    /**
     * Saved counting state. Counting states can be saved/restored at a given
     * point in time e.g. to allow working with different overlapping groups.
     * Cleared as soon as empty. Null if no states are pushed (or all popped).
     * @see #pushState()
     * @see #popState()
     */
    private Stack<HashMap<Class, Integer>> savedStates;

    
    /**
     * <code>true</code> if counting may use super classes. If <code>true</code>
     * a count value for a used class C is increased also for the superclasses
     * of C.
     */
    private boolean countSuperClasses;
    
    
    // =======================================================================
    // CONSTRUCTION
    // =======================================================================
    /**
     * Creates a new instance with counting <em>disabled</em>.
     * @param[in] visitor the delegate
     * @see #setCountUsage(boolean)
     */
    public BCELCountingVisitor(TVisitor visitor)
    {
        // Counting starts disabled; call setCountUsage(true) to enable it.
        this(visitor, false);
    }


    /**
     * Creates a new instance using <code>sandwich-visit true</code>.
     * @param[in] visitor the delegate
     * @param[in] countUsage  <code>true</code> enable counting for each single 
     *          object counted, <code>false</code> otherwise.
     * @see #setCountUsage(boolean)
     */
    public BCELCountingVisitor(TVisitor visitor, boolean countUsage)
    {
        // Sandwiched visits are always on here.
        super(visitor,true);
        setCountUsage(countUsage);
    }


    // =======================================================================
    // METHODS
    // =======================================================================
    /**
     * Returns <code>true</code> if visited content is counted, <code>false</code>
     * otherwise.
     */
    public final boolean isCountUsage()
    {
        return (usageCounts != null);
    }


    /**
     * Enables or disables counting. If counting is disabled, {@link #getCount}
     * will always return 0.
     * @see #isCountUsage()
     * @see #pushState()
     */
    public final void setCountUsage(boolean count)
    {
        // Enabling keeps an existing map. Disabling drops it, so all counts are lost and
        // re-enabling starts from zero. While counting is disabled, pushState and popState do
        // nothing, and saved states stay.
        usageCounts = count
            ? ( (usageCounts != null) ? usageCounts : new HashMap())
            : null;
    }
    
    
    public final boolean isCountSuperClasses()
    {
        return countSuperClasses;
    }
    
    
    public final void setCountSuperClasses(boolean value)
    {
        countSuperClasses = value;
    }
    
    
    /**
     * Returns the number of times the specified Java class was used.
     * @return The number of times the specified Java class was used, or 0.
     */
    public final int getCount(Class countClass)
    {
        // A null class or disabled counting gives 0.
        if ( (usageCounts == null) || (countClass == null) )
            return 0;

        Integer count = usageCounts.get(countClass);
        return (count == null) ? 0 : count.intValue();
    } 


    private void countObject(Object o)
    {
        if ( (o != null) && (usageCounts != null) )
        {
            // Counts the runtime class of the visited object, not its declared type.
            countClass( o.getClass() );
        }
    }


    /**
     * Counts the specified class.
     */
    public final void countClass(Class usedClass)
    {
        if ( usageCounts != null )
        {   
            if ( logger.isInfoEnabled() )
                logger.info( "counting class " + usedClass.getName() );

            // Count superclasses if required, including the specified class
            Class c = usedClass;
            // With countSuperClasses, each class up to Object is counted once: an ArrayList
            // instance adds 1 to ArrayList, AbstractList, AbstractCollection and Object.
            // Interfaces are never counted.
            while ( c != null )
            {
                Integer count = usageCounts.get(c);
                Integer newCount 
                    = (count == null) ? 1 : Integer.valueOf(count.intValue() + 1);

                usageCounts.put(c, newCount);

                if ( countSuperClasses )
                    c = c.getSuperclass();
                else
                    break;
            }
        }
    }


    /**
     * Pushes the current counting state on the stack.
     * Does nothing if counting is disabled.
     * @see #popState()
     */
    public final void pushState()
    {
        if ( usageCounts != null )
        {
            logger.info("push counter state");

            // Save current state
            if ( savedStates == null )
                savedStates = new Stack();
                
            // The live map itself is saved and counting continues in a copy, so the saved map
            // keeps the counts as of this call. Integer values are immutable, so a shallow copy
            // suffices.
            savedStates.push( usageCounts );

            // Clone used map
            HashMap<Class, Integer> clone 
                = new HashMap( usageCounts.size() );

            for( Map.Entry<Class, Integer> e: usageCounts.entrySet() )
            {
                clone.put( e.getKey(), e.getValue() );
            }

            // The clone is now the active map!
            usageCounts = clone;
        }
    }


    /**
     * Restores a counting state previously saved using {@link #pushState()}.
     * Does nothing if counting is disabled or no state was saved.
     * @see #pushState()
     */
    public final void popState()
    {
        if ( (usageCounts != null) && (savedStates != null) )
        {
            logger.info("pop counter state");

            // Drops all counts made since the matching push: counting A twice, pushing, then
            // counting A once gives 3, and popping gives 2 again.
            usageCounts = savedStates.pop();
            // Set to null once empty, so an extra popState does nothing.
            if ( savedStates.size() == 0 )
                savedStates = null;
        }
    }



    // =======================================================================
    // IMPLEMENTATION
    // =======================================================================
    protected void visitObject(Object o)
    {
        // Counts before the delegate visits the object.
        countObject(o);
        super.visitObject(o);
    }


}
