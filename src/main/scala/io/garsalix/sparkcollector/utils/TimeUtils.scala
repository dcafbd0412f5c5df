package io.garsalix.sparkcollector.utils

import scala.concurrent.duration._

object TimeUtils {

  @volatile private var mockedTime: Option[Long] = None

  /**
   * From then on every reported timestamp is `ts` (epoch ms), for reproducible reports.
   */
  def setMockedTime(ts: Long): Unit = mockedTime = Some(ts)

  /**
   * Epoch ms, or the mocked time when one is set; without asMillis the ms are truncated to whole
   * seconds.
   */
  def getCurrentTimestamp(asMillis: Boolean): Long = {
    val ts = mockedTime.getOrElse(now())
    if (asMillis) ts else ts / 1000 * 1000
  }

  /**
   * `ts` itself, or with a mocked time, the mocked time shifted by as much as `ts` lies before now,
   * so that distinct timestamps stay distinct and in order.
   */
  def getMockedOrProvidedTs(ts: Long, mockHappensBefore: Boolean): Long = mockedTime match {
    case Some(mock) =>
      val shift = now() - ts
      if (mockHappensBefore) mock - shift.max(0L) else mock - shift
    case None => ts
  }

  /** The real time, never mocked. */
  def now(): Long = System.currentTimeMillis()

  def formatDuration(startMillis: Long): String = s"${now() - startMillis} ms"

  def measureDuration(body: => Unit): FiniteDuration = {
    val start = System.nanoTime()
    body
    (System.nanoTime() - start).nanos
  }
}
