/*
 * Scores every pixel block against mat through JTool and draws the per-pixel counts as an image.
 * Pixels counting above a derived threshold are then compared pairwise by SAD, and the distinct
 * coordinates of differing pairs are printed, with each stage's time logged.
 */
package jingle.ppi

import org.apache.spark.SparkContext
import org.apache.spark.SparkContext._
import org.apache.spark.rdd.RDD
import Read.HSIhdr

class PPI(val DataR:RDD[(Int,Array[Array[Float]])], val mat:Array[Array[Float]], var spark:SparkContext, val header:HSIhdr){

  
  val tav=10
   
   def process():Unit={
     calcMaxMin()
   }
    
    /**
   * 每个线程计算每个pixel起始点的最大值最小值下标
   */
  private def calcMaxMin(){
    val row=header.getRow
    val col=header.getCol
    val bands=header.getBands
    val pixes=row*col
    val bc=spark.broadcast((mat,bands,row,col))

    var t1 = System.currentTimeMillis()
    // Each block is scored with its starting key; reduce merges the partial results and throws if
    // the RDD is empty.
    val maxMin=DataR.map{ pair => 
      JTool.calcMaxMin(pair._2, bc.value._1, pair._1)
    }.reduce((x,y)=>JTool.calFinalMaxMin(x,y))
   
    val index = JTool.countIndex(maxMin, pixes)
    var t2 = System.currentTimeMillis()
    JTool.sparkppi.info("The time of multiple:" + (t2-t1))
    
    JTool.drawIndex(index,"/home/analyst/jingle/ppi.jpg",row,col)
    
    t1=System.currentTimeMillis()
    val cn = index.count{ t => t>0 }
    // Integer division: 15360 rows and 1024 counted pixels give 30, while zero counted pixels
    // throws ArithmeticException.
    val tav = mat.length*2/cn
    println("tav:"+tav)
    t2 = System.currentTimeMillis()
    JTool.sparkppi.info("the time of tav:" + (t2-t1))
    
    t1 = System.currentTimeMillis()
    val bc1=spark.broadcast((index,tav))
    val pure=DataR.flatMap{ pair=>
        val len=pair._2.length
        (0 until len).map{ i=> ( pair._1+i , pair._2(i) )   }
     }.filter{ pair=>
        bc1.value._1(pair._1)>bc1.value._2
     }.cache()

    // Cartesian yields n squared pairs with both orders included, so each differing pair's indices
    // appear twice before distinct.
    val result=pure.cartesian(pure).map{ pair=>
        var t=0.0f
        if(pair._1==pair._2)
          t=0
        else
          t=JTool.SAD(pair._1._2, pair._2._2)
        Array(pair._1._1.toFloat,pair._2._1.toFloat,t)
    }.filter{ f=>
      // Pairs above 0.01 become (index % col, index / col) for both pixels; index 1234 with 500
      // columns gives (234, 2).
      f(2)>0.01
    }.flatMap{ x=>
       (0 to 1).map{ i=>
         (x(i).toInt%bc.value._4,x(i).toInt/bc.value._4)
      }
    }.distinct().collect()
    
    val len = result.length
    var i=0
    while(i < len){
      print(result(i)+" ")
      i+=1
      if(i%5 == 0) print("\n")
    }
    print("\n")

    t2 = System.currentTimeMillis()
    JTool.sparkppi.info("The time of SAD:" + (t2-t1))
  }
    
    
}
