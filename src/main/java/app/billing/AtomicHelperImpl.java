/*
 * Implements the AtomicHelper operations on Waiter and QueueNode fields using five reflective
 * field updaters, which the constructor supplies. Plain writes go through lazySet. The three
 * compare-and-set methods return true once the swap succeeds. They return false as soon as the
 * field holds anything other than the expected reference.
 */
package app.billing;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicHelperImpl extends AtomicHelper {
  public final AtomicReferenceFieldUpdater threadUpdater;
  public final AtomicReferenceFieldUpdater nextUpdater;
  public final AtomicReferenceFieldUpdater waiterUpdater;
  public final AtomicReferenceFieldUpdater listenerUpdater;
  public final AtomicReferenceFieldUpdater stateUpdater;

  public AtomicHelperImpl(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater waiterUpdater, AtomicReferenceFieldUpdater listenerUpdater, AtomicReferenceFieldUpdater stateUpdater) {
    this.threadUpdater = threadUpdater;
    this.nextUpdater = nextUpdater;
    this.waiterUpdater = waiterUpdater;
    this.listenerUpdater = listenerUpdater;
    this.stateUpdater = stateUpdater;
  }

  @Override
  public final void setNext(Waiter node, Waiter next) {
    // lazySet is an ordered store without a full fence, so another thread may briefly still read
    // the previous next value.
    nextUpdater.lazySet(node, next);
  }

  @Override
  public final void setThread(Waiter node, Thread thread) {
    threadUpdater.lazySet(node, thread);
  }

  /**
   * Atomic compare-and-set of listener field.
   */
  @Override
  public final boolean casListener(QueueNode node, Listener expect, Listener update) {
    // Loops only while the field still holds expect, so a false result means the field now holds a
    // different reference; the comparison is by identity, not equals.
    while (!listenerUpdater.compareAndSet(node, expect, update)) {
      if (listenerUpdater.get(node) != expect) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final boolean casNext(QueueNode node, Waiter expect, Waiter update) {
    // Same retry rule as casListener, applied to the field reached through waiterUpdater.
    while (!waiterUpdater.compareAndSet(node, expect, update)) {
      if (waiterUpdater.get(node) != expect) {
        return false;
      }
    }
    return true;
  }

  @Override
  public final boolean casState(QueueNode node, Object expect, Object update) {
    while (!stateUpdater.compareAndSet(node, expect, update)) {
      if (stateUpdater.get(node) != expect) {
        return false;
      }
    }
    return true;
  }
}
