import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}

// Writes an MDF 3.00 file as ReaderMdf reads it: the ID block, the HD block at 64 with a TX comment, one DG,
// one CG, CN blocks each with a CC block (long and display names NIL), then the records, time first as a double,
// each with recordIDs record ID bytes (one before, with two one after too).
object MdfFile {
  // kind: f64, f32, s16, u8, u64 or bit (a byte of its own); the CC block gives p1 + p2 * raw, or with texts
  // (two at most) the text of each raw value 0, 1, ...
  case class Sig(name: String, kind: String, value: Int => Double, p1: Double = 0, p2: Double = 1, texts: Seq[String] = Nil)

  def write(name: String, dt: Double, n: Int, sigs: Seq[Sig], recordIDs: Int = 0): File = {
    val types = Map("f64" -> (3, 64), "f32" -> (2, 32), "s16" -> (1, 16), "u8" -> (0, 8), "u64" -> (0, 64), "bit" -> (0, 1))
    val all = Sig("time", "f64", i => i * dt) +: sigs
    val starts = all.scanLeft(0)((bit, s) => bit + math.max(types(s.kind)._2, 8))
    val recordSize = starts.last / 8
    val stride = recordSize + recordIDs
    val comment = "written by a test\u0000".getBytes
    val dg = 64 + 164 + 4 + comment.length
    val cn = dg + 28 + 26
    val data = cn + all.length * 354
    val b = ByteBuffer.allocate(data + n * stride).order(ByteOrder.LITTLE_ENDIAN)
    b.put("MDF     3.00    TEST    ".getBytes).putShort(28, 300.toShort)
    b.position(64); b.put("HD".getBytes).putShort(164.toShort).putInt(dg).putInt(228).putInt(0).putShort(1.toShort)
    b.position(228); b.put("TX".getBytes).putShort((4 + comment.length).toShort).put(comment)
    b.put("DG".getBytes).putShort(28.toShort).putInt(0).putInt(dg + 28).putInt(0).putInt(data).putShort(1.toShort).putShort(recordIDs.toShort).putInt(0)
    b.put("CG".getBytes).putShort(26.toShort).putInt(0).putInt(cn).putInt(0).putShort(0.toShort)
      .putShort(all.length.toShort).putShort(recordSize.toShort).putInt(n)
    for ((s, k) <- all.zipWithIndex) {
      val at = cn + k * 354
      b.position(at)
      b.put("CN".getBytes).putShort(228.toShort).putInt(if (k < all.length - 1) at + 354 else 0).putInt(at + 228)
        .putInt(0).putInt(0).putInt(0).putShort((if (k == 0) 1 else 0).toShort)
      b.put(s.name.getBytes).position(at + 26 + 32 + 128)
      b.putShort(starts(k).toShort).putShort(types(s.kind)._2.toShort).putShort(types(s.kind)._1.toShort)
      b.position(at + 228)
      b.put("CC".getBytes).putShort(126.toShort).position(at + 228 + 46 - 4)
      if (s.texts.isEmpty) b.putShort(0.toShort).putShort(2.toShort).putDouble(s.p1).putDouble(s.p2)
      else b.putShort(11.toShort).putShort(s.texts.length.toShort)
      for ((text, v) <- s.texts.zipWithIndex) b.putDouble(at + 274 + 40 * v, v).position(at + 282 + 40 * v).put(text.getBytes)
    }
    for (i <- 0 until n; id <- 0 until recordIDs) b.put(data + i * stride + id * (stride - 1), 1.toByte)
    for (i <- 0 until n; (s, k) <- all.zipWithIndex) {
      val at = data + i * stride + math.min(recordIDs, 1) + starts(k) / 8
      val v = s.value(i)
      s.kind match {
        case "f64" => b.putDouble(at, v)
        case "f32" => b.putFloat(at, v.toFloat)
        case "s16" => b.putShort(at, v.toShort)
        case "u64" => b.putLong(at, v.toLong)
        case _ => b.put(at, v.toInt.toByte)
      }
    }
    val file = new File(Files.createTempDirectory("mdf").toFile, name)
    Files.write(file.toPath, b.array)
    file
  }

  // What body prints to Console.out
  def printed(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(new PrintStream(out, true, "UTF-8"))(body)
    out.toString("UTF-8")
  }
}
