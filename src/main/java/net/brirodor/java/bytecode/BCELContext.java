package net.brirodor.java.bytecode;

import java.util.Stack;

import net.brirodor.util.ArgumentTool;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.Node;
import org.apache.bcel.generic.Instruction;

/**
 * Holds a stack of the items being traversed, with the outermost at [0] and the current one on
 * top. Visitors in this package push and pop it, and toString joins the levels, e.g.
 * "JavaClass:Method-2-main".
 */
public final class BCELContext
{
    // =======================================================================
    // TYPES
    // =======================================================================
    /**
     * Contains information about context of the currently processed bytecode.
     */
    public final class Item
    {
        // =======================================================================
        // FIELDS
        // =======================================================================

        /**
         * The bytecode node this item represents, or <code>null</code> if this is
         * not a node.
         */
        private final Node node;


        /**
         * The instruction this item represents, or <code>null</code> if this is 
         * not an instruction
         */
        private final Instruction instruction;


        /**
         * The zero-based index, or -1 if no index.
         */
        private final int index;


        // =======================================================================
        // METHODS
        // =======================================================================

        /**
         * Returns <code>true</code> if this item represents a bytecode 
         * <code>node</code>, <code>false</code> otherwise.
         */
        public final boolean isNode()
        {
            // Each constructor sets only one of node and instruction; the other stays null.
            return (node != null);
        }


        /**
         * Returns the bytecode node this item represents, or <code>null</code> if 
         * this is not a node.
         */
        public final Node getNode()
        {
            return node;
        }


        /**
         * Returns <code>true</code> if this item represents a bytecode 
         * <code>instruction</code>, <code>false</code> otherwise.
         */
        public final boolean isInstruction()
        {
            return (instruction != null);
        }


        /**
         * Returns bytecode instruction this item represents, or <code>null</code>
         * if this is not a instruction.
         */
        public final Instruction getInstruction()
        {
            return instruction;
        }


        /**
         * Returns the index of this item within its parent, or -1 if this has no
         * parent or parent is not relevant.
         */
        public final int getIndex()
        {
            return index;
        }


        // =======================================================================
        // CONSTRUCTION
        // =======================================================================

        /**
         * Creates a new instance for a node with an optional index.
         * @param node  The node
         * @param[in] index  The zero-based index, or -1 if no index.
         */
        private Item(Node node, int index)
        {
            this.node = node;
            this.instruction = null;
            this.index = index;
        }


        /**
         * Creates a new instance for an instruction with an optional index.
         * @param instruction  The instruction
         * @param[in] index  The zero-based index, or -1 if no index.
         */
        private Item(Instruction instruction, int index)
        {
            this.node = null;
            this.instruction = instruction;
            this.index = index;
        }


        // =======================================================================
        // Object
        // =======================================================================
        @Override
        public String toString()
        {
            String className;
            String shortName;
            StringBuilder text = new StringBuilder();

            if ( node != null )
            {
                String simpleName = node.getClass().getSimpleName();
                if ( node instanceof Constant )
                {
                    // "Constant" has 8 characters, so a simple name such as "ConstantUtf8" is cut
                    // to "Utf8". With index 3 this gives "Constant-3-Utf8".
                    className = "Constant";

                    // Skip 'Constant' prefix
                    simpleName = simpleName.substring(8);

                    // Now we only have a name like 'String'
                    shortName = simpleName;
                }
                else
                    if ( node instanceof Attribute )
                    {
                        // An attribute keeps its full simple name, e.g. "Attribute-0-Code".
                        className = "Attribute";
                        shortName = simpleName;
                    }
                    else
                        if ( node instanceof Method )
                        {
                            // Methods and fields add their member name, as in "Method-2-main".
                            className = simpleName;
                            shortName =((Method)node).getName();
                        }
                        else
                            if ( node instanceof Field )
                            {
                                className = simpleName;
                                shortName =((Field)node).getName();
                            }
                            else
                            {
                                // Any other node shows only its class name, and nothing follows
                                // the index.
                                className = shortName = simpleName;
                            }

                text.append(className);
                // An index of -1 leaves out the index part.
                if ( index >= 0 )
                {
                    text.append(BCELContext.this.indexDelimiter);
                    text.append(index);
                }

                if ( !className.equals(shortName) )
                {
                    if ( text.length() > 0 )
                        text.append(BCELContext.this.indexDelimiter);

                    text.append(shortName);
                }
            }

            // For an instruction the index is always written, -1 included, followed by the
            // instruction's getName().
            if ( instruction != null )
            {
                text.append("Instruction");
                text.append(BCELContext.this.indexDelimiter);
                text.append(index);
                text.append(BCELContext.this.indexDelimiter);
                text.append(instruction.getName());
            }

            return text.toString();
        }
    }


    // =======================================================================
    // FIELDS
    // =======================================================================
    /**
     * The level elements (<code>Node</code>s and <code>Instruction</code>s).
     * The first level is at [0].
     */
    private final Stack<Item> items = new Stack();


    /**
     * The number of suppressed parent levels. If suppressed, the levels are
     * skipped when <code>toString</code> is called.
     */
    private int suppressedLevels = 0;

    /**
     * The string that is used to concatenate elements e.g. in toString()
     */
    private String levelDelimiter = ":";

    /**
     * The string that concatenates an index with an object (if an index is 
     * present) or with another type in toString() output.
     */
    private String indexDelimiter = "-";


    // =======================================================================
    // METHODS
    // =======================================================================
    public final int getNumberOfSuppressedLevels()
    {
        return suppressedLevels;
    }


    public final void setNumberOfSuppressedLevels(int levelCount)
    {
        // toString skips this many outermost levels; the current item is always shown.
        suppressedLevels = ArgumentTool.nonNegativeValue(levelCount);
    }


    public final String getLevelDelimiter()
    {
        return levelDelimiter;
    }


    public final void setLevelDelimiter(String delimiter)
    {
        levelDelimiter = ArgumentTool.nonEmptyWhenTrimmed(delimiter);
    }


    public final String getIndexDelimiter()
    {
        return indexDelimiter;
    }


    public final void setIndexDelimiter(String delimiter)
    {
        indexDelimiter = ArgumentTool.nonEmptyWhenTrimmed(delimiter);
    }


    /**
     * Returns the current processed item (e.g. node type), or <code>null</code>
     * if no item has been pushed yet. 
     */
    public final Item getCurrentItem()
    {
        // Stack.peek() throws EmptyStackException on an empty stack, hence the check.
        return items.isEmpty() ? null : items.peek();
    }


    /**
     * Returns the current nesting level, zero-based.
     */
    public final int getNestingLevel()
    {
        // Returns -1 while the stack is empty and 0 for the outermost item.
        return (items.size() - 1);
    }


    /**
     * Returns the parent of the currently processed item (e.g. node type), or 
     * <code>null</code> if no parent object was pushed.
     * To retrieve all parents call {@link #getPredecessor(int)} with the
     * appropriate level.
     */
    public final Item getPredecessor()
    {
        return getPredecessor(0);
    }


    /**
     * Returns the previous item <code>levelDiff</code> levels above the current
     * one of this context (or <code>null</code> if none exists).
     * @param levelDiff  The index of the desired outer level (0-based)
     * @return <code>null</code> if not available
     */
    public final Item getPredecessor(int levelDiff)
    {
        int size = items.size();
        // levelDiff 0 is the direct parent. With 3 items, 0 returns [1], 1 returns [0], and 2
        // gives level -1 and so null.
        if ( (size < 2) || (levelDiff < 0) )
            return null;

        int level = (size - (levelDiff+2));
        if ( (level < 0) || (level >= size) )
            return null;
        else
            return items.elementAt(level);
    }


    // =======================================================================
    // PACKAGE INTERFACE
    // =======================================================================
    /**
     * Push the given node onto the context stack.
     * @param[in] node
     * @param[in] index
     */
    void pushNode(Node node, int index)
    {
        // Package-private: only the visitors of this package change the stack, and every push must
        // be matched by one pop.
        items.push( new Item(node, index) );
    }


    /**
     * Push the given instruction onto the context stack.
     * @param[in] instruction
     * @param[in] index
     */
    void pushInstruction(Instruction instruction, int index)
    {
        items.push( new Item(instruction, index) );
    }


    /**
     * Pops an node or instruction from this context.
     */
    void pop()
    {
        // Popping an empty stack throws EmptyStackException.
        items.pop();
    }


    // =======================================================================
    // Object
    // =======================================================================
    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        int size = items.size();

        if ( size > 0 )
        {
            // Append all parent levels
            Item parentItem;
            // Starting at i = size - suppressedLevels - 2 maps to level suppressedLevels, so
            // levels below it are skipped. With 4 items and 1 suppressed, levels 1 and 2 print,
            // then the current level 3. If suppressedLevels is size - 1 or more, only the current
            // item prints.
            for( int i=size-suppressedLevels-2; i>=0; i-- )
            {
                parentItem = getPredecessor(i);
                appendPart( text, parentItem.toString() );
            }

            appendPart( text, getCurrentItem().toString() );
        }

        return text.toString();
    }


    private void appendPart( StringBuilder into, String part )
    {
        // Empty parts are skipped, so no doubled delimiters appear.
        if ( (part != null) && (!part.isEmpty()) )
        {
            if ( into.length() > 0 )
                into.append(levelDelimiter);

            into.append(part);
        }
    }
}
