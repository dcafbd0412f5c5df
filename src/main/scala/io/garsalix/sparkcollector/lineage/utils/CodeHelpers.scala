/*
 * Adds reduceOrEmpty to any Traversable: it reduces with op, or returns onEmpty when the
 * collection is empty.
 */
package io.garsalix.sparkcollector.lineage.utils

object CodeHelpers {

  implicit class TraversableReduceHelpers[A](traversable: Traversable[A]) {
    def reduceOrEmpty(onEmpty: A)(op: (A, A) => A): A = {
      if (traversable.nonEmpty) traversable.reduce(op)
      else onEmpty
    }
  }

}
