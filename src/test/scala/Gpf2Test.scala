/*
 * Runs gpf2.main on 40 records of 68 float channels and checks it prints the record count, two
 * resampled lengths of 391, and "ok".
 */
import MdfFile.{Sig, printed, write}
import org.junit.Assert._
import org.junit.Test

class Gpf2Test {
  @Test def mainResamplesChannels65And67(): Unit = {
    val signals = (0 until 68).map(k => Sig("s" + k, "f32", i => k + i))
    val out = printed(gpf2.main(Array(write("m.dat", 0.1, 40, signals).getPath)))
    // 40 records from 0 to 3.9 s give 391 points at 0.01 s
    assertEquals(Seq("40", "391", "391", "ok"), out.split("\\s+").toSeq)
  }
}
