/*
 * Wraps another iterator and passes on only the elements that the subclass's accept approves,
 * reading one element ahead so that hasNext can answer.
 */
package com.zalberio.xmlprot.maplayers;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the themes of another iterator that accept passes; remove is not supported.
 */
abstract class ThemeFilterIterator implements Iterator
{
  private final Iterator source;
  private Object next;

  ThemeFilterIterator(Iterator source)
  {
    this.source = source;
  }

  abstract boolean accept(Object theme);

  public boolean hasNext()
  {
    // Reads from source until an accepted element is buffered. A null element is never buffered,
    // so it is skipped even when accepted.
    while (next == null && source.hasNext()) {
      Object t = source.next();
      if (accept(t))
        next = t;
    }
    return next != null;
  }

  public Object next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    Object t = next;
    next = null;
    return t;
  }

  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
