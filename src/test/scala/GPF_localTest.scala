/*
 * Tests GPF_local from whole runs down to single steps. The companion object builds a synthetic
 * measurement and loads the shipped calibrations with "filelist" pointing at it. It judges a
 * result by its "solution", the lengths of six output arrays and the last correlation ratio, and
 * GPF_WEBTest reuses these helpers. The class runs main and GPFtoolbox on such files, then calls
 * the lookup, filter, state, timing, release, correlation, rounding and signal-list helpers on
 * small maps and arrays.
 */
import java.io.File
import java.nio.file.Files

import MdfFile.{Sig, write}
import com.alibaba.fastjson.{JSON, JSONObject}
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.{HashMap, Map}

object GPF_localTest {
  /**
   * Ratio of measured to modelled differential pressure built into the measurement; checkResult
   * wants the last correlation ratio within 0.1 of it.
   */
  val k = 0.8

  // 70 s at 0.1 s of the signals that check_signal lists and PFltSig_stStMacB1, with the measured
  // differential pressure k times the reference that the code models from flow and temperature
  def measurement(without: String = "", state: Int => Double = i => if (i == 30) 3 else 2): File = {
    // Mass flow 2 + sin(0.1 i) swings between 1 and 3, and the pressure scales with it.
    def mf(i: Int) = 2 + math.sin(i * 0.1)
    def constant(name: String, kind: String, v: Double) = Sig(name, kind, _ => v)
    // Sample i sits at 0.1 i s; a channel named by without is dropped, so a test can remove one
    // required signal.
    write("measurement.dat", 0.1, 700, Seq(
      constant("PFlt_tFilDevB1", "f32", 250),
      Sig("PFlt_mfExhB1", "f32", mf),
      constant("ExhMod_pExhPfilDsB1", "f32", 1000),
      Sig("PFlt_pPFltDiffB1", "f32", i => k * 150 * (250 + 273.15) * mf(i) * 291.73684 / 100000),
      constant("PFltRgn_flgRgnRunng", "bit", 0), constant("B_sa", "bit", 0), constant("PFltLd_dmSotOxdB1", "f32", 0),
      constant("PFlt_flgEngOn", "bit", 1), constant("PFlt_flgDewpPfilB1", "bit", 1), constant("ESC_tiSampling", "f32", 0.1),
      constant("PFltSrv_stCptExch", "u8", 0), constant("PFlt_stActv", "u8", 1), constant("B_kh", "bit", 0),
      Sig("PFltSig_stStMacB1", "u8", state)).filter(_.name != without))
  }

  // The shipped calibrations.json with "filelist" naming mdf
  def calibrations(mdf: File): JSONObject = {
    // The file is read relative to the working directory; put then overwrites "filelist".
    val json = JSON.parseObject(new String(Files.readAllBytes(new File("calibrations.json").toPath)))
    json.put("filelist", mdf.getPath)
    json
  }

  def checkResult(result: JSONObject, mdf: File): Unit = {
    assertEquals("success", result.getString("solution"))
    val reader = new ReaderMdf.MDF(Files.readAllBytes(mdf.toPath))
    reader.getSignalNames()
    // Every channel has 700 records, so this is the length at 0.1 s; the results must hold 97% of
    // it, truncated.
    val len = (reader.get(reader.signalNames(4)).resampleRawData(0.1)._1.length * 0.97).toInt
    for (name <- Seq("PFltSig_vfEgPfilCorrdFildB1", "PFltSig_pDeltaPfilDifRefB1", "PFltSig_pPfilDifRefB1",
      "PFltSig_pPfilDifFildB1", "PFltSig_pDeltaPfilDifFildB1", "PFltSig_ratPCorrlnSnsrHslnCnctnB1"))
      assertEquals(name, len, result.getJSONArray(name).size)
    assertEquals(k, result.getJSONArray("PFltSig_ratPCorrlnSnsrHslnCnctnB1").getDoubleValue(len - 1), 0.1)
  }
}

class GPF_localTest {
  import GPF_local._
  import GPF_localTest._

  @Test def mainWritesSaveGPF(): Unit = {
    val mdf = measurement()
    val dir = mdf.getParentFile
    Files.write(new File(dir, "calibrations.json").toPath, calibrations(mdf).toString.getBytes)
    // main runs with user.dir set to the temporary directory, where calibrations.json was just
    // written and saveGPF.json is expected; finally restores it even if main throws.
    val userDir = System.getProperty("user.dir")
    System.setProperty("user.dir", dir.getPath)
    try main(Array())
    finally System.setProperty("user.dir", userDir)
    checkResult(JSON.parseObject(new String(Files.readAllBytes(new File(dir, "saveGPF.json").toPath))), mdf)
  }

  /**
   * Dropping B_kh or the state signal must mark that name "lose", set "solution" to "loes signal"
   * and leave no ratio array.
   */
  @Test def missingSignalIsReported(): Unit = for (name <- Seq("B_kh", "PFltSig_stStMacB1")) {
    val mdf = measurement(without = name)
    val result = GPFtoolbox(Files.readAllBytes(mdf.toPath), calibrations(mdf))
    assertEquals("lose", result.getString(name))
    assertEquals("loes signal", result.getString("solution"))
    assertNull(result.get("PFltSig_ratPCorrlnSnsrHslnCnctnB1"))
  }

  @Test def traceThatNeverReachesStateThree(): Unit = {
    // State held at 2 never enters 3, yet the result must still pass checkResult.
    val mdf = measurement(state = _ => 2)
    checkResult(GPFtoolbox(Files.readAllBytes(mdf.toPath), calibrations(mdf)), mdf)
  }

  @Test def tableLookup(): Unit = {
    val table = Map("retXData" -> Array(0.0, 100), "retZData" -> Array(1.0, 2))
    // Points (0, 1) and (100, 2): 25 gives 1.25 by interpolation, inputs outside clamp to 1 or 2,
    // and 100/3 must give exactly 1.3333.
    assertEquals(1.25, T_get(table, 25), 0)
    assertEquals(1.3333, T_get(table, 100.0 / 3), 0)
    assertEquals(1.0, T_get(table, -5), 0)
    assertEquals(2.0, T_get(table, 100), 0)
    assertEquals(2.0, T_get(table, 150), 0)
  }

  @Test def filterCoefficientsAndSettling(): Unit = {
    val self = Map[String, Double]("buf" -> 0, "buf1" -> 0, "buf2" -> 0)
    // The first call, with input 1, fills the coefficients, each checked exactly at four decimals;
    // 300 calls with input 5 must bring buf within 0.001 of 5.
    PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self, 1, 1)
    for ((name, value) <- Seq("muldiv" -> 0.6283, "mul2" -> 0.3948, "mul3" -> 0.2480, "facFil1" -> 13.2814,
      "facFil4" -> -25.4117, "facFil3" -> 17.1627, "facFil2" -> -4.0323))
      assertEquals(name, value, self(name), 0)
    for (_ <- 1 to 300) PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self, 5, 1)
    assertEquals(5.0, self("buf"), 0.001)
  }

  @Test def stateMachine(): Unit = {
    val self = Map[String, Double]("state" -> 0, "tiEfcDurn" -> 0, "reset" -> 0, "hold" -> 0)
    // Sets reset and hold in self, steps the machine with 3 as second argument and returns the new
    // state.
    def step(reset: Double, hold: Double, i: Int = 0, flag0: Int = -1) = {
      self("reset") = reset
      self("hold") = hold
      PFLTSIG_CORRLN_STMAC_IMPL_trigger(self, 3, i, flag0)
    }
    // Reset forces 0; plain steps from 0 give 2, and hold gives 1.
    assertEquals(0.0, step(1, 0), 0)
    assertEquals(Seq(2.0, 2, 2), Seq(step(0, 0), step(0, 0), step(0, 0)))
    assertEquals(1.0, step(0, 1), 0)
    assertEquals(2.0, step(0, 0), 0)
    assertEquals(2.0, self("tiEfcDurn"), 0)
    // After the hold tiEfcDurn is 2; two more steps give 2 then 3, and the step leaving 3 returns
    // 2 with tiEfcDurn cleared.
    assertEquals(Seq(2.0, 3, 2), Seq(step(0, 0), step(0, 0), step(0, 0)))
    assertEquals(0.0, self("tiEfcDurn"), 0)
    assertEquals(0.0, step(1, 0), 0)
    self("state") = 2
    self("tiEfcDurn") = 5
    // With i equal to flag0, a step in state 2 sets tiEfcDurn to 1 instead of counting on from 5.
    assertEquals(2.0, step(0, 0, i = 7, flag0 = 7), 0)
    assertEquals(1.0, self("tiEfcDurn"), 0)
    self("state") = 3
    assertEquals(0.0, step(0, 1), 0)
  }

  @Test def bitAndTimingRules(): Unit = {
    // 125 is binary 1111101: mask 9 finds both bits set and gives 0, mask 2 finds its bit clear
    // and gives 1, mask 0 gives 0.
    assertEquals(0.0, SRV_TSTBITMASK_U16_out(125, 9), 0)
    assertEquals(1.0, SRV_TSTBITMASK_U16_out(125, 2), 0)
    assertEquals(0.0, SRV_TSTBITMASK_U16_out(125, 0), 0)
    // Both bounds count as inside.
    assertEquals(Seq(true, true, false, false), Seq(0.0, 10, -1, 11).map(CLOSEDINTERVAL_S16_out(0, _, 10)))
    val engine = Array(0.0, 1, 1, 1, 1, 0, 1)
    // Only index 4 is true: the flag has been 1 since index 1; the 0 at 5 clears it, and at 6 it
    // has just returned.
    assertEquals(Seq(false, false, true, false, false), Seq(2, 3, 4, 5, 6).map(TURNONDELAY_U16_compute(engine, _, 3)))
    val flag = Array(0.6, 0.4, 0.6, 1, 0)
    // Only 0.4 to 0.6 at index 2 is an edge; 0.6 to 1 is not, and index 0, with no earlier sample,
    // gives false.
    assertEquals(Seq(false, false, true, false, false), (0 until 5).map(EDGERISING_U8_compute(flag, _)))
  }

  @Test def releaseConditionBits(): Unit = {
    val calibration = Map("PFltSig_tiNormMin_C" -> 0.2, "PFltSig_dvfEgPfilFildMinB1_C" -> 0.0,
      "PFltSig_dvfEgPfilFildMaxB1_C" -> 32767.0, "PFltSig_vfEgPfilFildMinB1_C" -> 0.0,
      "PFltSig_vfEgPfilFildMaxB1_C" -> 1000.0, "PFltSig_dmSotOxdMax_C" -> 1.0)
    // Fills four samples of each input with a passing value, changes sample 3 only, runs the check
    // there and returns its status word.
    def status(change: (String, Double)*): Double = {
      val signals = HashMap[String, Array[Double]]()
      for ((name, value) <- Seq("PFltSig_vfEgPfilCorrdFildB1" -> 2.3, "PFlt_flgEngOn" -> 1.0, "B_kh" -> 0.0, "B_sa" -> 0.0,
        "PFlt_flgDewpPfilB1" -> 1.0, "PFltRgn_flgRgnRunng" -> 1.0, "PFltLd_dmSotOxdB1" -> 0.5,
        "PFltSig_dvfEgPfilFildB1" -> 0.0, "PFltSig_dvfEgPfilFildAbsltB1" -> 0.0, "PFltSig_stRelsCondMonB1" -> 0.0))
        signals(name) = Array.fill(4)(value)
      for ((name, value) <- change) signals(name)(3) = value
      PFltSig_RelsPCorrln_Proc(signals, calibration, 3)
      signals("PFltSig_stRelsCondMonB1")(3)
    }
    // All passing gives 127, bits 0 to 6; each failure clears one: B_kh 2, B_sa 4, flow above 1000
    // 8, dew-point flag 16, soot oxidation above 1 32 (only while regeneration runs), engine off
    // 64.
    assertEquals(127.0, status(), 0)
    assertEquals(125.0, status("B_kh" -> 1), 0)
    assertEquals(123.0, status("B_sa" -> 1), 0)
    assertEquals(119.0, status("PFltSig_vfEgPfilCorrdFildB1" -> 1001), 0)
    assertEquals(111.0, status("PFlt_flgDewpPfilB1" -> 0), 0)
    assertEquals(95.0, status("PFltLd_dmSotOxdB1" -> 2), 0)
    assertEquals(127.0, status("PFltLd_dmSotOxdB1" -> 2, "PFltRgn_flgRgnRunng" -> 0), 0)
    assertEquals(63.0, status("PFlt_flgEngOn" -> 0), 0)
  }

  @Test def correlationComputeEvalReset(): Unit = {
    val self = Map[String, Double]("facCrssCorrln" -> 0, "facSelfCorrln" -> 0, "flgCorrlnSuc" -> 0, "ratCorrlnBuf1" -> 0, "ratCorrlnBuf2" -> 0)
    PFLTSIG__NORMKKFCLS_IMPL_reset(self)
    PFLTSIG__NORMKKFCLS_IMPL_compute(self, 0.2, 0.25)
    // Cross term 0.2 * 0.25 + 0.4 * 0.5 = 0.25, self term 0.25² + 0.5² = 0.3125.
    PFLTSIG__NORMKKFCLS_IMPL_compute(self, 0.4, 0.5)
    assertEquals(0.25, self("facCrssCorrln"), 0)
    assertEquals(0.3125, self("facSelfCorrln"), 0)
    // The normed value stays 0 until eval, which gives 0.25 / 0.3125 = 0.8 and sets the success
    // flag.
    assertEquals(0.0, PFLTSIG__NORMKKFCLS_IMPL_KKF_norm(self), 0)
    PFLTSIG__NORMKKFCLS_IMPL_eval(self)
    assertEquals(0.8, PFLTSIG__NORMKKFCLS_IMPL_KKF_norm(self), 0)
    assertEquals(1.0, PFLTSIG__NORMKKFCLS_IMPL_flgCorrlnSuc(self), 0)
    PFLTSIG__NORMKKFCLS_IMPL_reset(self)
    // eval after reset clears the success flag but leaves the normed value at 0.8.
    PFLTSIG__NORMKKFCLS_IMPL_eval(self)
    assertEquals(0.0, PFLTSIG__NORMKKFCLS_IMPL_flgCorrlnSuc(self), 0)
    assertEquals(0.8, PFLTSIG__NORMKKFCLS_IMPL_KKF_norm(self), 0)
  }

  // Cycles of states 2, 2, 3 from sample 2 on give rising edges of correlation success at 4, 7, 10 and 13 with
  // the ratios 0.6 to 0.9; only the fourth edge finds 3 stored ratios before its own, and averages the last 3.
  @Test def averageOfStoredRatios(): Unit = {
    val ratios = Seq(0.6, 0.7, 0.8, 0.9)
    val signals = HashMap[String, Array[Double]]()
    for (name <- Seq("PFltSig_pDeltaPfilDifRefB1", "PFltSig_pDeltaPfilDifFildB1", "PFltSig_ratPCorrlnActB1",
      "PFltSig_flgPCorrlnSucActB1", "PFltSig_cntPCorrlnFieB1", "PFltSig_flgPCorrlnSucB1", "PFltSig_ratPCorrlnB1",
      "PFltSig_ratPCorrlnSnsrHslnCnctnB1", "PFltSig_flgPCorrlnSnsrHslnCnctnB1", "PFltSig_vfSqEgPfilCorrdFildB1", "PFlt_tFilDevB1"))
      signals(name) = new Array[Double](14)
    signals("PFltSig_vfEgPfilCorrdFildB1") = Array.tabulate(14)(_.toDouble)
    signals("PFltSig_pPfilDifRefB1") = Array.tabulate(14)(_.toDouble)
    // Filtered pressure rises 0.6 per sample over samples 2 to 4, 0.7 over 5 to 7 and so on, while
    // reference and flow rise 1, so each cycle yields its ratio.
    signals("PFltSig_pPfilDifFildB1") = Array.tabulate(14)(i => (2 to i).map(j => ratios((j - 2) / 3)).sum)
    signals("PFltSig_stStMacB1") = Array.tabulate(14)(i => if (i > 1 && (i - 2) % 3 == 2) 3.0 else 2.0)
    val calibration = Map("PFltSig_facPDeltaPfilRefCorrB1_C" -> 0.0, "PPfilDif_ratPCorrlnThdDual_C" -> 0.0,
      "PFltSig_numPCorrlnAvrg_C" -> 3.0, "PFltSig_numPCorrlnAvrgDiag_C" -> 5.0, "PFltSig_ratPCorrlnMinDiag_C" -> 0.5)
    val correlation = Map[String, Double]("facCrssCorrln" -> 0, "facSelfCorrln" -> 0, "flgCorrlnSuc" -> 0, "ratCorrlnBuf1" -> 0, "ratCorrlnBuf2" -> 0)
    val stored = new Array[Double](10)
    for (i <- 2 until 14)
      // The table gives 1 at any input; stored carries ratios from call to call.
      PFltSig_PCorrln_Proc(signals, Map("retXData" -> Array(0.0, 1), "retZData" -> Array(1.0, 1)), calibration, correlation, stored, i)
    assertArrayEquals(ratios.toArray, Array(4, 7, 10, 13).map(signals("PFltSig_ratPCorrlnActB1")(_)), 1e-9)
    assertEquals(Seq(13), (2 until 14).filter(signals("PFltSig_flgPCorrlnSucB1")(_) == 1))
    // (0.7 + 0.8 + 0.9) / 3 = 0.8.
    assertEquals(0.8, signals("PFltSig_ratPCorrlnB1")(13), 1e-9)
  }

  @Test def threeSignificantDigits(): Unit = {
    val values = Array(9.87654, 9.87654, 1.23456, -1.23456, 0.0012345, 123.456, 12.345, 0, 1.0e-5) ++ Array.fill(12)(5.5555)
    val out = MdfFile.printed(three_d(values, values.length))
    // The first two stay as given. Later ones are cut to three significant digits without rounding
    // up, so 5.5555 gives 5.55 and 12.345 gives 12.3. The exception is 1.0e-5, which stays and is
    // the only value printed.
    assertArrayEquals(Array(9.87654, 9.87654, 1.23, -1.23, 0.00123, 123, 12.3, 0, 1.0e-5, 5.55), values.take(10), 1e-12)
    assertEquals("1.0E-5", out.trim)
  }

  @Test def requiredSignals(): Unit = {
    val present = List("PFlt_tFilDevB1", "PFlt_pPFltDiffB1", "PFlt_mfExhB1", "ExhMod_pExhPfilDsB1", "PFltRgn_flgRgnRunng",
      "B_sa", "PFltLd_dmSotOxdB1", "PFlt_flgEngOn", "PFlt_flgDewpPfilB1", "ESC_tiSampling", "PFltSrv_stCptExch", "PFlt_stActv",
      "PFltSig_stStMacB1")
    val checked = check_signal("other" :: present)
    // One entry per required signal: the 13 present plus B_kh, the only one false; the extra
    // "other" gets none.
    assertEquals(14, checked.size)
    assertEquals(Seq("B_kh"), checked.filter(!_._2).keys.toSeq)
  }
}
