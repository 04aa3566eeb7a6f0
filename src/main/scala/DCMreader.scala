object DCMreader {

  def main(args: Array[String]): Unit = {
    import scala.io.Source
    val source = Source.fromFile(if (args.length > 0) args(0) else "D:\\Scala\\first\\data\\PFltSig_PCorrln-U100.11.1-745_4420ET.4-DI1-CA6b-Lv1-FA6AGSL-V05_180727.DCM", "GB2312")
    // Rejoined with \n so one regex can span lines and each matched block can be split back on \n.
    val lines = source.getLines.toArray.mkString("\n")      //将数组转为\n分开的行，字符串
    source.close

    // A block begins at a FESTWERT keyword line; lazy +? makes it stop at its own first END line.
    val pattern = """(?m)^FESTWERT\s[\s\S]+?^\s*END\s*$""".r
    // 特性曲线块的匹配，暂未使用
    val kennliniePattern = """KENNLINIE[\s\S]+?END""".r
    val calibrationLabels = new collection.mutable.ListBuffer[Label]()
    for (block <- pattern.findAllIn(lines)) {
      println("-----------------------")
      val lineSplit = block.split("\n")
      val titleLineSplit = lineSplit(0).trim.split("\\s+")
      // The number stands on the WERT line, wherever the optional lines put it; a text value has none.
      val valueLine = lineSplit.find(_.trim.startsWith("WERT"))
      titleLineSplit.length match {
        case 2 if valueLine.isDefined => {
          //----------单个数值----------------
          val valueLineSplit = valueLine.get.trim.split("\\s+")
          val _label = new Label(titleLineSplit(1), valueLineSplit(1))
          calibrationLabels += _label
          println(_label.NAME)
          println(_label.VALUE)
        }
        case _ => {}
      }
    }
  }

}

class Label {
  var NAME: String = _
  var VALUE: Double = _

  def this(_name: String, _value: String) {
    this()
    NAME = _name
    VALUE = _value.toDouble
  }
}
