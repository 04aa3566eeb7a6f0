/*
 * Parses a binary measurement file held fully in memory into a tree of linked blocks, and extracts
 * named signals from it as time and value arrays. The MDF constructor reads an identification
 * block at offset 0 and a header at offset 64. It then follows next-pointers from data group to
 * channel group to channel, and each block class parses its own fixed little-endian layout in its
 * constructor through the bytes2* helpers. A lookup by name copies a data group's record area,
 * reads the channel and the group's first channel (as time) with the DataReader* functions, and
 * applies the conversion blocks. Channel holds the result and offers interpolation and resampling
 * over its time axis.
 */
import java.io.{DataInputStream, File, FileInputStream}
import java.nio.ByteBuffer

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object ReaderMdf {
  def main(args: Array[String]): Unit = {
    // The first command-line argument, when present, names the file to read; otherwise a fixed
    // path is used.
    val datFile = if (args.length > 0) args(0) else "D:\\Scala\\Dat\\lit.dat"
    val fis = new FileInputStream(new File(datFile))
    // The whole file is buffered because every block pointer is an absolute offset into this one
    // array.
    val bytes = new Array[Byte](fis.available())
    new DataInputStream(fis).readFully(bytes)
    fis.close()

    // Construction parses the header and walks the data group, channel group and channel chains
    // eagerly. getSignalNames then fills signalNames, which get itself does not need.
    val mdf = new MDF(bytes)
    mdf.getSignalNames()
    val dict = mutable.Map[String, Channel]()

    // get returns null both when no channel resolves to this name and when the group's record area
    // would run past the end of the file, so this check covers both cases.
    val channelTemp = mdf.get("PFlt_flgDewpPfilB1")
    if (channelTemp == null) println("Signal is not found")
    else dict += ("PFlt_flgDewpPfilB1" -> channelTemp)

    println("--------------------------------------done--------------------------------------")
  }

  /**
   * Holds the whole file and its parsed block tree. The fields start unset, so only the auxiliary
   * constructor taking bytes leaves the object usable. signalNames and allChannels stay null until
   * getSignalNames and getAllChannelData run.
   */
  class MDF() {
    var allBytes: Array[Byte] = _
    var idBlock: IDBlock = _
    var hdBlock: HDBlock = _
    var dgBlocks: List[DGBlock] = _
    var signalNames: List[String] = _
    var allChannels: List[Channel] = _

    /**
     * Builds the identification and header blocks, then collects data groups in file order by
     * following each block's next pointer, starting from the header's first pointer.
     */
    def this(_bytes: Array[Byte]) {
      this()
      allBytes = _bytes
      idBlock = new IDBlock(_bytes)
      hdBlock = new HDBlock(_bytes)
      dgBlocks = List[DGBlock]()
      // get all data groups (DGBlock)
      var dg = new DGBlock(_bytes, hdBlock.pointerFirstDGBlock)
      dgBlocks = dgBlocks :+ dg
      // The set of visited offsets ends the walk on a zero pointer or on an offset seen before,
      // because Set.add returns false for a repeat. A chain that loops back on itself therefore
      // stops instead of spinning forever.
      val visitedDG = mutable.Set[Int](hdBlock.pointerFirstDGBlock)
      while (dg.pointerNextDGBlock != 0 && visitedDG.add(dg.pointerNextDGBlock)) {
        dg = new DGBlock(_bytes, dg.pointerNextDGBlock)
        dgBlocks = dgBlocks :+ dg
      }
    }

    // get all valid signal names
    def getSignalNames(): Unit = {
      // Rebuilds the list from scratch on each call, visiting channels in data group, channel
      // group, channel order; two channels that resolve to the same name both appear.
      signalNames = List[String]()
      var longSignalName = ""
      var idx = 0
      for (dgIdx <- 0 until dgBlocks.length)
        for (cgIdx <- 0 until dgBlocks(dgIdx).cgBlocks.length)
          for (cnIdx <- 0 until dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks.length) {
            longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).shortSignalName
            // Names without GPS are cut at the first backslash, or failing that at the first
            // colon, so a short name such as nEng\ETK:1 becomes nEng. Names containing GPS are
            // kept whole.
            if (!longSignalName.contains("GPS") && longSignalName.contains("\\")) {
              idx = longSignalName.indexOf("\\")
              longSignalName = longSignalName.substring(0, idx)
            } else if (!longSignalName.contains("GPS") && longSignalName.contains(":")) {
              idx = longSignalName.indexOf(":")
              longSignalName = longSignalName.substring(0, idx)
            }
            // bytes2str trims padding, so a length of exactly 32 means the name filled its whole
            // fixed field. In that case the long name text is used, or the display name when that
            // is empty, and the same cut is applied again below.
            if (longSignalName.length == 32) {
              longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).longSignalName
              if (longSignalName.length <= 0) longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).displayName
            }
            if (!longSignalName.contains("GPS") && longSignalName.contains("\\")) {
              idx = longSignalName.indexOf("\\")
              longSignalName = longSignalName.substring(0, idx)
            } else if (!longSignalName.contains("GPS") && longSignalName.contains(":")) {
              idx = longSignalName.indexOf(":")
              longSignalName = longSignalName.substring(0, idx)
            }

            // Empty names, the word time in any letter case, and names containing a dollar sign
            // are left out of the list.
            if (longSignalName.length != 0 && longSignalName.toLowerCase() != "time" && !longSignalName.contains("$"))
              signalNames = signalNames :+ longSignalName
          }
    }

    // get all data of signals(Channel)
    def getAllChannelData(): Unit = {
      // signalNames must already be filled by getSignalNames, since it starts null. Each name is
      // resolved through get, so an entry is null where get finds nothing or rejects the record
      // area, and a repeated name yields its first match again.
      allChannels = List[Channel]()
      if (signalNames.length <= 0) return

      for (element <- signalNames) allChannels = allChannels :+ get(element)
    }

    // get data of signal by name
    def get(_channelName: String): Channel = {
      // find the channel
      var longSignalName = ""
      // Resolves each channel's name exactly as getSignalNames does and compares it with the
      // argument, so names from that list find their channel. The first match in data group,
      // channel group, channel order is built and returned at once.
      var idx = 0
      var channel: Channel = null
      var foundFlag = false
      for (dgIdx <- 0 until dgBlocks.length) {
        for (cgIdx <- 0 until dgBlocks(dgIdx).cgBlocks.length) {
          for (cnIdx <- 0 until dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks.length) {
            longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).shortSignalName
            if (!longSignalName.contains("GPS") && longSignalName.contains("\\")) {
              idx = longSignalName.indexOf("\\")
              longSignalName = longSignalName.substring(0, idx)
            } else if (!longSignalName.contains("GPS") && longSignalName.contains(":")) {
              idx = longSignalName.indexOf(":")
              longSignalName = longSignalName.substring(0, idx)
            }
            if (longSignalName.length == 32) {
              longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).longSignalName
              if (longSignalName.length <= 0) longSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).displayName
            }
            if (!longSignalName.contains("GPS") && longSignalName.contains("\\")) {
              idx = longSignalName.indexOf("\\")
              longSignalName = longSignalName.substring(0, idx)
            } else if (!longSignalName.contains("GPS") && longSignalName.contains(":")) {
              idx = longSignalName.indexOf(":")
              longSignalName = longSignalName.substring(0, idx)
            }

            // On a match, the channel's conversion block is parsed afresh from its pointer. The
            // channel and the group's first channel are then decoded from the same copied records.
            if (longSignalName == _channelName) {
              channel = new Channel()
              channel.channelName = _channelName
              channel.longChannelName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).displayName
              channel.idxCGBlock = cgIdx
              channel.cCBlock = new CCBlock(allBytes, dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).pointerCCBlock)
              foundFlag = true

              val numberOfRecord = dgBlocks(dgIdx).cgBlocks(cgIdx).numberRecords.toInt
              // A stored record holds its record ID bytes too: one before the data and, with two, one after it.
              val recordSizeInByte = dgBlocks(dgIdx).cgBlocks(cgIdx).sizeDataRecord + dgBlocks(dgIdx).numberRecordIDs
              // Record i starts at byte i × recordSizeInByte of the data block; for example, 10
              // data bytes with 2 record IDs give a stride of 12.
              val pointerDataBlock = dgBlocks(dgIdx).pointerDataBlock
              val signalDataType = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).signalDataType
              // Index 0 of the group's channel list is read as the time axis for every channel in
              // the group; the values suffixed 0 below describe that channel.
              val signalDataType0 = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).signalDataType
              val numberOfBits = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).numberOfBits
              val numberOfBits0 = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).numberOfBits
              // The byte readers count from the start of the stored record, so past a leading record ID byte.
              val startOffsetInBits = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).startOffsetInBits + 8 * math.min(dgBlocks(dgIdx).numberRecordIDs, 1)
              // The time channel gets the same shift: bit 16 with record IDs becomes 24, which the
              // readers turn into byte 3 of each stored record.
              val startOffsetInBits0 = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).startOffsetInBits + 8 * math.min(dgBlocks(dgIdx).numberRecordIDs, 1)
              val shortSignalName = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).shortSignalName
              val shortSignalName0 = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).shortSignalName
              val numberRecordIDs = dgBlocks(dgIdx).numberRecordIDs
              val additionalByteOffset = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).additionalByteOffset

              val numberOfRecordsInGroup = dgBlocks(dgIdx).cgBlocks(cgIdx).numberRecords
              // Rejects a negative data pointer or a record area that would run past the file; for
              // example, 1000 records of 12 bytes need 12000 bytes after the pointer. max with 1
              // keeps the count checked even when the stride is zero.
              if (pointerDataBlock < 0 ||
                numberOfRecordsInGroup * math.max(recordSizeInByte, 1).toLong > allBytes.length.toLong - pointerDataBlock)
                return null

              // The records are copied into a buffer starting at index 0, so every reader offset
              // below is relative to the data block.
              val buffer = new Array[Byte](numberOfRecord * recordSizeInByte)
              for (idx <- 0 until buffer.length) buffer(idx) = allBytes(idx + pointerDataBlock)
              // For any type or width not matched below, rawData and rawTime stay zero-filled and
              // textData holds nulls until a type 11 conversion fills it.
              var rawData = new Array[Double](numberOfRecord)
              var textData = new Array[String](numberOfRecord)
              var rawTime = new Array[Double](numberOfRecord)

              // Picks a reader by data type and by byte width, numberOfBits / 8: 16 bits gives 2,
              // which selects UInt16. Integer division means a width other than a listed whole
              // number of bytes matches nothing, and one-byte channels whose short name holds a
              // dollar sign are skipped.
              signalDataType match {
                case 0 => { // unsigned int, LE
                  // Single-bit channels take a separate path that extracts one bit per record. A
                  // channel bit offset of 19 with one record ID gives byteOffset 2 + 1 = 3 and
                  // bitOffset 3, so bit 3 of byte 3 is read from each record.
                  if (numberOfBits == 1) {
                    // The channel's own offset: the match below adds the record ID byte.
                    var byteOffset = additionalByteOffset + math.floor(dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(cnIdx).startOffsetInBits / 8.0).toInt
                    // With one bit and a remainder of 0 to 7, this evaluates to 1, so the bit lies
                    // within a single byte.
                    val numberOfSignalBytes = math.ceil((numberOfBits + startOffsetInBits % 8.0) / 8.0).toInt
                    // The added record ID byte is 8 bits, so the remainder mod 8 is the same as
                    // for the channel's own offset.
                    val bitOffset = startOffsetInBits % 8
                    // One record ID and two record IDs both add a single byte, because only the
                    // leading ID sits before the channel's bytes.
                    numberRecordIDs match {
                      case 0 => byteOffset = byteOffset + 0
                      case 1 => byteOffset = byteOffset + 1
                      case 2 => byteOffset = byteOffset + 1
                      case _ => println("Number Record IDs Error")
                    }
                    if (numberOfSignalBytes == 1)
                      rawData = DataReaderBit(buffer, byteOffset, numberOfRecord, recordSizeInByte, bitOffset)
                    else return null
                  }

                  if (numberOfBits / 8 == 1 && !shortSignalName.contains("$"))
                    rawData = DataReaderUInt8(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                  if (numberOfBits / 8 == 2)
                    rawData = DataReaderUInt16(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                  if (numberOfBits / 8 == 4)
                    rawData = DataReaderUInt32(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                  if (numberOfBits / 8 == 8)
                    rawData = DataReaderUInt64(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                }
                case 1 => { // signed int, LE
                  if (numberOfBits / 8 == 1 && !shortSignalName.contains("$"))
                    rawData = DataReaderSInt8(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                  if (numberOfBits / 8 == 2)
                    rawData = DataReaderSInt16(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                  if (numberOfBits / 8 == 4)
                    rawData = DataReaderSInt32(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                }
                case 2 => { // float, LE
                  if (numberOfBits / 8 == 4)
                    rawData = DataReaderFloat(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte)
                }
                // Type 3 reads 8 bytes per record whatever numberOfBits says.
                case 3 => rawData = DataReaderDouble(buffer, startOffsetInBits, numberOfRecord, recordSizeInByte) //double
                case _ => println("signalDataType Error")
              }

              // The time channel is decoded by the same rules into rawTime.
              signalDataType0 match {
                case 0 => { // unsigned int, LE
                  if (numberOfBits0 == 1) {
                    var byteOffset = dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).additionalByteOffset + math.floor(dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).startOffsetInBits / 8.0).toInt
                    val numberOfSignalBytes = math.ceil((numberOfBits0 + startOffsetInBits0 % 8.0) / 8.0).toInt
                    val bitOffset = startOffsetInBits0 % 8
                    numberRecordIDs match {
                      case 0 => byteOffset = byteOffset + 0
                      case 1 => byteOffset = byteOffset + 1
                      case 2 => byteOffset = byteOffset + 1
                      case _ => println("Number Record IDs Error")
                    }
                    if (numberOfSignalBytes == 1)
                      rawTime = DataReaderBit(buffer, byteOffset, numberOfRecord, recordSizeInByte, bitOffset)
                    else return null
                  }
                  if (numberOfBits0 / 8 == 1 && !shortSignalName0.contains("$"))
                    rawTime = DataReaderUInt8(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                  if (numberOfBits0 / 8 == 2)
                    rawTime = DataReaderUInt16(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                  if (numberOfBits0 / 8 == 4)
                    rawTime = DataReaderUInt32(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                  if (numberOfBits0 / 8 == 8)
                    rawTime = DataReaderUInt64(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                }
                case 1 => { // signed int, LE
                  if (numberOfBits0 / 8 == 1 && !shortSignalName0.contains("$"))
                    rawTime = DataReaderSInt8(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                  if (numberOfBits0 / 8 == 2)
                    rawTime = DataReaderSInt16(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                  if (numberOfBits0 / 8 == 4)
                    rawTime = DataReaderSInt32(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                }
                case 2 => { // float, LE
                  if (numberOfBits0 / 8 == 4)
                    rawTime = DataReaderFloat(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte)
                }
                case 3 => rawTime = DataReaderDouble(buffer, startOffsetInBits0, numberOfRecord, recordSizeInByte) //double
                case _ => println("signalDataType0 Error")
              }

              // Conversion type 0 maps each raw value linearly as p1 + p2 × raw: p1 = 0.5, p2 = 2
              // and raw = 3 give 6.5. It runs only when the block's size field is nonzero.
              channel.cCBlock.conversionType match {
                case 0 => {
                  if (channel.cCBlock.sizeInformation > 0)
                    for (idx <- 0 until rawData.length) rawData(idx) = channel.cCBlock.p1 + channel.cCBlock.p2 * rawData(idx)
                }
                // Type 11 looks each raw value up in the flat value/text list built by CCBlock.
                // indexOf finds the first equal element and the text follows it; an unmatched
                // value gets an empty string.
                case 11 => {
                  val sizeInfo = channel.cCBlock.sizeInformation
                  val conversionData = channel.cCBlock.conversionData
                  if (sizeInfo > 0) {
                    for (idx <- 0 until rawData.length) {
                      if (conversionData.contains(rawData(idx))) {
                        var index = conversionData.indexOf(rawData(idx))
                        textData(idx) = conversionData(index + 1).toString
                      }
                      else textData(idx) = ""
                    }
                    // Numeric data is kept only when there are no records or the first text is
                    // true or false in any letter case. Any other table leaves data null and text
                    // as the only result.
                    if (textData.isEmpty || textData(0).toLowerCase() == "false" || textData(0).toLowerCase() == "true") {}
                    else rawData = null
                  }
                  else {}
                }
                case 1 => println("lack of cc type 1")
                case 2 => println("lack of cc type 2")
                case 6 => println("lack of cc type 6")
                case 7 => println("lack of cc type 7")
                case 8 => println("lack of cc type 8")
                case 9 => println("lack of cc type 9")
                case 10 => println("lack of cc type 10")
                case 12 => println("lack of cc type 12")
                case 132 => println("lack of cc type 132")
                case 133 => println("lack of cc type 133")
                case _ => {}
              }

              // The time channel's own conversion is parsed here. Only type 0 is applied; any
              // other type prints a message and leaves rawTime unconverted.
              val time_cc = new CCBlock(allBytes, dgBlocks(dgIdx).cgBlocks(cgIdx).cnBlocks(0).pointerCCBlock)
              time_cc.conversionType match {
                case 0 => {
                  if (time_cc.sizeInformation > 0)
                    for (idx <- 0 until rawTime.length) rawTime(idx) = time_cc.p1 + time_cc.p2 * rawTime(idx)
                }
                case _ => println("conversionType: " + time_cc.conversionType, "Is Error!")
              }

              // data may be null after a type 11 table, while time and text are always non-null
              // arrays here.
              channel.time = rawTime
              channel.data = rawData
              channel.text = textData
            }
            // Returning inside the innermost loop ends the search at the first match; when no
            // channel matches, the method ends with null.
            if (foundFlag) return channel
          }
        }
      }
      null
    }

  }

  // ////////////////////////////////////////////////////Functions
  // Function1: bytes2str
  def bytes2str(_bytes: Array[Byte], _offset: Int, _len: Int): String = {
    // Copies _len bytes from _offset, decodes them with the platform default charset and trims
    // leading and trailing characters up to space, which removes NUL padding. The caller must keep
    // offset + length inside the array.
    val temp_bytes = new Array[Byte](_len)
    for (i <- 0 to _len - 1) temp_bytes(i) = _bytes(i + _offset)
    new String(temp_bytes).trim()
  }

  // //////////////////////////////////////////////////Functions2 Convert to different data type
  def bytes2bit(_bytes: Array[Byte], _offset: Int): Int = _bytes(_offset)

  /**
   * Masking with 0xff turns a signed byte into 0 to 255, so byte -1 becomes 255.
   */
  def bytes2uint8(_bytes: Array[Byte], _offset: Int): Int = {
    val b0 = _bytes(_offset)
    b0 & 0xff
  }

  /**
   * Returns the byte as signed, from -128 to 127.
   */
  def bytes2sint8(_bytes: Array[Byte], _offset: Int): Int = {
    val b0 = _bytes(_offset)
    b0
  }

  /**
   * Little-endian, with byte 0 as the low byte. b1 sign-extends when negative, and the final &
   * 0xffff drops those bits: 0xff 0xff gives 65535, and 0x34 0x12 gives 0x1234.
   */
  def bytes2uint16(_bytes: Array[Byte], _offset: Int): Int = {
    val b0 = _bytes(_offset) & 0xff
    val b1 = _bytes(_offset + 1)
    (b1 << 8 | b0) & 0xffff
  }

  /**
   * Swaps the two bytes because ByteBuffer reads big-endian by default; getShort then gives the
   * signed value, so 0xff 0xff gives -1.
   */
  def bytes2sint16(_bytes: Array[Byte], _offset: Int): Int = {
    val _array = new Array[Byte](2)
    _array(0) = _bytes(_offset + 1)
    _array(1) = _bytes(_offset)
    ByteBuffer.wrap(_array).getShort()
  }

  /**
   * Masks each byte, then the Long mask removes the sign that b3 << 24 carries when b3 is 0x80 or
   * more, so four 0xff bytes give 4294967295 rather than -1.
   */
  def bytes2uint32(_bytes: Array[Byte], _offset: Int): Long = {
    val b0 = _bytes(_offset + 0) & 0xff
    val b1 = _bytes(_offset + 1) & 0xff
    val b2 = _bytes(_offset + 2) & 0xff
    val b3 = _bytes(_offset + 3) & 0xff
    (b3 << 24 | b2 << 16 | b1 << 8 | b0) & 0xffffffffL
  }

  /**
   * Same assembly as bytes2uint32 but kept as Int, so the top bit is the sign: four 0xff bytes
   * give -1.
   */
  def bytes2sint32(_bytes: Array[Byte], _offset: Int): Int = {
    val b0 = _bytes(_offset) & 0xff
    val b1 = _bytes(_offset + 1) & 0xff
    val b2 = _bytes(_offset + 2) & 0xff
    val b3 = _bytes(_offset + 3) & 0xff
    b3 << 24 | b2 << 16 | b1 << 8 | b0
  }

  /**
   * Reads a little-endian 16-bit word and is true for any nonzero value.
   */
  def bytes2bool(_bytes: Array[Byte], _offset: Int): Boolean = {
    val b0 = _bytes(_offset) & 0xff
    val b1 = _bytes(_offset + 1) & 0xff
    (b1 << 8 | b0) != 0
  }

  /**
   * Reverses four little-endian bytes so the big-endian ByteBuffer yields the float, which then
   * widens exactly to Double.
   */
  def bytes2float(_bytes: Array[Byte], _offset: Int): Double = {
    val _array = new Array[Byte](4)
    for (i <- 0 until 4) {
      _array(i) = _bytes(-i + _offset + 3)
    }
    ByteBuffer.wrap(_array).getFloat()
  }

  /**
   * Same byte reversal for an 8-byte double.
   */
  def bytes2real(_bytes: Array[Byte], _offset: Int): Double = {
    val _array = new Array[Byte](8)
    for (i <- 0 until 8) {
      _array(i) = _bytes(-i + _offset + 7)
    }
    ByteBuffer.wrap(_array).getDouble()
  }

  /**
   * Reverses eight bytes and reads a signed 64-bit long, returned as a Double.
   */
  def bytes2long(_bytes: Array[Byte], _offset: Int): Double = {
    val _array = new Array[Byte](8)
    for (i <- 0 until 8) {
      _array(i) = _bytes(-i + _offset + 7)
    }
    ByteBuffer.wrap(_array).getLong()
  }

  // //////////////////////////////////////////////Datareader
  def DataReaderBit(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    // Returns the whole signed byte at the bit offset's byte of each record, without isolating a
    // single bit.
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2bit(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderBit(_byte: Array[Byte], _byteOffset: Int, _numberOfRecord: Int, _recordSizeInByte: Int, _bitOffset: Int): Array[Double] = {
    val startposition = _byteOffset
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      // Shifting the sign-extended byte right and keeping bit 0 gives 0 or 1 for every record,
      // whatever the byte's sign.
      result(i) = bytes2bit(_byte, curPos) >> _bitOffset & 1
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderUInt8(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    // The start byte is the bit offset divided by 8, truncated, so bit 20 starts at byte 2. Each
    // later record is one stride further on, and the typed readers below share this pattern.
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2uint8(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderSInt8(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2sint8(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderUInt16(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2uint16(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderSInt16(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2sint16(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderUInt32(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2uint32(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  def DataReaderSInt32(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2sint32(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  /**
   * Reads each value through bytes2long as a signed 64-bit integer.
   */
  def DataReaderUInt64(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2long(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  /**
   * Each record's four bytes are decoded as a little-endian float.
   */
  def DataReaderFloat(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2float(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  /**
   * Each record's eight bytes are decoded as a little-endian double.
   */
  def DataReaderDouble(_byte: Array[Byte], _startOffsetInBits: Int, _numberOfRecord: Int, _recordSizeInByte: Int): Array[Double] = {
    val startposition = _startOffsetInBits / 8
    var curPos = startposition
    val result = new Array[Double](_numberOfRecord)
    for (i <- 0 until _numberOfRecord) {
      result(i) = bytes2real(_byte, curPos)
      curPos += _recordSizeInByte
    }
    result
  }

  // //////////////////////////////////////////////////Classes
  class IDBlock(var _bytes: Array[Byte]) {
    /**
     * These defaults hold only until makeIDBlock runs below. The call comes after the fields
     * because a Scala class body runs top to bottom, so an earlier call would be overwritten.
     */
    var FileIdentifier: String = ""
    var formatIdentifier: String = ""
    var programIdentifier: String = ""
    var defaultByteOrder: Int = 0
    var defaultFloatingPointFormat: Int = 0
    var versionNumber: Int = 0

    makeIDBlock() // parse the fields from the byte array

    def makeIDBlock(): Unit = {
      // Layout from offset 0: three 8-byte strings, then three 16-bit values at 24, 26 and 28.
      var offset: Int = 0
      var len: Int = 8
      FileIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 8
      formatIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 8
      programIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      defaultByteOrder = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      defaultFloatingPointFormat = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      versionNumber = bytes2uint16(_bytes, offset)
    }
  }

  /**
   * Parses the header block at fixed offset 64, directly after the identification block;
   * pointerFirstDGBlock starts the chain the MDF constructor walks.
   */
  class HDBlock(var _bytes: Array[Byte]) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var pointerFirstDGBlock: Int = 0
    var pointerFileComment: Int = 0
    var pointerProgramBlock: Int = 0
    var numberDGroups: Int = 0

    var date: String = ""
    var time: String = ""
    var author: String = ""
    var organization: String = ""
    var project: String = ""
    var measureObject: String = ""
    var comment: String = ""

    makeHDBlock()

    // Runs after makeHDBlock because it needs pointerFileComment; a zero pointer gives an empty
    // comment through TXBlock's offset check.
    comment = (new TXBlock(_bytes, pointerFileComment)).Text

    def makeHDBlock(): Unit = {
      var offset: Int = 64
      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 4
      // Pointers are read as signed 32-bit offsets from the start of the file.
      pointerFirstDGBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerFileComment = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerProgramBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 2
      numberDGroups = bytes2uint16(_bytes, offset)
      offset += len

      // Date and time are fixed-width text fields, trimmed by bytes2str.
      len = 10
      date = bytes2str(_bytes, offset, len)
      offset += len

      len = 8
      time = bytes2str(_bytes, offset, len)
      offset += len

      len = 32
      author = bytes2str(_bytes, offset, len)
      offset += len

      len = 32
      organization = bytes2str(_bytes, offset, len)
      offset += len

      len = 32
      project = bytes2str(_bytes, offset, len)
      offset += len

      len = 32
      measureObject = bytes2str(_bytes, offset, len)
      offset += len
    }
  }

  /**
   * Holds text stored after a 4-byte header. Text stays empty for a zero or negative offset, or
   * for one beyond the array length.
   */
  class TXBlock(var _bytes: Array[Byte], var _offset: Int) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var Text: String = ""

    makeTXBlock()

    def makeTXBlock(): Unit = {
      if (_bytes.length < _offset || _offset <= 0) return
      var offset: Int = _offset
      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      // The text length is the block size minus the 2-byte identifier and 2-byte size, so a block
      // size of 20 gives 16 bytes of text.
      len = (blockSize - 4)
      Text = bytes2str(_bytes, offset, len)
      offset += len
    }
  }

  /**
   * The layout after the shared header depends on extensionType. Type 2 reads a 16-bit module
   * number, a 32-bit address and texts of 80 and 32 bytes; type 19 reads two 32-bit numbers and
   * two 36-byte texts. Other types leave the defaults.
   */
  class CEBlock(var _bytes: Array[Byte], var _offset: Int) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var extensionType: Int = 0
    var moduleNumber: Int = 0
    var address: Long = 0
    var description: String = ""
    var ECUIdentification: String = ""
    var CANMessage: Int = 0
    var CANChannelIndex: Int = 0
    var messageName: String = ""
    var senderName: String = ""

    makeCEBlock()

    def makeCEBlock() = {
      var offset: Int = _offset

      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      extensionType = bytes2uint16(_bytes, offset)
      offset += len

      if (extensionType == 2) {
        len = 2
        moduleNumber = bytes2uint16(_bytes, offset)
        offset += len

        len = 4
        address = bytes2uint32(_bytes, offset)
        offset += len

        len = 80
        description = bytes2str(_bytes, offset, len)
        offset += len

        len = 32
        ECUIdentification = bytes2str(_bytes, offset, len)
        offset += len
      } else if (extensionType == 19) {
        len = 4
        moduleNumber = bytes2sint32(_bytes, offset)
        offset += len

        len = 4
        address = bytes2sint32(_bytes, offset)
        offset += len

        len = 36
        description = bytes2str(_bytes, offset, len)
        offset += len

        len = 36
        ECUIdentification = bytes2str(_bytes, offset, len)
        offset += len
      }
    }
  }

  /**
   * Parses one data group and builds all its channel groups at once; get uses pointerDataBlock and
   * numberRecordIDs to locate and stride through the records.
   */
  class DGBlock(var _bytes: Array[Byte], var _offset: Int) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var pointerNextDGBlock: Int = 0
    var pointerFirstCGBlock: Int = 0
    var pointerTriggerBlock: Int = 0
    var pointerDataBlock: Int = 0
    var numberCGs: Int = 0
    var numberRecordIDs: Int = 0
    var cgBlocks = List[CGBlock]()

    makeDGBlock()

    def makeDGBlock() = {
      var offset: Int = _offset

      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 4
      pointerNextDGBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerFirstCGBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerTriggerBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerDataBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 2
      numberCGs = bytes2uint16(_bytes, offset)
      offset += len

      len = 10
      numberRecordIDs = bytes2uint16(_bytes, offset)
      offset += len

      // get all channel groups
      var cg = new CGBlock(_bytes, pointerFirstCGBlock)
      cgBlocks = cgBlocks :+ cg
      // Same zero-or-repeat stop rule as the data group walk.
      val visitedCG = mutable.Set[Int](pointerFirstCGBlock)
      while (cg.pointerNextCGBlock != 0 && visitedCG.add(cg.pointerNextCGBlock)) {
        cg = new CGBlock(_bytes, cg.pointerNextCGBlock)
        cgBlocks = cgBlocks :+ cg
      }
    }
  }

  /**
   * Parses one channel group. sizeDataRecord and numberRecords give the record stride and count,
   * and the channel list keeps file order; get treats its first entry as the time channel.
   */
  class CGBlock(var _bytes: Array[Byte], var _offset: Int) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var pointerNextCGBlock: Int = 0
    var pointerFirstCNBlock: Int = 0
    var pointerComment: Int = 0
    var recordID: Int = 0
    var numberChannels: Int = 0
    var sizeDataRecord: Int = 0
    var numberRecords: Long = 0
    var cnBlocks = List[CNBlock]()

    makeCGBlock()

    def makeCGBlock() = {
      var offset: Int = _offset

      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 4
      pointerNextCGBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerFirstCNBlock = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerComment = bytes2sint32(_bytes, offset)
      offset += len

      len = 2
      recordID = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      numberChannels = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      sizeDataRecord = bytes2uint16(_bytes, offset)
      offset += len

      len = 4
      // The record count is unsigned 32-bit, held as Long.
      numberRecords = bytes2uint32(_bytes, offset)
      offset += len

      // get all channels
      var cn = new CNBlock(_bytes, pointerFirstCNBlock)
      cnBlocks = cnBlocks :+ cn
      val visitedCN = mutable.Set[Int](pointerFirstCNBlock)
      // Same zero-or-repeat stop rule, applied to the channel chain.
      while (cn.pointerNextCNBlock != 0 && visitedCN.add(cn.pointerNextCNBlock)) {
        cn = new CNBlock(_bytes, cn.pointerNextCNBlock)
        cnBlocks = cnBlocks :+ cn
      }
    }
  }

  /**
   * Parses one channel; get decodes it from startOffsetInBits, numberOfBits, signalDataType and
   * additionalByteOffset.
   */
  class CNBlock(var _bytes: Array[Byte], var _offset: Int) {
    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var pointerNextCNBlock: Int = 0
    var pointerCCBlock: Int = 0
    var pointerCEBlock: Int = 0
    var pointerCDBlock: Int = 0
    var pointerComment: Int = 0
    var channelType: Int = 0
    var shortSignalName: String = ""
    var signalDescription: String = ""
    var startOffsetInBits: Int = 0
    var numberOfBits: Int = 0
    var signalDataType: Int = 0
    var valueRangeValid: Boolean = false
    var minSignalValue: Double = 0.0
    var maxSignalValue: Double = 0.0
    var sampleRate: Double = 0.0
    var pointerLongSignalName: Int = 0
    var pointerDisplayName: Int = 0
    var additionalByteOffset: Int = 0

    makeCNBlock()

    /**
     * These four are built after makeCNBlock because they read its pointers. Field initializers
     * run in order, so placed earlier they would see zero pointers.
     */
    var ccBlock = new CCBlock(_bytes, pointerCCBlock)
    var ceBlock = new CEBlock(_bytes, pointerCEBlock)
    /**
     * A zero name pointer gives an empty string through TXBlock's check, which lets the name logic
     * in MDF fall back to the display name.
     */
    var longSignalName = (new TXBlock(_bytes, pointerLongSignalName)).Text
    var displayName = (new TXBlock(_bytes, pointerDisplayName)).Text

    def makeCNBlock() = {
      var offset: Int = _offset

      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 4
      // Pointers here are read unsigned and narrowed to Int; offsets below 2^31 come out the same
      // as a signed read.
      pointerNextCNBlock = bytes2uint32(_bytes, offset).toInt
      offset += len

      len = 4
      pointerCCBlock = bytes2uint32(_bytes, offset).toInt
      offset += len

      len = 4
      pointerCEBlock = bytes2uint32(_bytes, offset).toInt
      offset += len

      len = 4
      pointerCDBlock = bytes2uint32(_bytes, offset).toInt
      offset += len

      len = 4
      pointerComment = bytes2uint32(_bytes, offset).toInt
      offset += len

      len = 2
      channelType = bytes2uint16(_bytes, offset)
      offset += len

      len = 32
      // A fixed 32-byte field; its trimmed length is what the name logic in MDF compares with 32.
      shortSignalName = bytes2str(_bytes, offset, len)
      offset += len

      len = 128
      signalDescription = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      startOffsetInBits = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      numberOfBits = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      signalDataType = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      valueRangeValid = bytes2bool(_bytes, offset)
      offset += len

      len = 8
      minSignalValue = bytes2real(_bytes, offset)
      offset += len

      len = 8
      maxSignalValue = bytes2real(_bytes, offset)
      offset += len

      len = 8
      sampleRate = bytes2real(_bytes, offset)
      offset += len

      len = 4
      pointerLongSignalName = bytes2sint32(_bytes, offset)
      offset += len

      len = 4
      pointerDisplayName = bytes2sint32(_bytes, offset)
      offset += len

      len = 2
      additionalByteOffset = bytes2uint16(_bytes, offset)
      offset += len
    }
  }

  /**
   * Parses a conversion block; conversionData is a flat list whose layout depends on
   * conversionType, and get reads it for type 11.
   */
  class CCBlock(var _bytes: Array[Byte], var _offset: Int) {
    var arrayBuffer: Array[Byte] = _

    var blockTypeIdentifier: String = ""
    var blockSize: Int = 0
    var physicalValueRangeValid: Boolean = false
    var minPhysicalSignalValue: Double = 0.0
    var maxPhysicalSignalValue: Double = 0.0
    var physicalUnit: String = ""
    var conversionType: Int = 0
    var sizeInformation: Int = 0

    var conversionData: Array[Any] = _
    var p1: Double = 0.0
    var p2: Double = 0.0

    makeCCBlock()

    def makeCCBlock() = {
      arrayBuffer = _bytes
      var offset: Int = _offset

      var len: Int = 2
      blockTypeIdentifier = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      blockSize = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      physicalValueRangeValid = bytes2bool(_bytes, offset)
      offset += len

      len = 8
      minPhysicalSignalValue = bytes2real(_bytes, offset)
      offset += len

      len = 8
      maxPhysicalSignalValue = bytes2real(_bytes, offset)
      offset += len

      len = 20
      physicalUnit = bytes2str(_bytes, offset, len)
      offset += len

      len = 2
      conversionType = bytes2uint16(_bytes, offset)
      offset += len

      len = 2
      sizeInformation = bytes2uint16(_bytes, offset)
      offset += len

      conversionData = Array[Any]()

      // Type 0 stores the offset p1 and the factor p2, also appended to conversionData. Type 11
      // stores sizeInformation pairs of an 8-byte value and a 32-byte text, alternating, such as
      // [0.0, off, 1.0, on]. The listed types with empty branches leave the list empty, and
      // unlisted types print a message.
      conversionType match {
        case 0 => {
          len = 8
          p1 = bytes2real(_bytes, offset)
          conversionData = conversionData :+ p1
          offset += len
          len = 8
          p2 = bytes2real(_bytes, offset)
          conversionData = conversionData :+ p2
          offset += len
        }
        case 1 => {

        }
        case 2 => {

        }
        case 6 => {

        }
        case 7 => {

        }
        case 8 => {

        }
        case 9 => {

        }
        case 10 => {

        }
        case 11 => {
          for (idx <- 0 until sizeInformation) {
            len = 8
            conversionData = conversionData :+ bytes2real(_bytes, offset)
            offset += len
            len = 32
            conversionData = conversionData :+ bytes2str(_bytes, offset, len)
            offset += len
          }
        }
        case 12 => {

        }
        case 132 => {

        }
        case 133 => {

        }
        case 65535 => {

        }
        case _ => println("No ConversionType")
      }
    }
  }

  /**
   * Result of a lookup: time and data are parallel arrays of equal length, and text holds type 11
   * labels. The query methods expect time to rise from sample to sample.
   */
  class Channel() {
    var arrayBuffer: Array[Byte] = _
    var channelName: String = ""
    var longChannelName: String = ""
    var idxCGBlock: Int = 0
    var cNBlock: CNBlock = _
    var cCBlock: CCBlock = _
    var time: Array[Double] = _
    var data: Array[Double] = _
    var text: Array[String] = _

    // get signal data by time point
    def getDataByTime(realTime: Double): Double = {
      // Returns 0.0 when there is no numeric data or when realTime lies outside the time axis.
      if (data == null || data.length <= 0) return 0.0

      var realData: Double = 0.0
      var index = getArrayIndex(time, realTime)
      if (index < 0) return 0.0
      // The last sample has no right neighbour, so its value is returned unchanged.
      if (index == time.length - 1) return data(index)
      var t1: Double = time(index)
      var t2: Double = time(index + 1)
      var d1: Double = data(index)
      var d2: Double = data(index + 1)
      // Linear interpolation between the bracketing samples: times 0 and 1 with data 10 and 20
      // give 12.5 at time 0.25.
      realData = d1 + (d2 - d1) * (realTime - t1) / (t2 - t1)
      realData
    }

    // get raw data by time point
    def getRawDataByTime(realTime: Double): Double = {
      if (data == null || data.length <= 0) return 0.0

      // Returns the sample at or before realTime without interpolating, so each value holds until
      // the next time stamp.
      var index = getArrayIndex(time, realTime)
      if (index < 0) return 0.0
      data(index)
    }

    // get time index
    private def getArrayIndex(currentArray: Array[Double], realTime: Double): Int = {
      // Finds i with time(i) ≤ realTime < time(i + 1) by a linear scan. A time exactly equal to
      // the last stamp gives the last index; anything else outside the range gives -1.
      if (currentArray == null || currentArray.length <= 0) return 0

      for (i <- 0 until time.length - 1) if (i != time.length && time(i) <= realTime && time(i + 1) > realTime) return i

      if (time(time.length - 1) == realTime) time.length - 1 else -1
    }

    // resample data a/w to rate
    def resampleData(Rate: Double): (Array[Double], Array[Double]) = {
      // Returns null for an empty time axis; Rate must be positive for the loop below to advance.
      if (time.length <= 0) return null

      var newData = new ArrayBuffer[Double]()
      var newTime = new ArrayBuffer[Double]()
      var minTime: Double = time(0)
      var maxTime: Double = time(time.length - 1)
      // Starts at the first multiple of Rate not below minTime: minTime 0.37 with Rate 0.1 first
      // gives 0.3, which is below it, so the grid starts at 0.4.
      var realTime = (minTime / Rate).toInt * Rate
      if (realTime < minTime) realTime += Rate

      // Steps by adding Rate, up to and including maxTime, and interpolates a value at each point.
      while (realTime <= maxTime) {
        newTime.append(realTime)
        newData.append(getDataByTime(realTime))
        realTime += Rate
      }

      (newTime.toArray, newData.toArray)
    }

    // resample raw data a/w to rate
    def resampleRawData(Rate: Double): (Array[Double], Array[Double]) = {

      var newData = new ArrayBuffer[Double]()
      var newTime = new ArrayBuffer[Double]()
      // Same grid as resampleData, with held values instead of interpolated ones; time must be
      // non-empty because time(0) is read directly.
      var minTime: Double = time(0)
      var maxTime: Double = time(time.length - 1)
      var realTime = (minTime / Rate).toInt * Rate
      if (realTime < minTime) realTime += Rate

      while (realTime <= maxTime) {
        newTime.append(realTime)
        newData.append(getRawDataByTime(realTime))
        realTime += Rate
      }

      (newTime.toArray, newData.toArray)
    }

  }
}
