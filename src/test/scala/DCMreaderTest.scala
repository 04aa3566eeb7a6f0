import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class DCMreaderTest {
  // What DCMreader prints for a GB2312 DCM file of these lines, split on white space
  def printed(lines: String*): Seq[String] = {
    val dcm = File.createTempFile("cal", ".DCM")
    Files.write(dcm.toPath, ("KONSERVIERUNG_FORMAT 2.0" +: "" +: lines).mkString("\r\n").getBytes("GB2312"))
    MdfFile.printed(DCMreader.main(Array(dcm.getPath))).split("\\s+").toSeq
  }

  @Test def mainPrintsEachFestwert(): Unit = {
    val out = printed(
      "FESTWERT PFltSig_tiNormMin_C", "   LANGNAME \"最短时间\"", "   FUNKTION PFltSig", "   EINHEIT_W \"s\"", "   WERT 1.5", "END", "",
      "KENNLINIE PFltSig_rFlowPfilRefB1_T 2", "   LANGNAME \"参考\"", "   ST/X 0 500", "   WERT 100 200", "END", "",
      "FESTWERT PFltSig_numPCorrlnAvrg_C", "   LANGNAME \"平均\"", "   FUNKTION PFltSig", "   EINHEIT_W \"-\"", "   WERT 3", "END")
    assertEquals(Seq("-----------------------", "PFltSig_tiNormMin_C", "1.5",
      "-----------------------", "PFltSig_numPCorrlnAvrg_C", "3.0"), out)
  }

  // A block of values, END in a name, doubled spaces and a tab, a text value, and optional lines left out or added
  @Test def blocksOfOtherShapes(): Unit = {
    val out = printed(
      "FESTWERTEBLOCK PFltSig_facBlk_C 2", "   LANGNAME \"块\"", "   WERT 1 2", "END", "",
      "FESTWERT  PFltSig_tiEND_C", "   WERT\t2.5", "END", "",
      "FESTWERT PFltSig_swtMod_C", "   LANGNAME \"文本\"", "   TEXT \"ON\"", "END", "",
      "FESTWERT PFltSig_numMax_C", "   LANGNAME \"最大\"", "   DISPLAYNAME X", "   FUNKTION PFltSig", "   EINHEIT_W \"-\"",
      "   WERT   4", "END")
    assertEquals(Seq("-----------------------", "PFltSig_tiEND_C", "2.5", "-----------------------",
      "-----------------------", "PFltSig_numMax_C", "4.0"), out)
  }
}
