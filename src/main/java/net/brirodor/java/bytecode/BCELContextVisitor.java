package net.brirodor.java.bytecode;

import net.brirodor.util.Logger;

import org.apache.bcel.classfile.Node;
import org.apache.bcel.generic.Instruction;

// ###########################################################################
// CLASS
// ###########################################################################
/**
 * Extends {@link BCELDelegatingVisitor} and gives access to the currently 
 * traversed context (accessible via {@link #getContext()}).
 * TODO: generalize beyond Instruction|Node
 *
 */
public class BCELContextVisitor<TVisitor extends BCELVisitorBase> 
        extends BCELDelegatingVisitor<TVisitor>
        implements BCELContextProvider
{
    // =======================================================================
    // CONSTANTS
    // =======================================================================
    /**
     * The static logger
     */
    private static final Logger logger = Logger.getLogger( BCELContextVisitor.class );


    // =======================================================================
    // FIELDS
    // =======================================================================
    /**
     * The bytecode processing context
     */
    private final BCELContext context;

    /**
     * The current index (if an index is provided; -1 if no index present).
     */
    private int index = -1;


    // =======================================================================
    // CONSTRUCTION
    // =======================================================================
    /**
     * Creates a new instance with sandwiched visits enabled.
     * @param[in] visitor the delegate
     */
    public BCELContextVisitor(TVisitor visitor)
    {
        // The context is filled only from visitPre and visitPost.
        this(visitor, true);
    }


    /**
     * Creates a new instance.
     * @param[in] visitor the delegate
     * @param[in] sandwichVisits  <code>true</code> to wrap each single node or 
     *          instruction into {@link BCELVisitorBase#visitPre(Instruction)}
     *          calls / {@link BCELVisitorBase#visitPost(Instruction)} calls, 
     *          <code>false</code> for direct visits.
     */
    public BCELContextVisitor(TVisitor visitor, boolean sandwichVisits)
    {
        super(visitor, sandwichVisits);
        // There is one context per visitor; all visits share it and it is never replaced.
        context = new BCELContext();
    }


    // =======================================================================
    // METHODS
    // =======================================================================
    /** 
     * {@inheritDoc}
     */
    public final BCELContext getContext()
    {
        return context;
    }


    // =======================================================================
    // IMPLEMENTATION
    // =======================================================================
    /**
     * Visits the given instructions, tracking each one's array index.
     */
    final <TInstruction extends Instruction> void visitInstructions(TInstruction[] instructionArray)
    {
        // The outer index is saved and restored, so a nested array counts from 0 and its parent's
        // index is back afterwards. Null entries are skipped but still advance the index, so
        // indexes match array positions.
        int oldIndex = index;
        index = 0;
        
        for ( Instruction o: instructionArray )
        {
            if ( o != null )
                visitCodeInstruction(o);
                
            index++;
        }
        index = oldIndex;
    }


    /**
     * Visits the given nodes, tracking each one's array index.
     */
    final <TNode extends Node> void visitNodes(TNode[] itemArray)
    {
        int oldIndex = index;
        index = 0;
        
        for ( Node o: itemArray  )
        {
            if ( o != null )
                o.accept(this);
                
            index++;
        }
        index = oldIndex;
    }


    /**
     * Pushes the instruction onto the context.
     */
    @Override
    protected void visitPre(Instruction instruction)
    {
        // The order is: delegate pre-visit, enteringLevel with the parent still on top, push, then
        // levelEntered with the new item on top.
        super.visitPre(instruction);
        
        enteringLevel();
        context.pushInstruction(instruction,index);
        levelEntered();
        
        // The guard avoids building the context string when debug output is off.
        if ( logger.isDebugEnabled() )
            logger.debug("instr enter: " + context);
    }
    
    
    @Override
    protected void visitPost(Instruction instruction)
    {
        // Mirrors visitPre: leavingLevel sees the item still on top, levelLeft sees its parent,
        // and the delegate's post-visit runs last.
        if ( logger.isDebugEnabled() )
            logger.debug("instr leave: " + context);
            
        leavingLevel();
        context.pop();
        levelLeft();
        
        super.visitPost(instruction);
    }
    
    
    @Override
    protected void visitPre(Node node)
    {
        // Same order as for instructions. The pushed index is the one set by visitNodes, or -1
        // outside an array.
        super.visitPre(node);
        
        enteringLevel();
        context.pushNode(node,index);
        levelEntered();
        
        if ( logger.isDebugEnabled() )
            logger.debug("node enter: " + context);
    }
    
    
    @Override
    protected void visitPost(Node node)
    {
        if ( logger.isDebugEnabled() )
            logger.debug("node leave: " + context);
            
        leavingLevel();
        context.pop();
        levelLeft();
        
        super.visitPost(node);
    }
    
    
    /**
     * Notified before a new level is entered.
     */
    protected void enteringLevel()
    {
        // NOOP
    }
    
    
    /**
     * Notified before the current level is left.
     */
    protected void leavingLevel()
    {
        // NOOP
    }
    
    
    /**
     * Notified after a new level is entered.
     */
    protected void levelEntered()
    {
        // NOOP
    }
    
    
    /**
     * Notified after the current level is left.
     */
    protected void levelLeft()
    {
        // NOOP
    }


}
