/*
 * Loads a hyperspectral image from HDFS as byte blocks, decodes each block into a pixels-by-bands
 * float matrix keyed by its first pixel index, and hands the cached RDD plus a 15360-by-bands
 * matrix to PPI. Header values are broadcast so executors can decode blocks, and the total run
 * time is logged.
 */
package jingle.ppi

import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import Read.HSIInputFormat
import Read.HSIhdr
import Array._
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object Extraction {

  def main(args: Array[String]): Unit = {

    val logger: Logger = LoggerFactory.getLogger("runlog." + Extraction.getClass())
    logger.info("==================start PPI================")    
    
    val t1 = System.currentTimeMillis()
    val path = sys.env.getOrElse("HDFS_URI", "hdfs://10.10.10.47:9000")
    val filename = args(0)
    val header = new HSIhdr(filename, path)
    val bands = header.getBands
    val row = header.getRow
    val col = header.getCol
    val mat = JTool.createMat(15360, bands)

    val home = System.getenv("SPARK_HOME")
    val spark = new SparkContext(args(1), "PPI", home)
    // Tuple order is row, col, bands, datatype, interleave; the decoder below reads it by
    // position.
    val bconf = spark.broadcast((row, col, bands, header.getDatatype, header.getInter))

    val file = spark.newAPIHadoopFile(path + filename, classOf[HSIInputFormat], classOf[Integer], classOf[Array[Byte]])
    val hsidata = file.map { pair =>
      var datasize: Short = 0

      // Datatype code 1 is read as 1 byte per sample, 2 and 12 as 2 bytes and 4 as 4 bytes.
      bconf.value._4 match {
        case 1 => datasize = 1
        case 2 => datasize = 2
        case 4 => datasize = 4
        case 12 => datasize = 2
        case _ => { sys.error("不支持该格式！") }
      }

      val data = pair._2
      val len: Int = data.length
      val col: Int = bconf.value._2
      val bands: Int = bconf.value._3
      val interleave = bconf.value._5

      // Key divided by bytes per pixel: a key of 4800 with 200 bands of 2 bytes gives pixel 12.
      val key: Int = pair._1 / (bands * datasize)
      // Integer division drops a partial trailing pixel, so 40000 bytes with 200 bands of 2 bytes
      // give 100 pixels.
      val pixels: Int = len / (datasize * bands)

      val fdata = interleave.toLowerCase match {
        case "bil" => JTool.BtoFBil(data, pixels, col, bands, datasize)
        case "bip" => JTool.BtoFBip(data, pixels, bands, datasize)
        // An unknown interleave only prints a message and yields an all-zero matrix, unlike an
        // unknown datatype, which throws.
        case _ => { println("不支持该格式！"); ofDim[Float](pixels, bands) }
      }

      (key, fdata)
    }.cache()
    
    val ppi = new PPI(hsidata,mat,spark,header)
    ppi.process()
    
    val t2 = System.currentTimeMillis()
    JTool.sparkppi.info("The time of PPI:" + (t2-t1))

  }

}
