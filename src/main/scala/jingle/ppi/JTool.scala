/*
 * Holds the numeric steps of a pixel purity index. createMat makes random unit skewers, the
 * decoders turn raw little-endian samples into per-pixel spectra, and calcMaxMin finds each
 * skewer's extreme pixels in one block. calFinalMaxMin merges these block results pairwise, and
 * countIndex tallies how often each pixel was an extreme. drawIndex draws those tallies as a
 * grayscale JPEG.
 */
package jingle.ppi

import java.awt.image.BufferedImage
import java.io.File
import java.nio.{ByteBuffer, ByteOrder}
import javax.imageio.ImageIO
import org.slf4j.LoggerFactory
import scala.util.Random

object JTool {

  val sparkppi = LoggerFactory.getLogger("sparkppi")
  // each skewer: (max projection, its pixel, min projection, its pixel)
  type MaxMin = Array[(Double, Int, Double, Int)]

  /**
   * Gaussian draws scaled to length 1 give directions spread evenly over the sphere.
   */
  def createMat(n: Int, bands: Int): Array[Array[Float]] = Array.fill(n) {
    val v = Array.fill(bands)(Random.nextGaussian().toFloat)
    val norm = math.sqrt(dot(v, v))
    v.map(x => (x / norm).toFloat)
  }

  private def dot(a: Array[Float], b: Array[Float]) = {
    var s = 0.0
    var i = 0
    while (i < a.length) { s += a(i).toDouble * b(i); i += 1 }
    s
  }

  private def samples(data: Array[Byte], datasize: Int): Int => Float = {
    val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // Bytes read as unsigned 0..255 and shorts as signed; any other size reads 4-byte floats. i
    // counts samples, not bytes.
    i => if (datasize == 1) data(i) & 255 else if (datasize == 2) buf.getShort(i * 2) else buf.getFloat(i * 4)
  }

  def BtoFBil(data: Array[Byte], pixels: Int, col: Int, bands: Int, datasize: Int) = {
    val s = samples(data, datasize)
    Array.tabulate(pixels, bands)((p, b) => s((p / col * bands + b) * col + p % col))
  }

  def BtoFBip(data: Array[Byte], pixels: Int, bands: Int, datasize: Int) = {
    val s = samples(data, datasize)
    Array.tabulate(pixels, bands)((p, b) => s(p * bands + b))
  }

  /**
   * first is the block's first global pixel index, so results from different blocks can be
   * compared.
   */
  def calcMaxMin(block: Array[Array[Float]], mat: Array[Array[Float]], first: Int): MaxMin = mat.map { s =>
    val d = block.map(dot(_, s))
    // Ties keep the lowest index, and an empty block throws.
    val (max, min) = (d.indices.maxBy(d(_)), d.indices.minBy(d(_)))
    (d(max), first + max, d(min), first + min)
  }

  def calFinalMaxMin(x: MaxMin, y: MaxMin): MaxMin = x.zip(y).map { case (a, b) =>
    // Strict comparisons keep x's pixel on ties.
    val max = if (b._1 > a._1) b else a
    val min = if (b._3 < a._3) b else a
    (max._1, max._2, min._3, min._4)
  }

  def countIndex(maxMin: MaxMin, pixes: Int) = {
    val index = new Array[Int](pixes)
    // Each skewer adds two counts, both to the same pixel if it was both extremes.
    maxMin.foreach { m => index(m._2) += 1; index(m._4) += 1 }
    index
  }

  def drawIndex(index: Array[Int], file: String, row: Int, col: Int): Unit = {
    val img = new BufferedImage(col, row, BufferedImage.TYPE_BYTE_GRAY)
    val max = index.max
    // Counts are scaled so the largest becomes 255; for example, 3 out of a maximum of 6 gives
    // 127.
    for (r <- 0 until row; c <- 0 until col) img.getRaster.setSample(c, r, 0, index(r * col + c) * 255 / max)
    new File(file).getParentFile.mkdirs()
    ImageIO.write(img, "jpg", new File(file))
  }

  /**
   * Spectral angle in radians: 0 for parallel spectra, up to pi for opposite ones.
   */
  def SAD(a: Array[Float], b: Array[Float]) = math.acos(dot(a, b) / math.sqrt(dot(a, a) * dot(b, b))).toFloat
}
