/*
 * Walks a metric tree in pre-order without recursion, keeping two parallel stacks: the ancestors
 * of the next item, root first, and the open child iterators, innermost at index 0. next returns
 * the pending item and records its ancestor path. It then either descends to that item's first
 * child or pops exhausted levels until a sibling is found. curPath gives the path of the item just
 * returned, and nextPath gives the path of the item to come.
 */
package net.brirodor.java.locc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
   Depth-first, pre-order iterator over a tree of metric items.
 */
public final class MetricItemIterator implements Iterator<MetricItem>
{
    // public constructors

    public MetricItemIterator(MetricItem pItem)
    {
        // The start item is returned first and treated as the root; its own parents are never
        // visited.
        mCurrent = pItem;
        mCurPathItems = new MetricItem[0];
        mAncestors = new ArrayList<MetricItem>();
        mChildIterators = new ArrayList<Iterator<MetricItem>>();
    }

    public MetricItem[] curPath()
    {
        return mCurPathItems.clone();
    }

    public MetricItem[] nextPath()
    {
        return (mAncestors.toArray(new MetricItem[0]));
    }

    // Iterator interface methods

    @Override
    public boolean hasNext()
    {
        return (mCurrent != null);
    }

    @Override
    public MetricItem next() throws NoSuchElementException
    {
        if (mCurrent == null)
            throw (new NoSuchElementException());
        MetricItem lItem = mCurrent;
        // This is taken before descending, so it holds the returned item's ancestors, not the item
        // itself.
        mCurPathItems = nextPath();

        Iterator<MetricItem> lChildren = mCurrent.getChildren();
        if (lChildren.hasNext())
        {
            mAncestors.add(mCurrent);
            // Inserting at index 0 makes the newest level the first one checked when climbing back
            // up.
            mChildIterators.add(0, lChildren);
            mCurrent = lChildren.next();
        }
        else
        {
            // no children: climb up until an ancestor still has a next sibling
            mCurrent = null;
            while (mCurrent == null && 0 < mChildIterators.size())
            {
                Iterator<MetricItem> lIterator = mChildIterators.get(0);
                if (lIterator.hasNext())
                {
                    mCurrent = lIterator.next();
                }
                else
                {
                    mChildIterators.remove(0);
                    // Removing at the new size drops the last ancestor, keeping both stacks the
                    // same length; for a root R with children A (holding A1) and B, after A1 the A
                    // level is popped, the path shrinks to [R], and B comes next.
                    mAncestors.remove(mChildIterators.size());
                }
            }
        }
        return (lItem);
    }

    @Override
    public void remove() throws UnsupportedOperationException
    {
        throw (new UnsupportedOperationException());
    }


    // private instance variables

    private MetricItem mCurrent;
    private MetricItem[] mCurPathItems;
    private ArrayList<MetricItem> mAncestors;
    private ArrayList<Iterator<MetricItem>> mChildIterators;
}
