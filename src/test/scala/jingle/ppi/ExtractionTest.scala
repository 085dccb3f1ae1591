/*
 * Tests the whole extraction on a synthetic three-line, four-column, three-band cube for both
 * 2-byte and 1-byte samples. Also tests the record reader over splits smaller than a line, and the
 * BIP and BIL decoders on hand-built buffers.
 */
package jingle.ppi

import java.io.{ByteArrayOutputStream, File}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.{Job, TaskAttemptID}
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._
import Read.HSIInputFormat

class ExtractionTest {
  @Test def findsEndmembers(): Unit = for (t <- Seq(2, 1)) {
    // x + y = 110: ends (1,0), (3,2); (0,1) just off their line; the rest inside
    val px = Array.tabulate(12)(i => Seq(40 + 15 * (i % 3), 70 - 15 * (i % 3), 11))
    px(1) = Seq(10, 100, 10); px(11) = Seq(100, 10, 10); px(4) = Seq(55, 55, 12)
    val bil = ByteBuffer.allocate(36 * t).order(ByteOrder.LITTLE_ENDIAN)
    // Writes each line with the four columns of each band in turn, the layout BtoFBil decodes.
    for (r <- 0 to 2; b <- 0 to 2; c <- 0 to 3) if (t == 1) bil.put(px(r * 4 + c)(b).toByte) else bil.putShort(px(r * 4 + c)(b).toShort)
    val dir = Files.createTempDirectory("ppi")
    Files.write(dir.resolve("cube.img"), bil.array)
    // The capitalised Lines key and the multi-line wavelength exercise the header parser's
    // lowercasing and its skipping of lines without '='.
    Files.write(dir.resolve("cube.hdr"), s"samples = 4\nLines = 3\nbands = 3\ndata type = $t\ninterleave = bil\nwavelength = {\n 1, 2,\n 3}".getBytes)
    val jpg = new File("/home/analyst/jingle/ppi.jpg")
    // Deleting the file first means the existence check shows that this run wrote it.
    jpg.delete()
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Extraction.main(Array(dir + "/cube.img", "local[2]")))
    // Output tokens are compared as a set, so their order and the line breaks do not matter.
    assertEquals(Set("tav:10240", "(1,0)", "(3,2)"), out.toString.split("\\s+").toSet)
    assertTrue(jpg.exists)
    // Stopping the context lets the next loop pass create a fresh one.
    org.apache.spark.SparkContext.getOrCreate().stop()
  }

  @Test def readsEachLineOnceAcrossSplits(): Unit = {
    val dir = Files.createTempDirectory("hsi")
    val data = Array.tabulate(36)(_.toByte)
    Files.write(dir.resolve("cube.img"), data)
    Files.write(dir.resolve("cube.hdr"), "samples = 2\nbands = 3\ndata type = 12".getBytes)
    val job = Job.getInstance
    FileInputFormat.addInputPath(job, new Path("file://" + dir + "/cube.img"))
    // Lines are 12 bytes (2 samples × 3 bands × 2 bytes, since type 12 falls back to 2). With
    // 5-byte splits, most splits hold no line start and lines cross split ends.
    FileInputFormat.setMaxInputSplitSize(job, 5)
    val format = new HSIInputFormat
    val read = format.getSplits(job).asScala.flatMap { split =>
      val reader = format.createRecordReader(split, null)
      reader.initialize(split, new TaskAttemptContextImpl(job.getConfiguration, new TaskAttemptID))
      Iterator.continually(reader.nextKeyValue).takeWhile(identity).map(_ => (reader.getCurrentKey, reader.getCurrentValue.toSeq)).toList
    }
    assertEquals(Seq(0, 12, 24).map(k => (k, data.slice(k, k + 12).toSeq)), read)
  }

  @Test def decodesRecords(): Unit = {
    val bip = Seq(0f, 1f, 2f, 10f, 11.5f, -12f)
    val bytes = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
    bip.foreach(bytes.putFloat)
    assertEquals(bip.grouped(3).toList, JTool.BtoFBip(bytes.array, 2, 3, 4).map(_.toSeq).toList)
    bytes.clear()
    Seq(0, 10, -20, 1, 11, 21).foreach(v => bytes.putShort(v.toShort))
    // One BIL line of three columns; -20 stays negative, which shows shorts decode as signed.
    assertEquals(Seq(Seq(0f, 1f), Seq(10f, 11f), Seq(-20f, 21f)), JTool.BtoFBil(bytes.array, 3, 3, 2, 2).map(_.toSeq).toSeq)
  }
}
