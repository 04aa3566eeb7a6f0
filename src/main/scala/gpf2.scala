/*
 * Reads a whole file, from the first argument or a built-in default path, into memory and parses
 * it as an MDF. It then prints the sample counts of two signals before and after resampling at
 * 0.01.
 */
import java.io.{DataInputStream, File, FileInputStream}

object gpf2 {

  def main(args: Array[String]): Unit = {
    val fis = new FileInputStream(new File(if (args.length > 0) args(0) else "D:\\Scala\\first\\data\\6030______00006030_2018-10-24_22-25-58_2018-10-25_01-38-30_sorted.dat"))
    //输入流转为字节数组
    var bytes = new Array[Byte](fis.available())
    new DataInputStream(fis).readFully(bytes)
    fis.close()

    val mdf = new ReaderMdf.MDF(bytes)

    // This runs before signalNames is indexed below.
    mdf.getSignalNames()

    val zhuansu = mdf.get(mdf.signalNames(65))      // 第66个数据，从0开始数起
    // Index 67 is the 68th name, counting from 0.
    val zhuansuNihe = mdf.get(mdf.signalNames(67))

    println(zhuansu.data.length)
    // resampleData returns a tuple, and only the length of its first element is printed.
    val resamples=zhuansu.resampleData(0.01)
    println(resamples._1.length)

    val resamplesw=zhuansuNihe.resampleData(0.01)
    println(resamplesw._1.length)

    println("ok")
  }

}
