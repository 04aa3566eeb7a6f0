/*
 * Tests ReaderMdf on files built by MdfFile.write. It covers channel names in order, time and
 * converted values for float, bit, signed and unsigned channels, record ID bytes, value-to-text
 * channels, zero records, and Channel's two resampling methods. main is judged only by whether its
 * output contains "----done----" and "Signal is not found".
 */
import MdfFile.{Sig, printed, write}
import org.junit.Assert._
import org.junit.Test

class ReaderMdfTest {
  /**
   * Temperature converts as -40 + 0.5 raw, so raw 199 reads 59.5.
   */
  val signals = Seq(
    Sig("ratio", "f32", i => i * 0.5),
    Sig("PFlt_flgDewpPfilB1", "bit", i => i % 2),
    Sig("offset", "s16", i => -i),
    Sig("temperature", "u8", i => i % 200, p1 = -40, p2 = 0.5))

  @Test def mainFindsTheDewPointFlag(): Unit = {
    val out = printed(ReaderMdf.main(Array(write("a.dat", 0.1, 200, signals).getPath)))
    assertTrue(out.contains("----done----"))
    assertFalse(out.contains("Signal is not found"))
    // Without PFlt_flgDewpPfilB1, main reports it missing.
    val missing = printed(ReaderMdf.main(Array(write("b.dat", 0.1, 200, signals.take(1)).getPath)))
    assertTrue(missing.contains("Signal is not found"))
  }

  @Test def readsNamesValuesAndConversions(): Unit = {
    val mdf = new ReaderMdf.MDF(java.nio.file.Files.readAllBytes(write("c.dat", 0.1, 200, signals).toPath))
    mdf.getSignalNames()
    assertEquals(List("ratio", "PFlt_flgDewpPfilB1", "offset", "temperature"), mdf.signalNames)
    val ratio = mdf.get("ratio")
    assertEquals(0.3, ratio.time(3), 1e-9)
    assertEquals(1.5, ratio.data(3), 1e-9)
    assertArrayEquals(Array(0.0, 1, 0, 1), mdf.get("PFlt_flgDewpPfilB1").data.take(4), 0)
    assertArrayEquals(Array(0.0, -1, -2), mdf.get("offset").data.take(3), 0)
    assertArrayEquals(Array(-40.0, -39.5, 59.5), Array(0, 1, 199).map(mdf.get("temperature").data(_)), 1e-9)
    assertNull(mdf.get("absent"))
  }

  @Test def smallFileWithNilNamesAndUnsigned64(): Unit = {
    val file = write("d.dat", 0.1, 20, Seq(Sig("counter", "u64", i => 1000 + i)))
    // Time plus one u64 channel: 1012 bytes of blocks and 20 records of 16 bytes, 1332 in all.
    assertTrue(file.length < 8000)
    val mdf = new ReaderMdf.MDF(java.nio.file.Files.readAllBytes(file.toPath))
    mdf.getSignalNames()
    assertEquals(List("counter"), mdf.signalNames)
    val counter = mdf.get("counter")
    // The long-name pointer is NIL, read as an empty name.
    assertEquals("", counter.longChannelName)
    assertArrayEquals(Array(1000.0, 1001, 1002), counter.data.take(3), 0)
    assertEquals(0.2, counter.time(2), 1e-9)
  }

  /**
   * One ID byte precedes each record, and with 2 a second follows it; values must match the file
   * without IDs.
   */
  @Test def recordIDBytesAreSkipped(): Unit = for (ids <- 1 to 2) {
    val mdf = new ReaderMdf.MDF(java.nio.file.Files.readAllBytes(write("e.dat", 0.1, 200, signals, recordIDs = ids).toPath))
    val ratio = mdf.get("ratio")
    assertEquals(0.3, ratio.time(3), 1e-9)
    assertEquals(1.5, ratio.data(3), 1e-9)
    assertArrayEquals(Array(0.0, 1, 0, 1), mdf.get("PFlt_flgDewpPfilB1").data.take(4), 0)
    assertArrayEquals(Array(-40.0, -39.5, 59.5), Array(0, 1, 199).map(mdf.get("temperature").data(_)), 1e-9)
  }

  @Test def valueToTextChannels(): Unit = {
    val flag = Sig("flag", "u8", i => i % 2, texts = Seq("false", "true"))
    val read = new ReaderMdf.MDF(java.nio.file.Files.readAllBytes(write("f.dat", 0.1, 3, Seq(flag)).toPath)).get("flag")
    assertEquals(Seq("false", "true", "false"), read.text.toSeq)
    assertArrayEquals(Array(0.0, 1, 0), read.data, 0)
    // With no records the channel is still found, with empty data.
    val empty = new ReaderMdf.MDF(java.nio.file.Files.readAllBytes(write("g.dat", 0.1, 0, Seq(flag)).toPath)).get("flag")
    assertEquals(0, empty.data.length)
  }

  @Test def resampleInterpolatesWhereRawHolds(): Unit = {
    val channel = new ReaderMdf.Channel()
    channel.time = Array(0.0, 1, 2)
    channel.data = Array(0.0, 10, 30)
    // Halfway points interpolate, so 1.5 s gives 20 between 10 and 30, while resampleRawData holds
    // the last raw value, 10.
    val (time, data) = channel.resampleData(0.5)
    assertArrayEquals(Array(0.0, 0.5, 1, 1.5), time.take(4), 1e-9)
    assertArrayEquals(Array(0.0, 5, 10, 20), data.take(4), 1e-9)
    assertArrayEquals(Array(0.0, 0, 10, 10), channel.resampleRawData(0.5)._2.take(4), 1e-9)
  }
}
