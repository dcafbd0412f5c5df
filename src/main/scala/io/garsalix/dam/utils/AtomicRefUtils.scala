package io.garsalix.dam.utils

import java.util.concurrent.atomic.AtomicReference

import scala.annotation.tailrec

object AtomicRefUtils {

  implicit class AtomicRefUpdateHelper[T](ref: AtomicReference[T]) {
    /**
     * Replaces the value with fn(value) atomically and returns the new value; fn may run more than
     * once when other threads update the reference meanwhile.
     */
    @tailrec
    final def atomicallyUpdate(fn: T => T): T = {
      val old = ref.get()
      val updated = fn(old)
      if (ref.compareAndSet(old, updated)) updated else atomicallyUpdate(fn)
    }
  }
}
