/*
 * Runs GPF_WEB.main on a web.json holding the shipped calibrations, whose "filelist" names a
 * generated measurement, and checks the last printed line as the result object.
 */
import java.io.File
import java.nio.file.Files

import GPF_localTest.{calibrations, checkResult, measurement}
import com.alibaba.fastjson.JSON
import org.junit.Test

class GPF_WEBTest {
  @Test def mainPrintsTheResult(): Unit = {
    val mdf = measurement()
    val calibrationFile = new File(mdf.getParentFile, "web.json")
    Files.write(calibrationFile.toPath, calibrations(mdf).toString.getBytes)
    val out = MdfFile.printed(GPF_WEB.main(Array(calibrationFile.getPath))).trim.split("\n")
    checkResult(JSON.parseObject(out.last), mdf)
  }
}
