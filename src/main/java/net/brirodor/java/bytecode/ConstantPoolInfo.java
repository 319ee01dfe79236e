package net.brirodor.java.bytecode;

import java.util.Comparator;

import net.brirodor.util.Assignable;
import net.brirodor.util.Duplicatable;
import net.brirodor.util.DuplicateTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.ReadOnlyList;
import net.brirodor.util.ShieldableArrayList;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;

/**
 * BCEL pool constant information.
 */
public final class ConstantPoolInfo implements Assignable<ConstantPoolInfo>, Duplicatable<ConstantPoolInfo>
{
    /* instance attributes */
    /**
     * The pool managed by this object.
     */
    private ConstantPool pool;

    /**
     * Information associated with pool constants.
     */
    private ShieldableArrayList<ConstantInfo> infos;


    /**
     * Constructor.
     */
    public ConstantPoolInfo()
    {
    }

    /**
     * Constructor.
     *
     * @param pool constant pool, may be <tt>null</tt>
     */
    public ConstantPoolInfo(ConstantPool pool)
    {
        setConstantPool(pool);
    }

    public ConstantPoolInfo(final ConstantPoolInfo source)
    {
        copyFrom(source);
    }


    @Override
    public ConstantPoolInfo duplicate()
    {
        // The copy constructor builds the duplicate, so the result carries a copied pool and
        // copied usage data.
        return DuplicateTool.checkDuplicated(this, new ConstantPoolInfo(this));
    }


    @Override
    public final void assign(ConstantPoolInfo that)
    {
        // A null argument throws NullPointerException here. Assigning an object to itself does
        // nothing.
        if (getClass() == that.getClass())
        {
            if (that != this)
            {
                copyFromObject(that);
            }
        }
        else
        {
            throw new ClassCastException("cannot assign " + that.getClass() + " to " + getClass());
        }
    }

    private void copyFromObject(Object source)
    {
        copyFrom((ConstantPoolInfo) source);
    }

    private void copyFrom(final ConstantPoolInfo source)
    {
        // A null source, or a source without a pool, leaves this object empty, the same as
        // setConstantPool(null).
        if ((source == null) || (source.pool == null))
        {
            /* no source pool -> reset this object as well */
            pool = null;
            infos = null;
        }
        else
        {
            /* copy the constant pool itself */
            this.pool = source.pool.copy();

            /* copy pool information */
            final Constant[] constants = this.pool.getConstantPool();

            /* restore information */
            if (this.infos == null)
            {
                // The list is created once and then reused by later assignments.
                this.infos = new ShieldableArrayList<>(constants.length);
            }
            else
            {
                this.infos.clear();
            }

            for (int i = 0; i < constants.length; ++i)
            {
                // Entries are taken in the source list's current order, which may be sorted. Each
                // new info wraps the copied constant at the source info's pool index. For example,
                // if source.infos[0] has index 5, this.infos[0] wraps constants[5] of the copy.
                // The source list must hold at least as many entries as the pool.
                final ConstantInfo sourceInfo = source.infos.get(i);
                final int index = sourceInfo.getIndex();
                final ConstantInfo newInfo = new ConstantInfo(this.pool, index, constants[index]);
                // Applies the source info's usage data to the new info, so usages survive the
                // copy.
                newInfo.adaptUsage(sourceInfo);
                this.infos.add(newInfo);
            }
        }
    }

    /**
     * Does the given constant pool information contain the same values as that of this object?
     * @param that pool
     * @return <tt>true</tt> if pools are equivalent
     */
    public boolean isEquivalent(final ConstantPoolInfo that)
    {
        final boolean result;
        if (that == this)
        {
            result = true;
        }
        else if (that == null)
        {
            result = false;
        }
        else
        {
            // Constants are compared by position only; infos and usage data are ignored. Both
            // objects must hold a pool.
            final Constant[] these = this.pool.getConstantPool();
            final Constant[] those = that.pool.getConstantPool();
            final int nSize = these.length;
            if (nSize == those.length)
            {
                boolean bEqual = true;
                for (int i = 0; bEqual && (i < nSize); i++)
                {
                    bEqual = EqualTool.equals(these[i], those[i]);
                }
                result = bEqual;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Get the wrapped constant pool.
     *
     * @return constant pool
     */
    public final ConstantPool getConstantPool()
    {
        return pool;
    }

    /**
     * Set the constant pool managed by this object.
     *
     * @param pool constant pool, may be <tt>null</tt>
     */
    public final void setConstantPool(ConstantPool pool)
    {
        // Replacing the pool rebuilds every info from scratch, so recorded usages and any sort
        // order are lost.
        this.pool = pool;

        if (this.pool == null)
        {
            /* no pool -> discard stored information */
            infos = null;
        }
        else
        {
            /* initialize information objects for pool constants */
            final Constant[] constants = this.pool.getConstantPool();
            infos = new ShieldableArrayList<>(constants.length);

            for (int i = 0; i < constants.length; ++i)
            {
                // Right after this call, list position i always equals pool index i.
                infos.add(new ConstantInfo(this.pool, i, constants[i]));
            }
        }
    }

    /**
     * Get the size of the pool.
     *
     * @return pool size
     */
    public final int getSize()
    {
        // With no pool, the size is 0.
        return (infos == null) ? 0 : infos.size();
    }


    /**
     * Get the pool information for a given index.
     *
     * @param nIndex index
     * @return pool constant info, or <tt>null</tt>
     */
    public final ConstantInfo get(final int nIndex)
    {
        // nIndex is a position in the info list. It equals the pool index only until sort()
        // reorders the list. nIndex must not be negative; positions at or beyond the size give
        // null.
        return (nIndex < getSize()) ? infos.get(nIndex) : null;
    }

    /**
     * Get the pool information.
     *
     * @return pool information
     */
    public final ReadOnlyList<ConstantInfo> getInfo()
    {
        // Returns the live list, typed read-only; null when there is no pool.
        return infos;
    }

    /**
     * Sort the pool information according to a comparator.
     *
     * @param comparator comparator for pool constant information
     */
    public final void sort(Comparator<ConstantInfo> comparator)
    {
        // Fewer than two entries need no sorting; this also covers a null list.
        if (getSize() > 1)
        {
            infos.legacySort(comparator);
        }
    }

    /**
     * Collect the pool usage information for each of the pool constants available
     * in this object.
     *
     * @param jc java class
     */
    public final void collectUsageInfo(final JavaClass jc)
    {
        // reset all usage records
        for (final ConstantInfo info : infos)
        {
            // Usages are cleared first so that repeated calls do not accumulate records. A pool
            // must be set, otherwise infos is null.
            info.resetUsage();
        }

        // record usages
        BCELStructureVisitor.newInstance(new ConstantPoolUsageVisitor(this), true).visitJavaClass(jc);

        // sort each pool constant's usage information
        for (final ConstantInfo info : infos)
        {
            // Sorting happens only after the whole class has been visited and every usage
            // recorded.
            info.sortUsages();
        }
    }
}
