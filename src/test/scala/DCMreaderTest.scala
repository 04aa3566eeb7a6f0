import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class DCMreaderTest {
  @Test def mainPrintsEachFestwert(): Unit = {
    val dcm = File.createTempFile("cal", ".DCM")
    Files.write(dcm.toPath, Seq("KONSERVIERUNG_FORMAT 2.0", "",
      "FESTWERT PFltSig_tiNormMin_C", "   LANGNAME \"最短时间\"", "   FUNKTION PFltSig", "   EINHEIT_W \"s\"", "   WERT 1.5", "END", "",
      "KENNLINIE PFltSig_rFlowPfilRefB1_T 2", "   LANGNAME \"参考\"", "   ST/X 0 500", "   WERT 100 200", "END", "",
      "FESTWERT PFltSig_numPCorrlnAvrg_C", "   LANGNAME \"平均\"", "   FUNKTION PFltSig", "   EINHEIT_W \"-\"", "   WERT 3", "END"
    ).mkString("\r\n").getBytes("GB2312"))
    val out = MdfFile.printed(DCMreader.main(Array(dcm.getPath)))
    assertEquals(Seq("-----------------------", "PFltSig_tiNormMin_C", "1.5",
      "-----------------------", "PFltSig_numPCorrlnAvrg_C", "3.0"), out.split("\\s+").toSeq)
  }
}
