/*
 * Replays a multi-stage signal calculation offline. main loads a JSON calibration file and one
 * measurement file, GPFtoolbox resamples the channels to a 0.1 step and walks them sample by
 * sample, and main writes selected traces back as JSON. The work runs as four passes, in order,
 * each over the whole range: flow conditioning with third-order filtering, a bit-coded condition
 * word, a four-state machine driven by reset and hold masks, and a normalized cross-correlation of
 * measured against modelled difference changes, averaged on rising edges of its success flag. The
 * passes share arrays through maps keyed by signal name. Filter, state-machine and correlation
 * state live in Map[String,Double] objects updated in place across calls, which works because the
 * wildcard import of scala.collection.mutable makes Map mutable.
 */
import java.io.{DataInputStream, File, FileInputStream, PrintWriter}
import ReaderMdf._
import com.alibaba.fastjson.{JSON, JSONArray, JSONObject}

import scala.collection.mutable._
import scala.util.matching.Regex

/**
 * The object holds no fields: each GPFtoolbox call builds its own maps and filter states, so
 * separate runs share no data.
 */
object GPF_local {

  /**
   * Reads calibrations.json from the working directory and takes its "filelist" entry as the path
   * of a single measurement file. The file's bytes go to GPFtoolbox, and the returned JSONObject
   * is written to saveGPF.json in the same directory, replacing any earlier file.
   */
  def main(args: Array[String]): Unit = {
    val filestr =System.getProperty("user.dir")
    val myFile = new File( filestr+File.separator, "calibrations.json")
    println(myFile)
    println(myFile.getClass)
    val _fis = new FileInputStream(myFile)
    // The buffer size comes from available() on the freshly opened stream, and readFully then
    // fills exactly that many bytes.
    val _bytes = new Array[Byte](_fis.available())
    new DataInputStream(_fis).readFully(_bytes)
    _fis.close()
    // No charset is given, so the text is decoded with the platform default.
    val jsonstr = new String(_bytes)
    val jsons = JSON.parseObject( jsonstr )
    // filelist is used as one plain string path, so one measurement file is processed per run.
    val paths = jsons.getString("filelist")
    val fis = new FileInputStream( new File(paths))
    val bytes = new Array[Byte]( fis.available() )
    //将 mdf 文件转换成 byte 字节存储
    new DataInputStream(fis).readFully( bytes )
    fis.close()
    val result = GPFtoolbox(bytes,jsons)

    val writer = new PrintWriter(new File(filestr +File.separator, "saveGPF.json" ))
    writer.println(result.toString)
    writer.close()
  }
  /**
   * Returns a JSONObject in one of two forms. Either each missing required channel is marked
   * "lose" next to a failure solution, or the object holds six computed traces and "solution" ->
   * "success". No calculation runs when any channel is missing.
   */
  def GPFtoolbox(bytes:Array[Byte],calibration:JSONObject):JSONObject = {
    val painting = new JSONObject()
    //定标数据导入
    val calibration_C:Map[String,Double] = read_calibrations_C(calibration)
    val PFltSig_rFlowPfilRefB1_T = read_calibrations_T(calibration,"PFltSig_rFlowPfilRefB1_T")
    val PFltSig_ratRFlowEgB1_T = read_calibrations_T(calibration,"PFltSig_ratRFlowEgB1_T")
    //mdf信号读取
    val mdf = new MDF(bytes)
    mdf.getSignalNames()
    var temp_value = mdf.get(mdf.signalNames(4))
    val resampled_temp_value = temp_value.resampleRawData(0.1)
    // The fifth channel name sets the common length: its resampled sample count times 0.97,
    // truncated. Example: 1000 resampled samples give len 970, and the passes cover indices 2 to
    // 969. Every channel read below is indexed up to len-1, so each must resample to at least len
    // samples.
    val len = (resampled_temp_value._1.length*0.97).toInt
    //记录信号是否缺失
    val check_signal_from_mdf = check_signal(mdf.signalNames)
    var lose_flag = false
    // Each missing channel is reported under its own name, so the output lists all of them, not
    // only the first.
    for(i <- check_signal_from_mdf.keys){
      if(check_signal_from_mdf(i) == false){
        lose_flag = true
        painting.put(i,"lose")
      }
    }
    if(lose_flag == true){
      painting.put("solution","loes signal")
    }
    else{
      //数据处理过程

      //---PFltSig_PCdng Part--缓存信号初始化----
      //记录前两个信号的初始值
      //用于 PFltSig_pPfilDifFildB1,PFltSig_vfEgPfilCorrdFildB1,PFltSig_vfSqEgPfilCorrdFildB1 三个信号滤波计算
      // One filter state per signal. The maps persist across samples, so each filter keeps its own
      // history. buf through buf2 must exist before the first call.
      val self_f1: Map[String,Double] = Map(
        "buf" -> 0 , "buf1" -> 0 , "buf2" -> 0 , "buf3"  -> 0,
        "muldiv" -> 0,"max" -> 0,"mul2" -> 0, "mul3" -> 0,
        "mul" -> 0, "fac2divx" -> 0, "fac2divx2" -> 0, "fac2divx3" -> 0,
        "facFil1" -> 0, "facFil3" -> 0, "facFil2" -> 0)
      val self_f2: Map[String,Double] = Map(
        "buf" -> 0 , "buf1" -> 0 , "buf2" -> 0 , "buf3"  -> 0,
        "muldiv" -> 0,"max" -> 0,"mul2" -> 0, "mul3" -> 0,
        "mul" -> 0, "fac2divx" -> 0, "fac2divx2" -> 0, "fac2divx3" -> 0,
        "facFil1" -> 0, "facFil3" -> 0, "facFil2" -> 0)
      val self_f3: Map[String,Double] = Map(
        "buf" -> 0 , "buf1" -> 0 , "buf2" -> 0 , "buf3"  -> 0,
        "muldiv" -> 0,"max" -> 0,"mul2" -> 0, "mul3" -> 0,
        "mul" -> 0, "fac2divx" -> 0, "fac2divx2" -> 0, "fac2divx3" -> 0,
        "facFil1" -> 0, "facFil3" -> 0, "facFil2" -> 0)
      val self_f1_rec = new HashMap[String,Array[Double]]()
      var buf_rec = new Array[Double](len)
      self_f1_rec += ("buf_rec"->buf_rec)
      var buf_rec1 = new Array[Double](len)
      self_f1_rec += ("buf_rec1"->buf_rec1)
      var buf_rec2 = new Array[Double](len)
      self_f1_rec += ("buf_rec2"->buf_rec2)
      var buf_rec3 = new Array[Double](len)
      self_f1_rec += ("buf_rec3"->buf_rec3)
      var max = new Array[Double](len)
      self_f1_rec += ("max"->max)
      var muldiv = new Array[Double](len)
      self_f1_rec += ("muldiv"->muldiv)
      var mul2 = new Array[Double](len)
      self_f1_rec += ("mul2"->mul2)
      var mul3 = new Array[Double](len)
      self_f1_rec += ("mul3"->mul3)
      var mul = new Array[Double](len)
      self_f1_rec += ("mul"->mul)
      var fac2divx = new Array[Double](len)
      self_f1_rec += ("fac2divx"->fac2divx)
      var fac2divx2 = new Array[Double](len)
      self_f1_rec += ("fac2divx2"->fac2divx2)
      var fac2divx3 = new Array[Double](len)
      self_f1_rec += ("fac2divx3"->fac2divx3)
      var facFil1 = new Array[Double](len)
      self_f1_rec += ("facFil1"->facFil1)
      var facFil3 = new Array[Double](len)
      self_f1_rec += ("facFil3"->facFil3)
      var facFil2 = new Array[Double](len)
      self_f1_rec += ("facFil2"->facFil2)
      var self_f2_rec = new HashMap[String,Array[Double]]()
      var self_f3_rec = new HashMap[String,Array[Double]]()
      // Each stage map holds the arrays themselves, so a write through one map is seen through
      // every other map that holds the same array.
      var PCdng = new HashMap[String,Array[Double]]()
      //mdf读取信号
      temp_value = mdf.get("PFlt_tFilDevB1")
      // Only the second element of each resampled pair is used from here on.
      var PFlt_tFilDevB1 = temp_value.resampleRawData(0.1)._2
      PCdng += ("PFlt_tFilDevB1"->PFlt_tFilDevB1)
      temp_value = mdf.get("PFlt_mfExhB1")
      var PFlt_mfExhB1 = temp_value.resampleRawData(0.1)._2
      PCdng += ("PFlt_mfExhB1"->PFlt_mfExhB1)
      temp_value = mdf.get("ExhMod_pExhPfilDsB1")
      var ExhMod_pExhPfilDsB1 = temp_value.resampleRawData(0.1)._2
      PCdng += ("ExhMod_pExhPfilDsB1"->ExhMod_pExhPfilDsB1)
      temp_value = mdf.get("PFlt_pPFltDiffB1")
      var PFlt_pPFltDiffB1 = temp_value.resampleRawData(0.1)._2
      PCdng += ("PFlt_pPFltDiffB1"->PFlt_pPFltDiffB1)
      //定义计算过程信号值
      var PFltSig_pPfilDifFildB1 = new Array[Double](len)
      var PFltSig_vfEgPfilCorrdFildB1 = new Array[Double](len)
      var PFltSig_vfSqEgPfilCorrdFildB1 = new Array[Double](len)
      var PFltSig_vfEgPfilB1 = new Array[Double](len)
      var PFltSig_vfSqEgPfilCorrdB1 = new Array[Double](len)
      var PFltSig_vfEgPfilCorrdB1 = new Array[Double](len)
      var PFltSig_tEgPfilLimdB1 = new Array[Double](len)
      var PFltSig_ratRFlowEgB1 = new Array[Double](len)
      PCdng += ("PFltSig_pPfilDifFildB1"->PFltSig_pPfilDifFildB1)
      PCdng += ("PFltSig_vfEgPfilCorrdFildB1"->PFltSig_vfEgPfilCorrdFildB1)
      PCdng += ("PFltSig_vfSqEgPfilCorrdFildB1"->PFltSig_vfSqEgPfilCorrdFildB1)
      PCdng += ("PFltSig_vfSqEgPfilCorrdB1"->PFltSig_vfSqEgPfilCorrdB1)
      PCdng += ("PFltSig_vfEgPfilCorrdB1"->PFltSig_vfEgPfilCorrdB1)
      PCdng += ("PFltSig_tEgPfilLimdB1"->PFltSig_tEgPfilLimdB1)
      PCdng += ("PFltSig_vfEgPfilB1"->PFltSig_vfEgPfilB1)
      PCdng += ("PFltSig_ratRFlowEgB1"->PFltSig_ratRFlowEgB1)

      //---PFltSig_RelsPCorrln Part--缓存信号初始化----
      var RelsPCorrln = new HashMap[String,Array[Double]]()
      // This is the same array object as in PCdng, so this stage reads the filtered flow that the
      // first pass wrote.
      RelsPCorrln += ("PFltSig_vfEgPfilCorrdFildB1"->PFltSig_vfEgPfilCorrdFildB1)//来自 PCdng 的 PFltSig_vfEgPfilCorrdFildB1
      //mdf读取信号
      temp_value = mdf.get("PFltRgn_flgRgnRunng")
      var PFltRgn_flgRgnRunng = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("PFltRgn_flgRgnRunng"->PFltRgn_flgRgnRunng)
      temp_value = mdf.get("PFltLd_dmSotOxdB1")
      var PFltLd_dmSotOxdB1 = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("PFltLd_dmSotOxdB1"->PFltLd_dmSotOxdB1)
      temp_value = mdf.get("PFlt_stActv")
      var PFlt_stActv = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("PFlt_stActv"->PFlt_stActv)
      temp_value = mdf.get("PFlt_flgEngOn")
      var PFlt_flgEngOn = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("PFlt_flgEngOn"->PFlt_flgEngOn)
      temp_value = mdf.get("PFlt_flgDewpPfilB1")
      var PFlt_flgDewpPfilB1 = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("PFlt_flgDewpPfilB1"->PFlt_flgDewpPfilB1)
      temp_value = mdf.get("ESC_tiSampling")
      var ESC_tiSampling = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("ESC_tiSampling"->ESC_tiSampling)
      temp_value = mdf.get("B_kh")
      var B_kh = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("B_kh"->B_kh)
      temp_value = mdf.get("B_sa")
      var B_sa = temp_value.resampleRawData(0.1)._2
      RelsPCorrln += ("B_sa"->B_sa)
      //定义计算过程信号值
      var PFltSig_stRelsCondMonB1 = new Array[Double](len)
      var PFltSig_dvfEgPfilFildB1 = new Array[Double](len)
      RelsPCorrln += ("PFltSig_stRelsCondMonB1"->PFltSig_stRelsCondMonB1)
      RelsPCorrln += ("PFltSig_dvfEgPfilFildB1"->PFltSig_dvfEgPfilFildB1)
      var PFltSig_dvfEgPfilFildAbsltB1 = new Array[Double](len)
      RelsPCorrln += ("PFltSig_dvfEgPfilFildAbsltB1"->PFltSig_dvfEgPfilFildAbsltB1)

      //---PFltSig_Coorr Part--缓存信号初始化----
      var Coorr = new HashMap[String,Array[Double]]()
      var PFltSig_stStMacB1 = new Array[Double](len)
      Coorr += ("PFltSig_stStMacB1"->PFltSig_stStMacB1)
      //定义计算过程信号值
      var PFltSig_stRstCrssCorrlnB1 = new Array[Double](len)
      Coorr += ("PFltSig_stRstCrssCorrlnB1"->PFltSig_stRstCrssCorrlnB1)
      var PFltSig_StMacPBasdB1_tiEfcDurn = new Array[Double](len) //需要存储tiEfcDurn
      Coorr += ("PFltSig_StMacPBasdB1.tiEfcDurn"->PFltSig_StMacPBasdB1_tiEfcDurn)
      var PFltSig_StMacPBasdB1_State = new Array[Double](len) //需要存储State
      Coorr += ("PFltSig_StMacPBasdB1.State"->PFltSig_StMacPBasdB1_State)
      var PFltSig_StMacPBasdB1_sm = new Array[Double](len) //需要存储 sm
      Coorr += ("PFltSig_StMacPBasdB1.sm"->PFltSig_StMacPBasdB1_sm)
      var PFltSig_StMacPBasdB1_Reset =  new Array[Double](len)
      Coorr += ("PFltSig_StMacPBasdB1.Reset"->PFltSig_StMacPBasdB1_Reset)
      var PFltSig_StMacPBasdB1_Hold = new Array[Double](len)
      Coorr += ("PFltSig_StMacPBasdB1.Hold"->PFltSig_StMacPBasdB1_Hold)
      var PFltSig_stHaltCrssCorrlnB1 = new Array[Double](len)
      Coorr += ("PFltSig_stHaltCrssCorrlnB1"->PFltSig_stHaltCrssCorrlnB1)
      Coorr += ("PFlt_stActv"->PFlt_stActv)
      //来自 PFltSig_RelsPCorrln 的 PFltSig_stRelsCondMonB1
      Coorr += ("PFltSig_stRelsCondMonB1"->PFltSig_stRelsCondMonB1)
      //CORRLN_STMAC_IMPL_R32_TRIGGER 函数需要保存的 self 信息
      // Held across samples by the state machine. reset and hold are overwritten each sample
      // before the trigger runs.
      val PFLTSIG_CORRLN_STMAC_IMPL: Map[String,Double] = Map("state" -> 0, "tiEfcDurn" -> 0, "reset" -> 0, "hold" -> 0)

      //---PFltSig_PCorrln Part--缓存信号初始化----
      var PCorrln = new HashMap[String,Array[Double]]()
      var PFltSig_ratPCorrlnSnsrHslnCnctnB1 = new Array[Double](len)
      PCorrln += ("PFltSig_ratPCorrlnSnsrHslnCnctnB1"->PFltSig_ratPCorrlnSnsrHslnCnctnB1)
      var PFltSig_ratPCorrlnB1 = new Array[Double](len)
      PCorrln += ("PFltSig_ratPCorrlnB1"->PFltSig_ratPCorrlnB1)
      var PFltSig_flgPCorrlnSucB1 = new Array[Double](len)
      PCorrln += ("PFltSig_flgPCorrlnSucB1"->PFltSig_flgPCorrlnSucB1)
      var PFltSig_flgPCorrlnSnsrHslnCnctnB1 = new Array[Double](len)
      PCorrln += ("PFltSig_flgPCorrlnSnsrHslnCnctnB1"->PFltSig_flgPCorrlnSnsrHslnCnctnB1)
      var PFltSig_ratPCorrlnActB1 = new Array[Double](len)
      PCorrln += ("PFltSig_ratPCorrlnActB1"->PFltSig_ratPCorrlnActB1)
      var PFltSig_pPfilDifRefB1 = new Array[Double](len)
      PCorrln += ("PFltSig_pPfilDifRefB1"->PFltSig_pPfilDifRefB1)
      var PFltSig_pDeltaPfilDifRefB1 = new Array[Double](len)
      PCorrln += ("PFltSig_pDeltaPfilDifRefB1"->PFltSig_pDeltaPfilDifRefB1)
      var PFltSig_pDeltaPfilDifFildB1 = new Array[Double](len)
      PCorrln += ("PFltSig_pDeltaPfilDifFildB1"->PFltSig_pDeltaPfilDifFildB1)
      var PFltSig_flgPCorrlnSucActB1 = new Array[Double](len)
      PCorrln += ("PFltSig_flgPCorrlnSucActB1" -> PFltSig_flgPCorrlnSucActB1)
      var PFltSig_cntPCorrlnFieB1 = new Array[Double](len)
      // The count of ratios stored in PFltSig_ratPCorrFieB1 starts at 0, is carried from sample to
      // sample and stops at 10; the fill checks below compare it with the averaging counts.
      for(i <- 0 to len-1){PFltSig_cntPCorrlnFieB1(i) = 0 }
      PCorrln += ("PFltSig_cntPCorrlnFieB1"->PFltSig_cntPCorrlnFieB1)
      temp_value = mdf.get("PFltSrv_stCptExch")
      var PFltSrv_stCptExch = temp_value.resampleRawData(0.1)._2
      PCorrln += ("PFltSrv_stCptExch"->PFltSrv_stCptExch)
      PCorrln += ("PFltSig_vfSqEgPfilCorrdFildB1"->PFltSig_vfSqEgPfilCorrdFildB1)//来自PCdng
      PCorrln += ("PFltSig_vfEgPfilCorrdFildB1"->PFltSig_vfEgPfilCorrdFildB1)//来自PCdng
      PCorrln += ("PFltSig_stStMacB1"->PFltSig_stStMacB1)//来自 Coorr
      PCorrln += ("PFltSig_pPfilDifFildB1"->PFltSig_pPfilDifFildB1)//来自 PCdng
      PCorrln += ("PFlt_tFilDevB1"->PFlt_tFilDevB1)
      PCorrln += ("PFlt_stActv"->PFlt_stActv)
      //PFLTSIG__NORMKKFCLS_IMPL_R32 需要保存的变量名
      val PFltSig_normKKFClsB1: Map[String,Double] = {
        Map("facCrssCorrln" -> 0,
          "facSelfCorrln" -> 0,
          "flgCorrlnSuc" -> 0,
          "ratCorrlnBuf1" -> 0,
          "ratCorrlnBuf2" -> 0
        )
      }
      // Ten-slot history of correlation ratios with the newest at index 0. It lives for the whole
      // run and is shifted on each rising edge of the success pulse in PFltSig_PCorrln_Proc.
      val PFltSig_ratPCorrFieB1 = new  Array[Double](10)

      var G = 0 //标记变量G，为stStMacB1第一次等于3的时刻
      // The Coorr and PCorrln maps keep the array allocated for PFltSig_stStMacB1 further up, so
      // the state machine fills that array. This measured trace only feeds G, which lies past the
      // last sample when the trace holds no 3.
      temp_value = mdf.get("PFltSig_stStMacB1")
      PFltSig_stStMacB1 =  temp_value.resampleRawData(0.1)._2
      G = getFirstStateThree(PFltSig_stStMacB1)

      //开始计算
      for(i <- 2 to len-1 ) {
        PFltSig_PCdng_Proc(PCdng,self_f1,self_f2,self_f3,calibration_C,PFltSig_ratRFlowEgB1_T,i)
      }
      for(i <- 2 to len-1 ) {
        PFltSig_RelsPCorrln_Proc(RelsPCorrln,calibration_C,i)
      }
      for(i <- 2 to len-1 ) {
        PFltSig_Coorr_Proc(Coorr,PFLTSIG_CORRLN_STMAC_IMPL,calibration_C,PFltSig_rFlowPfilRefB1_T,i,G)
      }
      for(i <- 2 to len-1 ) {
        PFltSig_PCorrln_Proc(PCorrln,PFltSig_rFlowPfilRefB1_T,calibration_C,PFltSig_normKKFClsB1,PFltSig_ratPCorrFieB1,i)
      }
      // Only these six traces are returned; the other arrays are dropped together with the maps.
      painting.put("PFltSig_vfEgPfilCorrdFildB1",PCdng("PFltSig_vfEgPfilCorrdFildB1"))
      painting.put("PFltSig_pDeltaPfilDifRefB1",PCorrln("PFltSig_pDeltaPfilDifRefB1"))
      painting.put("PFltSig_pPfilDifRefB1",PCorrln("PFltSig_pPfilDifRefB1"))
      painting.put("PFltSig_pPfilDifFildB1",PCorrln("PFltSig_pPfilDifFildB1"))
      painting.put("PFltSig_pDeltaPfilDifFildB1",PCorrln("PFltSig_pDeltaPfilDifFildB1"))
      painting.put("PFltSig_ratPCorrlnSnsrHslnCnctnB1",PCorrln("PFltSig_ratPCorrlnSnsrHslnCnctnB1"))
      painting.put("solution","success")
    }
    painting
  }
  /**
   * Writes two pairs of arrays as one JSON object to a fixed absolute path, overwriting it. The t_
   * keys carry the first two arguments and the plain keys the last two.
   */
  def jsonToExcel(t0:Array[Double],t1:Array[Double],s:Array[Double],s1:Array[Double]) {
    val checkJson = new JSONObject()
    checkJson.put("t_PFltSig_pPfilDifRefB1", t0)
    checkJson.put("t_PFltSig_vfEgPfilCorrdFildB1", t1)
    checkJson.put("PFltSig_pPfilDifRefB1", s)
    checkJson.put("PFltSig_vfEgPfilCorrdFildB1", s1)
    val writer = new PrintWriter(new File("h:\\Scala\\jsonToExcel\\checkJson.json"))
    writer.println(checkJson.toString)
    writer.close()
  }
  /**
   * Same as jsonToExcel, with one target and one slave array written to a different fixed path.
   */
  def jsonToPaint(t:Array[Double],s:Array[Double]){
    val checkJson = new JSONObject()
    checkJson.put("target",t)
    checkJson.put("slave",s)
    val writer = new PrintWriter(new File("H:\\Scala\\first\\data\\checkJson.json"))
    writer.println(checkJson.toString)
    writer.close()
  }
  //将非零数据截取为三位有效数字
  def three_d(longNumber:Array[Double],len:Int) {
    var flag = true
    val pattern = new Regex("([1-9]\\.\\d\\d)|(0\\.(0?)+\\d{3})|([1-9]\\d\\d+)|([1-9]\\d\\.\\d)")
    // Reading index 20 needs an array of at least 21 elements, even though this value is
    // overwritten before use.
    var num1 = longNumber(20)
    var sgn = num1.signum
    var str1 = num1.toString
    var data = 0.00
    for(i <-2 to len-1) {
      if (longNumber(i) == 0) flag = false else flag = true
      if (flag == true) {
        num1 = longNumber(i)
        sgn = num1.signum
        str1 = num1.toString
        try {
          data = (pattern findFirstIn str1).mkString(",").toDouble
          longNumber(i) = data * sgn
        } catch {
          case e: NumberFormatException => {
            println(str1)
          }
        }
      }
    }
  }
  //PFltSig_PCdng_Proc 子函数 PACKAGE_PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_CALC
  def PFltSig_PCdng_Proc(PCdng:Map[String,Array[Double]],self_f1:Map[String,Double],self_f2:Map[String,Double],self_f3:Map[String,Double],calibration_C:Map[String,Double],PFltSig_ratRFlowEgB1_T:Map[String,Array[Double]],i:Int): Unit ={
    //计算精度 2 位数
    var precision_int = 1.00
    // For sample i this computes the limited temperature, the table flow ratio, the volume flow
    // and its two corrected forms, then advances the three filters. All results go into PCdng
    // arrays at index i.
    var t1real32 = 0.01
    var vfEgPfilB1 = 0.01

    // The device temperature is floored at 1. It must be written before the table lookup and the
    // flow calculation, which both read it.
    if(PCdng("PFlt_tFilDevB1")(i) >1){
      PCdng("PFltSig_tEgPfilLimdB1")(i) = PCdng("PFlt_tFilDevB1")(i)
    }else{
      PCdng("PFltSig_tEgPfilLimdB1")(i) = 1
    }
    PCdng("PFltSig_ratRFlowEgB1")(i) = T_get(PFltSig_ratRFlowEgB1_T,PCdng("PFltSig_tEgPfilLimdB1")(i))
    // Flooring keeps three decimals: 0.12345 becomes floor(123.45)/1000 = 0.123, while -0.1234
    // moves down to -0.124.
    precision_int = 1000*PCdng("PFltSig_ratRFlowEgB1")(i)
    PCdng("PFltSig_ratRFlowEgB1")(i) = (Math floor(precision_int))/1000

    // The pressure is rounded to three decimals through its %.3f text and scaled by 100. The
    // second term is multiplied by 0, so PFlt_pPFltDiffB1 never changes t1real32.
    t1real32 = ((((PCdng("ExhMod_pExhPfilDsB1")(i))formatted("%.3f")).toDouble)*100+0*(((PCdng("PFlt_pPFltDiffB1")(i))formatted("%.3f")).toDouble))
    // The divisor is never below 32540. Example: pressure 400 gives t1real32 = 40000; with
    // temperature 300 and mass flow 100 the flow is 573.15*100*291.73684/40000 = 418.0224, floored
    // to 418.02.
    if(t1real32>32540){
      vfEgPfilB1 = ((PCdng("PFltSig_tEgPfilLimdB1")(i)+273.15)*PCdng("PFlt_mfExhB1")(i)*291.73684)/t1real32
      precision_int = 100*vfEgPfilB1
      vfEgPfilB1 = (Math floor(precision_int))/100
    }else{
      vfEgPfilB1 = ((PCdng("PFltSig_tEgPfilLimdB1")(i)+273.15)*PCdng("PFlt_mfExhB1")(i)*291.73684)/32540
      precision_int = 100*vfEgPfilB1
      vfEgPfilB1 = (Math floor(precision_int))/100
    }

    // The corrected flow is floored to two decimals, while the squared term on the next line keeps
    // full precision.
    PCdng("PFltSig_vfEgPfilCorrdB1")(i) = PCdng("PFltSig_ratRFlowEgB1")(i)*vfEgPfilB1
    precision_int = 100*PCdng("PFltSig_vfEgPfilCorrdB1")(i)
    PCdng("PFltSig_vfEgPfilCorrdB1")(i) = (Math floor(precision_int))/100
    PCdng("PFltSig_vfSqEgPfilCorrdB1")(i) = PCdng("PFlt_mfExhB1")(i)*vfEgPfilB1

    // Each filter owns its state map, so swapping the maps would mix filter histories. The two
    // flow filters use PFltSig_tiFilVfB1_C and the pressure filter uses PFltSig_tiFilPDifB1_C.
    PCdng("PFltSig_vfEgPfilCorrdFildB1")(i) = PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self_f1,PCdng("PFltSig_vfEgPfilCorrdB1")(i),calibration_C("PFltSig_tiFilVfB1_C"))
    PCdng("PFltSig_vfSqEgPfilCorrdFildB1")(i) = PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self_f2,PCdng("PFltSig_vfSqEgPfilCorrdB1")(i),calibration_C("PFltSig_tiFilVfB1_C"))
    PCdng("PFltSig_pPfilDifFildB1")(i) = PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self_f3,PCdng("PFlt_pPFltDiffB1")(i),calibration_C("PFltSig_tiFilPDifB1_C"))

    PCdng("PFltSig_vfEgPfilB1")(i) = vfEgPfilB1
  }
  /**
   * Builds PFltSig_stRelsCondMonB1 for sample i as a sum of distinct powers of two, one bit per
   * condition. It also stores the saturated rate of the filtered flow and its absolute value,
   * which feed bit 3.
   */
  def PFltSig_RelsPCorrln_Proc(RelsCorrln:Map[String,Array[Double]],calibration_C:Map[String,Double],i:Int): Unit ={
    //calibration_C 需要 PFltSig_tiNormMin_C
    var _stRelsCondMonBufB1 = 0.00
    var tiSampling = 1e6
    var turn_result = false
    var old = 0.00
    var _t1real32 = 0.00
    var _flgDvfEgFildB1 = false
    var _flgVfEgPfilB1 = false
    if(i == 0){
      old = 0
    }else{
      old = RelsCorrln("PFltSig_vfEgPfilCorrdFildB1")(i-1)
    }

    // tiSampling*1e-6 is 1, so the rate is just the change from the previous sample times 10: 5.1
    // followed by 5.3 gives 2.0.
    _t1real32 = ((RelsCorrln("PFltSig_vfEgPfilCorrdFildB1")(i)-old)/(tiSampling*1e-6))*10
    // Saturates to the signed 16-bit range [-32768, 32767].
    if(_t1real32>=(-32768)){
      if(_t1real32<=32767) RelsCorrln("PFltSig_dvfEgPfilFildB1")(i) = _t1real32
      else RelsCorrln("PFltSig_dvfEgPfilFildB1")(i) = 32767
    }
    else RelsCorrln("PFltSig_dvfEgPfilFildB1")(i) = (-32768)
    // Both -32768 and -32767 map to 32767, so the absolute value stays within 16 bits.
    if(RelsCorrln("PFltSig_dvfEgPfilFildB1")(i) > (-32767)) {
      RelsCorrln("PFltSig_dvfEgPfilFildAbsltB1")(i) = abs(RelsCorrln("PFltSig_dvfEgPfilFildB1")(i))
    }else RelsCorrln("PFltSig_dvfEgPfilFildAbsltB1")(i) = 32767
    // TURNONDELAY_U16_compute compares PFltSig_tiNormMin_C*10 with sample indices, so the
    // engine-on flag must have been positive for that many previous samples.
    turn_result = TURNONDELAY_U16_compute(RelsCorrln("PFlt_flgEngOn"),i,(calibration_C("PFltSig_tiNormMin_C")*10))
    // Bit 0 is always set. Example: every condition met except B_kh above 0.5 gives 1+4+8+16+32+64
    // = 125.
    _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(0,true)
    if((RelsCorrln("B_kh")(i)>0.5)==true) {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(1,false)
    }else {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(1,true)
    }
    if((RelsCorrln("B_sa")(i)>0.5)==true) {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(2,false)
    }else {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(2,true)
    }
    //calibration_C 需要 PFltSig_dvfEgPfilFildMinB1_C
    //calibration_C 需要 PFltSig_dvfEgPfilFildMaxB1_C
    _flgDvfEgFildB1 = CLOSEDINTERVAL_S16_out(calibration_C("PFltSig_dvfEgPfilFildMinB1_C"),
      RelsCorrln("PFltSig_dvfEgPfilFildAbsltB1")(i),
      calibration_C("PFltSig_dvfEgPfilFildMaxB1_C"))
    _flgVfEgPfilB1 =CLOSEDINTERVAL_S16_out(calibration_C("PFltSig_vfEgPfilFildMinB1_C"),
      RelsCorrln("PFltSig_vfEgPfilCorrdFildB1")(i),
      calibration_C("PFltSig_vfEgPfilFildMaxB1_C"))
    _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(3,_flgDvfEgFildB1&&_flgVfEgPfilB1)
    if((RelsCorrln("PFlt_flgDewpPfilB1")(i)>0.5)==true) {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(4,true)
    }else {
      _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(4,false)
    }
    //calibration_C 需要 PFltSig_dmSotOxdMax_C
    _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(5,!(RelsCorrln("PFltRgn_flgRgnRunng")(i)>0.5) || RelsCorrln("PFltLd_dmSotOxdB1")(i)<=calibration_C("PFltSig_dmSotOxdMax_C"))
    _stRelsCondMonBufB1 += PUTBIT_UNSIGNED_U16_putBit(6,turn_result)
    RelsCorrln("PFltSig_stRelsCondMonB1")(i) = _stRelsCondMonBufB1
  }

  /**
   * Derives reset and hold for sample i from the condition word, then steps the state machine
   * once. The resulting state goes into PFltSig_stStMacB1, the array that PFltSig_PCorrln_Proc
   * reads.
   */
  def PFltSig_Coorr_Proc(Coorr:Map[String,Array[Double]],PFLTSIG_CORRLN_STMAC_IMPL:Map[String,Double],calibration_C:Map[String,Double],PFltSig_rFlowPfilRefB1_T:Map[String,Array[Double]],i:Int,G:Int): Unit ={
    //计算 reset 信号
    Coorr("PFltSig_stRstCrssCorrlnB1")(i) = SRV_TSTBITMASK_U16_out(Coorr("PFltSig_stRelsCondMonB1")(i),calibration_C("PFltSig_stRstCrssCorrlnB1_C"))
    PFLTSIG_CORRLN_STMAC_IMPL("reset") = Coorr("PFltSig_stRstCrssCorrlnB1")(i)
    //计算hold信号
    Coorr("PFltSig_stHaltCrssCorrlnB1")(i) = SRV_TSTBITMASK_U16_out(Coorr("PFltSig_stRelsCondMonB1")(i),calibration_C("PFltSig_stHaltCrssCorrlnB1_C"))
    PFLTSIG_CORRLN_STMAC_IMPL("hold") = Coorr("PFltSig_stHaltCrssCorrlnB1")(i)
    //CORRLN_STMAC_IMPL_R32_TRIGGER 函数结果计算
    Coorr("PFltSig_stStMacB1")(i) = PFLTSIG_CORRLN_STMAC_IMPL_trigger(PFLTSIG_CORRLN_STMAC_IMPL,calibration_C("PFltSig_StMacPBasdB1.tiEfcDurnMin_C")*10,i,G)
  }
  /**
   * Per sample, this builds the modelled difference and takes both sample-to-sample changes. It
   * feeds them to the correlation object according to the state, and on rising edges of the
   * success pulse it averages stored ratios into PFltSig_ratPCorrlnB1.
   */
  def PFltSig_PCorrln_Proc(PCorrln:Map[String,Array[Double]],PFltSig_rFlowPfilRefB1_T:Map[String,Array[Double]],calibration_C:Map[String,Double],PFltSig_normKKFClsB1:Map[String,Double],PFltSig_ratPCorrFieB1:Array[Double],i:Int): Unit ={
    var _ratPCorrlnB1 = 0.00
    var PFltSig_ratPCorrlnB1NVM = 0.00
    var ref_old = 0.00
    var _t1real32 = 0.00
    var _flgPCorrlnB1 = false
    var _flgCorrlnSucB1 = false
    var PFltSig_PCorrln_flgCorrlnB1ER_I = false
    var _flgCorrlnSucFildB1 = false
    var _ratCorrlnBuf = 0.00
    var _cntrPCorrFie = 9
    var _ratCorrlnBufDiag = 0.00

    //参数需要 PFltSig_rFlowPfilRefB1_T
    PCorrln("PFltSig_pPfilDifRefB1")(i) = PCorrln("PFltSig_vfEgPfilCorrdFildB1")(i)*T_get(PFltSig_rFlowPfilRefB1_T,PCorrln("PFlt_tFilDevB1")(i)) + PCorrln("PFltSig_vfSqEgPfilCorrdFildB1")(i)*calibration_C("PFltSig_facPDeltaPfilRefCorrB1_C")

    // The reference just computed is the filtered flow times the table value at the device
    // temperature, plus the filtered squared term times PFltSig_facPDeltaPfilRefCorrB1_C.
    if(i == 0){
      ref_old = 0
    }else{
      ref_old = PCorrln("PFltSig_pPfilDifRefB1")(i-1)
    }
    PCorrln("PFltSig_pDeltaPfilDifRefB1")(i) = PCorrln("PFltSig_pPfilDifRefB1")(i) - ref_old
    if(i == 0){
      ref_old = 0
    }else{
      ref_old = PCorrln("PFltSig_pPfilDifFildB1")(i-1)
    }
    PCorrln("PFltSig_pDeltaPfilDifFildB1")(i) = PCorrln("PFltSig_pPfilDifFildB1")(i) - ref_old
    //PFltSig_normKKFClsB1 计算
    if(PCorrln("PFltSig_stStMacB1")(i) == 2){
      PFLTSIG__NORMKKFCLS_IMPL_compute(PFltSig_normKKFClsB1,PCorrln("PFltSig_pDeltaPfilDifFildB1")(i),PCorrln("PFltSig_pDeltaPfilDifRefB1")(i))
    }
    if(PCorrln("PFltSig_stStMacB1")(i) == 3){
      PFLTSIG__NORMKKFCLS_IMPL_eval(PFltSig_normKKFClsB1)
    }
    if(PCorrln("PFltSig_stStMacB1")(i) == 0){
      PFLTSIG__NORMKKFCLS_IMPL_reset(PFltSig_normKKFClsB1)
    }
    // The reported ratio is ratCorrlnBuf2, which only an evaluation changes, so it keeps its last
    // value through resets.
    _t1real32 = PFLTSIG__NORMKKFCLS_IMPL_KKF_norm(PFltSig_normKKFClsB1)
    if(_t1real32 >= -32768){
      if(_t1real32 <= 32767 ){
        PCorrln("PFltSig_ratPCorrlnActB1")(i) = _t1real32
      }else{
        PCorrln("PFltSig_ratPCorrlnActB1")(i) = 32767
      }
    }else{
      PCorrln("PFltSig_ratPCorrlnActB1")(i) = -32768
    }

    //calibration_C 需要 PPfilDif_ratPCorrlnThdDual_C
    _flgPCorrlnB1 = PCorrln("PFltSig_ratPCorrlnActB1")(i) >= calibration_C("PPfilDif_ratPCorrlnThdDual_C")
    // flgCorrlnSuc can be 1 only on a state-3 sample. State 3 always moves to 2 or 0 on the next
    // call, and both compute and reset clear the flag. So flgPCorrlnSucActB1 is a one-sample pulse
    // whenever the ratio also reaches PPfilDif_ratPCorrlnThdDual_C.
    _flgCorrlnSucB1 = PFLTSIG__NORMKKFCLS_IMPL_flgCorrlnSuc(PFltSig_normKKFClsB1)>0.5
    if((_flgCorrlnSucB1 == true)&&(_flgPCorrlnB1 ==true) ){
      PCorrln("PFltSig_flgPCorrlnSucActB1")(i) = 1
    }else{
      PCorrln("PFltSig_flgPCorrlnSucActB1")(i) = 0
    }
    // A rising edge is a value above 0.5 directly after one at or below 0.5.
    PFltSig_PCorrln_flgCorrlnB1ER_I = EDGERISING_U8_compute(PCorrln("PFltSig_flgPCorrlnSucActB1"),i)
    if((calibration_C("PFltSig_numPCorrlnAvrg_C").toInt == 1)&&(PFltSig_PCorrln_flgCorrlnB1ER_I == true)){

    }else{

      // The fill checks use the count from before this edge, so with PFltSig_numPCorrlnAvrg_C = 3
      // the first average comes on the fourth edge. If the new ratio 0.9 lands in front of 0.8 and
      // 0.7, the mean is 0.8.
      if((calibration_C("PFltSig_numPCorrlnAvrg_C").toInt > 1)&&(PFltSig_PCorrln_flgCorrlnB1ER_I == true)){
        _cntrPCorrFie = 9
        _flgCorrlnSucFildB1 = false
        // Moves slots 0..8 into 1..9, dropping the oldest, before the new ratio goes into slot 0.
        while(_cntrPCorrFie>0){
          PFltSig_ratPCorrFieB1(_cntrPCorrFie) = PFltSig_ratPCorrFieB1(_cntrPCorrFie - 1)
          _cntrPCorrFie = _cntrPCorrFie - 1
        }
        PFltSig_ratPCorrFieB1(0) = PCorrln("PFltSig_ratPCorrlnActB1")(i)
        if(PCorrln("PFltSig_cntPCorrlnFieB1")(i-1)<10){
          PCorrln("PFltSig_cntPCorrlnFieB1")(i) = PCorrln("PFltSig_cntPCorrlnFieB1")(i-1) +1
        }else{
          PCorrln("PFltSig_cntPCorrlnFieB1")(i) = PCorrln("PFltSig_cntPCorrlnFieB1")(i-1)
        }
        //calibration_C 需要 PFltSig_numPCorrlnAvrg_C
        if(PCorrln("PFltSig_cntPCorrlnFieB1")(i-1)>=calibration_C("PFltSig_numPCorrlnAvrg_C")){
          _cntrPCorrFie = 0
          _ratCorrlnBuf = 0
          while(calibration_C("PFltSig_numPCorrlnAvrg_C")>_cntrPCorrFie){
            _ratCorrlnBuf = _ratCorrlnBuf+PFltSig_ratPCorrFieB1(_cntrPCorrFie)*0.001
            _cntrPCorrFie = _cntrPCorrFie + 1
          }
          _ratCorrlnBuf = _ratCorrlnBuf/calibration_C("PFltSig_numPCorrlnAvrg_C")
          _t1real32 = _ratCorrlnBuf*1000;
          if(_t1real32>=(-32768)){
            if(_t1real32<=32767) _ratPCorrlnB1 = _t1real32
            else _ratPCorrlnB1 = 32767
          }
          else _ratPCorrlnB1 = (-32768)
          _flgCorrlnSucFildB1 = true
        }
        //calibration_C 需要 PFltSig_numPCorrlnAvrgDiag_C
        if(PCorrln("PFltSig_cntPCorrlnFieB1")(i-1)>=calibration_C("PFltSig_numPCorrlnAvrgDiag_C")){
          _ratCorrlnBufDiag = 0
          _ratCorrlnBuf = 0
          _cntrPCorrFie = 0
          while(calibration_C("PFltSig_numPCorrlnAvrgDiag_C")>_cntrPCorrFie){
            _ratCorrlnBuf = _ratCorrlnBuf+PFltSig_ratPCorrFieB1(_cntrPCorrFie)*0.001
            _cntrPCorrFie = _cntrPCorrFie + 1
          }
          _ratCorrlnBuf = _ratCorrlnBuf/calibration_C("PFltSig_numPCorrlnAvrgDiag_C")
          _t1real32 = _ratCorrlnBuf*1000;
          if(_t1real32>=(-32768)){
            if(_t1real32<=32767) _ratCorrlnBufDiag = _t1real32
            else _ratCorrlnBufDiag = 32767
          }
          else _ratCorrlnBufDiag = (-32768)
          if(_ratCorrlnBufDiag<calibration_C("PFltSig_ratPCorrlnMinDiag_C")){
            _ratPCorrlnB1 = _ratCorrlnBufDiag
            _flgCorrlnSucFildB1 = true
          }
        }
      }else{
        // Without an edge, the count is carried over and no new ratio is produced.
        _flgCorrlnSucFildB1 = false
        PCorrln("PFltSig_cntPCorrlnFieB1")(i) = PCorrln("PFltSig_cntPCorrlnFieB1")(i-1)
      }
    }
    // _ratPCorrlnB1 stays 0 unless an average was taken.
    if(_flgCorrlnSucFildB1 == true){
      PFltSig_ratPCorrlnB1NVM = _ratPCorrlnB1
    }

    if(_flgCorrlnSucFildB1 == true){
      PCorrln("PFltSig_flgPCorrlnSucB1")(i) = 1
    }
    else{
      PCorrln("PFltSig_flgPCorrlnSucB1")(i) = 0
    }
    // A zero result cannot be told apart from no result, so the previous ratio is kept in both
    // cases. At i = 2 that previous value is the initial 0.
    if(PFltSig_ratPCorrlnB1NVM == 0){
      PCorrln("PFltSig_ratPCorrlnB1")(i) = PCorrln("PFltSig_ratPCorrlnB1")(i-1)
    }
    else{
      PCorrln("PFltSig_ratPCorrlnB1")(i) =PFltSig_ratPCorrlnB1NVM
    }
    // These outputs mirror the current ratio and the evaluation flag directly, without the
    // averaging.
    PCorrln("PFltSig_ratPCorrlnSnsrHslnCnctnB1")(i) = PCorrln("PFltSig_ratPCorrlnActB1")(i)
    if(_flgCorrlnSucB1 == true){
      PCorrln("PFltSig_flgPCorrlnSnsrHslnCnctnB1")(i) = 1
    }
    else{
      PCorrln("PFltSig_flgPCorrlnSnsrHslnCnctnB1")(i) = 0

    }
  }
  /**
   * Returns true when sample j is above 0.5 and sample j-1 is at or below 0.5. It returns false at
   * index 0, for a current value of exactly 0, and for a current value between 0 and 0.5.
   */
  def EDGERISING_U8_compute(listM:Array[Double],j:Int) :Boolean = {
    var result = false
    if(listM(j) == 0) {
      false
    }else if(j == 0) {
      false
    }
    else {
      if((listM(j-1)>0.5) == true){
        result = false
      }
      else{
        if(listM(j)>0.5) result = true
        else result =false
      }
    }
    result
  }
  /**
   * The flag is 1 only from an evaluation until the next compute or reset.
   */
  def PFLTSIG__NORMKKFCLS_IMPL_flgCorrlnSuc(self:Map[String,Double]) :Double = {
    self("flgCorrlnSuc")
  }
  /**
   * Before any evaluation this returns the 0 from the initial map.
   */
  def PFLTSIG__NORMKKFCLS_IMPL_KKF_norm(self:Map[String,Double]): Double = {
    self("ratCorrlnBuf2")

  }
  /**
   * Seeds the sums with tiny positive values and the ratio buffer with 0.5, and clears the flag.
   * ratCorrlnBuf2 is kept.
   */
  def PFLTSIG__NORMKKFCLS_IMPL_reset(self:Map[String,Double]): Unit = {
    self("facCrssCorrln") = 0.00000005
    self("facSelfCorrln") = 0.0000001
  self("ratCorrlnBuf1") = 0.5
  self("flgCorrlnSuc")  = 0
  }
  /**
   * Publishes ratCorrlnBuf1 only when the self sum exceeds 1e-7, which the seed alone never does.
   * It then reseeds like reset but leaves the flag set.
   */
  def PFLTSIG__NORMKKFCLS_IMPL_eval(self:Map[String,Double]): Unit = {
    if(self("facSelfCorrln") > 0.0000001){
      self("flgCorrlnSuc") = 1
      self("ratCorrlnBuf2") = self("ratCorrlnBuf1")
    }
    self("facCrssCorrln") = 0.00000005
    self("facSelfCorrln") = 0.0000001
    self("ratCorrlnBuf1") = 0.5
  }
  /**
   * Adds the product of the measured and modelled changes to the cross sum, and the squared
   * modelled change to the self sum, rounding each to four decimals HALF_EVEN; it then stores
   * their ratio. The rounding removes the seeds on the first call. Example after a reset: changes
   * 0.4 and 0.5 give sums 0.2 and 0.25 and a ratio of 0.8. While the self sum rounds to 0, the
   * ratio buffer keeps its old value.
   */
  def PFLTSIG__NORMKKFCLS_IMPL_compute(self:Map[String,Double], deltaP_Diff_mess:Double,deltaP_Diff_mod:Double) {

    self("facCrssCorrln") = deltaP_Diff_mess*deltaP_Diff_mod+self("facCrssCorrln")
    self("facCrssCorrln") = BigDecimal(self("facCrssCorrln")).setScale(4,BigDecimal.RoundingMode.HALF_EVEN).toDouble
    self("facSelfCorrln") = deltaP_Diff_mod*deltaP_Diff_mod+self("facSelfCorrln")
    self("facSelfCorrln") = BigDecimal(self("facSelfCorrln")).setScale(4,BigDecimal.RoundingMode.HALF_EVEN).toDouble
    if(self("facSelfCorrln")>0.0000001){
      self("ratCorrlnBuf1") = self("facCrssCorrln")/self("facSelfCorrln")
      self("ratCorrlnBuf1") = BigDecimal(self("ratCorrlnBuf1")).setScale(4,BigDecimal.RoundingMode.HALF_EVEN).toDouble
    }
    self("flgCorrlnSuc") = 0
  }

  /**
   * Steps the four-state machine once and returns the new state. From 0 it goes to 2 when neither
   * reset nor hold is set. In 2 it counts up, and goes to 0 on reset, to 3 once the count reaches
   * time, or to 1 on hold. State 1 returns to 2 when hold clears. State 3 lasts one call, going to
   * 2 without hold and to 0 with it. Reset acts only while the count is below time.
   */
  def PFLTSIG_CORRLN_STMAC_IMPL_trigger(self:Map[String,Double],time:Double,i:Int,FLAG0:Int):Double={
    // On sample FLAG0, the first measured 3, the counter restarts at 0 whatever the state.
    if(i == FLAG0){
      self("tiEfcDurn") = 0
    }
    // Example with time = 3: the call entering 2 sets the count to 0, the next three calls count
    // to 1, 2 and 3 and return 2, and the fifth call returns 3.
    if (self("state") == 2) {
      if((self("reset")>0.5) && (self("tiEfcDurn")<time)) {
        self("state") = 0
        return self("state")
      }
      else if(self("tiEfcDurn")>=time) {
        self("state") = 3
        return self("state")
      }
      else if((self("hold")>0.5)) {
        self("state") = 1
        return self("state")
      }
      // Only this fall-through increments the counter. The state is still 2, so no later block
      // matches and 2 is returned.
      self("tiEfcDurn") = self("tiEfcDurn")+1
    }
    if (self("state") == 3) {
      if((self("reset")>.5) && (self("tiEfcDurn")<time)) {
        self("state") = 0
        return self("state")
      }
      else if(!(self("hold")>0.5)) {
        self("tiEfcDurn") = 0
        self("state") = 2
        return self("state")
      }
      else if((self("hold")>0.5)) {
        self("tiEfcDurn") = 0
        self("state") = 0
        return self("state")
      }
    }
    if (self("state") == 1) {
      if((self("reset")>.5) && (self("tiEfcDurn")<time)) {
        self("state") = 0
        return self("state")
      }
      else if(!(self("hold")>0.5)) {
        self("state") = 2
        return self("state")
      }
    }
    // Every transition returns at once, so a state never moves twice in one call.
    if (self("state") == 0) {
      if (!(self("reset")>0.5) && !(self("hold")>0.5)){
        self("tiEfcDurn") = 0
        self("state") = 2
        return self("state")
      }
    }
    self("state")
  }
  /**
   * Both values are truncated to Int. The result is 0 when every bit of mask C is set in A and 1
   * otherwise, so a mask of 0 always gives 0.
   */
  def SRV_TSTBITMASK_U16_out(A:Double,C:Double):Double={
    var result = 0.00
    if(C.toInt == (C.toInt&A.toInt)){
      result = 0
    }
    else result = 1
    result
  }
  /**
   * True when cmin <= x <= cmax, with both ends included.
   */
  def CLOSEDINTERVAL_S16_out(cmin:Double,x:Double,cmax:Double):Boolean={
    var result = true
    if(x<cmin) result = false
    else if(x>cmax) result = false
    result
  }
  //返回二进制数
  def PUTBIT_UNSIGNED_U16_putBit(num:Int,flag:Boolean) :Double={
    if(flag==false) {
      0
    }
    else {
      val tab=Array(1,2,4,8,16,32,64,128,256)
      tab(num)
    }
  }
  //信号在前 c 个采样点内持续为真时返回 true
  def TURNONDELAY_U16_compute(signal:Array[Double],i:Int,c:Double) :Boolean={
    var judge = false
    if(signal(i) == 0){
      judge = false
      judge
    }
    else if(i<c){
      judge = false
      judge
    }
    else {
      judge = true
      for(n <- (i-c.toInt) until i) {
        judge = judge && (signal(n)>0)
      }
      judge
    }
  }
  /**
   * The 0.001 start value is always overwritten.
   */
  def abs(data:Double) :Double ={
    var d = 0.001
    if(data < 0) d = 0-data
    else d = data
    d
  }

  /**
   * Linear interpolation in a table whose retXData ascends and whose retZData has the same length.
   * Values outside the X range are clamped to the first or last Z, and the result is rounded to
   * four decimals HALF_UP. Example: X [0, 100], Z [1, 2] and xx = 25 give 2 - 75*1/100 = 1.25. An
   * empty table throws on the first index.
   */
  def T_get(t:Map[String,Array[Double]], xx:Double):Double={
    var len_c = t("retXData").length
    var y_calc = 0.001
    if(xx <= t("retXData")(0))
    {
      y_calc = t("retZData")(0)
    }
    if(xx >= t("retXData")(len_c-1))
    {
      y_calc = t("retZData")(len_c-1)

    }
    // The segment test uses a strict upper bound, so an xx equal to the last point is served by
    // the clamp above.
    for(k<-0 until len_c-1){
      if(( xx >= t("retXData")(k) )&&(xx <  t("retXData")(k+1)))
      {
        y_calc = (t("retZData")(k+1))-((t("retXData")(k+1)-xx)*(t("retZData")(k+1)-t("retZData")(k)))/(t("retXData")(k+1)-t("retXData")(k))
      }
    }
    BigDecimal(y_calc).setScale(4,BigDecimal.RoundingMode.HALF_UP).toDouble
  }//调用前，已导入两个二维数据
  /**
   * Third-order recursive filter. It shifts the three previous outputs, rebuilds the coefficients
   * from t and the fixed 0.1 sample time on every call, rounds each to four decimals HALF_DOWN,
   * and returns the new output, also stored as buf. The keys fac3divx3 and facFil4 are added to
   * the map on the first call.
   */
  def PFLTSIG_TPFILCLS_R32_AIRVOLPERTIME_MEDIUMRENOINI_calc_filter(self:Map[String,Double],inp:Double,t:Double):Double={
    var longdata = 0.0
    var fourdata = 0.0
    val ESC_tiSampling = 0.1
    self("buf3") = self("buf2")
    self("buf2") = self("buf1")
    self("buf1") = self("buf")
    // For t above 0.0001, muldiv is 0.1*2*pi/t, so t = 2 gives 0.3142. Otherwise the fixed
    // 0.0062831854 rounds to 0.0063.
    if(t>0.0001){
      self("muldiv") =(2/t)*ESC_tiSampling*3.141592653
      longdata = self("muldiv")
      fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
      self("muldiv") = fourdata
    }
    else{
      self("muldiv") =(0.062831854)*ESC_tiSampling
      longdata = self("muldiv")
      fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
      self("muldiv") = fourdata
    }
    if(self("muldiv")>0.0000000000001){
      self("max") = self("muldiv")
    }
    else{
      self("max") = 0.0000000000001
    }
    self("mul2") = self("max")*self("max")
    longdata = self("mul2")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("mul2") = fourdata
    self("mul3") = self("max")*self("max")*self("max")
    longdata = self("mul3")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("mul3") = fourdata
    self("fac2divx") = 2.00/self("max")
    longdata = self("fac2divx")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("fac2divx") = fourdata
    self("fac2divx2") = 2.00/self("mul2")
    longdata = self("fac2divx2")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("fac2divx2") = fourdata
    self("facFil2") = (-1.00)/self("mul3")
    longdata = self("facFil2")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("facFil2") = fourdata
    self("fac3divx3") = 3.00/self("mul3")
    longdata = self("fac3divx3")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("fac3divx3") = fourdata
    self("facFil3") = self("fac2divx2")+self("fac3divx3")
    longdata = self("facFil3")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("facFil3") = fourdata
    self("facFil4") = (-4)/self("mul2")-self("fac2divx")-self("fac3divx3")
    longdata = self("facFil4")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("facFil4") = fourdata
    // With t = 2 the coefficients are facFil1 59.8869, facFil4 -143.6664, facFil3 117.0376 and
    // facFil2 -32.2581. They add up to exactly 1, so a constant input settles at the same constant
    // output.
    self("facFil1") = self("fac2divx") + self("fac2divx2") - self("facFil2") + 1
    longdata = self("facFil1")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("facFil1") = fourdata
    self("buf") =(inp-self("facFil4")*self("buf1")-self("facFil3")*self("buf2")-self("facFil2")*self("buf3"))/self("facFil1")
    longdata = self("buf")
    fourdata = BigDecimal(longdata).setScale(4,BigDecimal.RoundingMode.HALF_DOWN).toDouble
    self("buf") = fourdata
    self("buf")
  }
  /**
   * Returns a fresh map from each of the 14 required channel names to whether signal_list contains
   * it. A channel added to the mdf.get calls in GPFtoolbox must also be listed here to be reported
   * when lost.
   */
  def check_signal(signal_list:List[String]): Map[String,Boolean] = {
    val check_signal_from_mdf: Map[String,Boolean] = {
      Map("PFlt_tFilDevB1" -> false,
        "PFlt_pPFltDiffB1" -> false,
        "PFlt_mfExhB1" -> false,
        "ExhMod_pExhPfilDsB1" -> false,
        "PFltRgn_flgRgnRunng" -> false,
        "B_sa" -> false,
        "PFltLd_dmSotOxdB1" -> false,
        "PFlt_flgEngOn" -> false,
        "PFlt_flgDewpPfilB1" -> false,
        "ESC_tiSampling" -> false,
        "PFltSrv_stCptExch" -> false,
        "PFlt_stActv" -> false,
        "B_kh" -> false,
        "PFltSig_stStMacB1" -> false
      )
    }
    for(i<-check_signal_from_mdf.keys){
      if(signal_list.contains(i)==true){
        check_signal_from_mdf(i) = true
      }
      else check_signal_from_mdf(i) = false
    }
    check_signal_from_mdf
  }

  //读取 "retXData" 和 "retZData" 两组数据
  def read_calibrations_T(calibration:JSONObject,name:String): HashMap[String,Array[Double]] = {
    val calibration_t = new HashMap[String,Array[Double]]()
    val table = JSON.parseObject(calibration.get(name).toString)
    var points : JSONArray = JSON.parseArray(table.get("retXData").toString)
    var iterator = points.iterator()
    var buffer = ArrayBuffer[Double]()
    while (iterator.hasNext()) {
      val value = iterator.next().toString().toDouble
      buffer += value
    }
    var array = buffer.toArray
    calibration_t += ("retXData"->array)
    points.clear()
    points  = JSON.parseArray(table.get("retZData").toString)
    iterator = points.iterator()
    buffer.clear()
    while (iterator.hasNext()) {
      val value = iterator.next().toString().toDouble
      buffer += value
    }
    array = buffer.toArray
    calibration_t += ("retZData"->array)
  }
  def read_calibrations_C(calibration:JSONObject) : Map[String,Double] = {
    val calibration_C = new HashMap[String,Double]()
    var etString = calibration.getString("PFltSig_vfEgPfilFildMinB1_C")
    var se = etString.toDouble
    calibration_C.+=("PFltSig_vfEgPfilFildMinB1_C"->se)
    etString = calibration.getString("PFltSig_vfEgPfilFildMaxB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_vfEgPfilFildMaxB1_C"->se)
    etString = calibration.getString("PFltSig_tiNormMin_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_tiNormMin_C"->se)
    etString = calibration.getString("PFltSig_dvfEgPfilFildMinB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_dvfEgPfilFildMinB1_C"->se)
    etString = calibration.getString("PFltSig_dvfEgPfilFildMaxB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_dvfEgPfilFildMaxB1_C"->se)
    etString = calibration.getString("PFltSig_dmSotOxdMax_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_dmSotOxdMax_C"->se)
    etString = calibration.getString("PPfilDif_ratPCorrlnThdDual_C")
    se = etString.toDouble
    calibration_C.+=("PPfilDif_ratPCorrlnThdDual_C"->se)
    etString = calibration.getString("PFltSig_ratPCorrlnMinDiag_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_ratPCorrlnMinDiag_C"->se)
    etString = calibration.getString("PFltSig_numPCorrlnAvrgDiag_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_numPCorrlnAvrgDiag_C"->se)
    etString = calibration.getString("PFltSig_numPCorrlnAvrg_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_numPCorrlnAvrg_C"->se)
    etString = calibration.getString("PFltSig_facPDeltaPfilRefCorrB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_facPDeltaPfilRefCorrB1_C"->se)
    etString = calibration.getString("PFltSig_tiFilPDifB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_tiFilPDifB1_C"->se)
    etString = calibration.getString("PFltSig_tiFilVfB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_tiFilVfB1_C"->se)
    etString = calibration.getString("PFltSig_StMacPBasdB1.tiEfcDurnMin_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_StMacPBasdB1.tiEfcDurnMin_C"->se)
    etString = calibration.getString("PFltSig_stHaltCrssCorrlnB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_stHaltCrssCorrlnB1_C"->se)
    etString = calibration.getString("PFltSig_stRstCrssCorrlnB1_C")
    se = etString.toDouble
    calibration_C.+=("PFltSig_stRstCrssCorrlnB1_C"->se)
    calibration_C
  }
  //寻找对齐时刻
  def getFirstStateThree(PFltSig_stStMacB1:Array[Double]): Int = {
    var i = 0
    while(i < PFltSig_stStMacB1.length && PFltSig_stStMacB1(i)!=3){
      i = i +1
    }
    println("PFltSig_stStMacB1对齐时刻："+i)
    println("注意：在此之前数据失真！")
    i
  }

}
