import java.io.{DataInputStream, File, FileInputStream}

import com.alibaba.fastjson.{JSON, JSONObject}

object GPF_WEB {

  def main(args: Array[String]): Unit = {
    val jsonFile = if (args.length > 0) args(0) else "D:\\Scala\\first\\src\\calibrations.json"

    val _fis = new FileInputStream(new File(jsonFile))
    var _bytes = new Array[Byte](_fis.available())
    new DataInputStream(_fis).readFully(_bytes)
    _fis.close()
    // Decoded with the platform default charset; the MDF file that "filelist" names goes to GPFtoolbox
    // with the parsed object.
    val jsonstr = new String(_bytes)
    val jsons: JSONObject = JSON.parseObject(jsonstr)
    val fis = new FileInputStream(new File(jsons.getString("filelist")))
    _bytes = new Array[Byte](fis.available())
    new DataInputStream(fis).readFully(_bytes)
    fis.close()
    println(GPFtoolbox(_bytes,jsons))
  }

 def GPFtoolbox(bytes:Array[Byte], calibration:JSONObject): JSONObject ={

   GPF_local.GPFtoolbox(bytes,calibration)
 }

}
