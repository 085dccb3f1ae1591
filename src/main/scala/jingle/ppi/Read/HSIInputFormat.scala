/*
 * Splits a raw image file into one record per image line. Each line is read whole by the split in
 * which it starts, even when it runs past that split's end, so contiguous splits yield every line
 * once.
 */
package jingle.ppi.Read

import org.apache.hadoop.fs.FSDataInputStream
import org.apache.hadoop.mapreduce.{InputSplit, RecordReader, TaskAttemptContext}
import org.apache.hadoop.mapreduce.lib.input.{FileInputFormat, FileSplit}

/** One record an image line: key its byte offset, value its bytes */
class HSIInputFormat extends FileInputFormat[Integer, Array[Byte]] {

  def createRecordReader(split: InputSplit, context: TaskAttemptContext) = new RecordReader[Integer, Array[Byte]] {
    var in: FSDataInputStream = _
    var size, pos, end = 0L
    var value: Array[Byte] = _

    def initialize(split: InputSplit, context: TaskAttemptContext): Unit = {
      val fs = split.asInstanceOf[FileSplit]
      val header = new HSIhdr(fs.getPath.toString, "")
      // Bytes per sample come from the data type: types 1 and 4 map to 1 and 4 bytes, and any
      // other type to 2.
      size = header.getCol * header.getBands * Map(1 -> 1, 4 -> 4).getOrElse(header.getDatatype, 2)
      // the lines that start in this split
      pos = (fs.getStart + size - 1) / size * size - size
      end = fs.getStart + fs.getLength
      in = fs.getPath.getFileSystem(context.getConfiguration).open(fs.getPath)
    }

    def nextKeyValue = pos + size < end && {
      pos += size
      value = new Array[Byte](size.toInt)
      in.readFully(pos, value)
      true
    }

    def getCurrentKey: Integer = pos.toInt
    def getCurrentValue = value
    def getProgress = 0f
    def close() = if (in != null) in.close()
  }
}
