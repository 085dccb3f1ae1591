/*
 * Reads the header whose name is the data file's with its extension replaced by .hdr, once, at
 * construction. The getters then parse the values on each call.
 */
package jingle.ppi.Read

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import scala.io.Source

/** ENVI header beside the data file path + filename */
class HSIhdr(filename: String, path: String) {
  private val file = new Path(path + filename)
  private val dot = file.getName.lastIndexOf('.')
  private val hdr = new Path(file.getParent, (if (dot < 0) file.getName else file.getName.take(dot)) + ".hdr")
  private val in = hdr.getFileSystem(new Configuration).open(hdr)
  /**
   * Only the first line of a multi-line value is kept, and a later duplicate key wins. A missing
   * key throws only when its getter is called.
   */
  private val keys = try Source.fromInputStream(in).getLines.filter(_.contains("=")).map { l =>
    val i = l.indexOf('=')
    (l.take(i).trim.toLowerCase, l.drop(i + 1).trim)
  }.toMap finally in.close()

  def getCol = keys("samples").toInt
  def getRow = keys("lines").toInt
  def getBands = keys("bands").toInt
  def getDatatype = keys("data type").toInt
  def getInter = keys("interleave")
}
