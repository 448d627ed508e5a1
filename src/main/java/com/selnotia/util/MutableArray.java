/*
 * Keeps an ObjectArray of Mutable elements and adds copying, sorting and shrinking on top of it.
 * Copying goes through the array's strategy, which is cast to ArrayCopyHandler whenever this array
 * is not empty. Sorting uses the collation options given by the caller. Shrinking shrinks each
 * element first and clears the slots that end up empty.
 */
package com.selnotia.util;

public class MutableArray
  extends ObjectArray
{
  public interface ArrayCopyHandler
    extends ObjectArray.ArrayStrategy
  {
    public void copy(Object src[], Object trg[], int i, ObjectArray array, int j, CopyInfo copyinfo);

  }


  // Constructors
  public MutableArray(Class classs)
  {
    super(classs);
  }

  protected MutableArray(MutableArray in, CopyInfo copyinfo)
  {
    super(in, copyinfo);
  }
  public MutableArray(Class classs, ArrayCopyHandler arraycopyhandler)
  {
    super(classs, arraycopyhandler);
  }
  public MutableArray(Class classs, int i)
  {
    super(classs, i);
  }
  public MutableArray(Class classs, int i, boolean flag)
  {
    super(classs, i, flag);
  }
  public MutableArray(Class classs, int i, ArrayCopyHandler arraycopyhandler)
  {
    super(classs, i, arraycopyhandler);
  }

  @Override
  public Mutable newInstance(CopyInfo copyinfo)
  {
    return new MutableArray(getComponentType());
  }
  @Override
  public void copyFrom(Const in, CopyInfo copyinfo)
  {
    Mutable elements[] = (Mutable[])this.elements.clone();
    MutableArray b = (MutableArray)in;
    // The strategy picks the capacity from the source size and this array's size; the handler then
    // copies min(size, source size) elements from the source into this array.
    int min = getStrategy().capacityFor(b.size(), size(), copyinfo);
    reallocate(min, false);
    if(size() != 0)
      ((ArrayCopyHandler)getStrategy()).copy(b.elements, this.elements, Math.min(size(), b.size()), b, size(), copyinfo);

    setArray(this.elements);
  }
  /**
   * Sorts the elements in the order of their compare under the collation options; elements that
   * are no Const sort in their natural order. Equal elements keep their order.
   */
  public void setFrom(final CollateInfo ci)
  {
    java.util.Arrays.sort(elements, 0, size(), new java.util.Comparator()
    {
      public int compare(Object first, Object second)
      {
        // The second element is cast to Const whenever the first is one, so the elements must all
        // be Const or all be Comparable.
        if(first instanceof Const)
          return ((Const)first).compare((Const)second, ci);
        return ((Comparable)first).compareTo(second);
      }
    });
  }
  public void shrinkAt(int index)
  {
    Mutable element = (Mutable)elements[index];
    if(element != null)
    {
      element.shrink();
      // An element left empty after shrinking is replaced by null.
      if(element.isEmpty())
        elements[index] = null;
    }
  }
  public void shrinkAll()
  {
    Mutable handlers[] = (Mutable[])elements;
    for(int n = size(); --n >= 0;)
    {
      Mutable handler = handlers[n];
      if(handler != null)
      {
        handler.shrink();
        if(handler.isEmpty())
          handlers[n] = null;
      }
    }
    // Shrinks the array itself only after its elements have released their space.
    shrink();
  }


  public static abstract class BaseArrayCopier
    extends ObjectArray.StrategyBase
    implements ArrayCopyHandler
  {
    @Override
    public void copy(Object src[], Object trg[], int startpos, ObjectArray oa, int newsize, CopyInfo copyinfo)
    {
      // Subclasses must override copy, or copying a non-empty array throws.
      throw new UnsupportedOperationException();
    }
  }
}
