/*
 * Rewrites the bytecode of a Spark writer class at runtime with ASM, either replacing its
 * runCommand body with a reporting-only call or adding a caching hook at the start of its save
 * methods. disableSparkWritesForWriterClass reads the class file, passes it through
 * SparkWritesDisablerVisitor and hands the new bytes to Loader.loadClass under the same class
 * name. The patched runCommand calls SparkWritesDisabler.garsalixHandleWriteCommand, which tells
 * listeners a write succeeded but runs it only under one job group. The patched save calls
 * SparkWritesPersister.garsalixHandleSaveCommand, which persists the writer's Dataset at
 * CACHE_STORAGE_LEVEL.
 */
package io.garsalix.sparkcollector.spark.nowrites

import io.garsalix.sparkcollector.lineage.utils.ReflectionHelpers
import io.garsalix.sparkcollector.logging.{ErrorCapturerUtil, GarsalixLogging}
import io.garsalix.sparkcollector.util.Loader
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.garsalix.GarsalixSparkHacks
import org.apache.spark.sql.{DataFrameWriter, Dataset, SparkSession}
import org.apache.spark.storage.StorageLevel
import caldezo.garsalix.org.objectweb.asm.{ClassReader, ClassVisitor, ClassWriter, MethodVisitor, Opcodes}
import caldezo.garsalix.org.objectweb.asm.commons.AdviceAdapter

object SparkWritesPersister extends GarsalixLogging {

  /**
   * Process-wide setting read by the injected save hook on every call; addCachePersist overwrites
   * it, so the last call's level applies to all later saves.
   */
  var CACHE_STORAGE_LEVEL =  StorageLevel.MEMORY_ONLY

  /**
   * Will modify the `org.apache.spark.sql.DataFrameWriter.save` method in order to add `dataframe.persist` before writing,
   * in order to speedup the read just after write for datastats
   */
  def addCachePersist(storageLevel: StorageLevel = StorageLevel.MEMORY_ONLY, classLoader: ClassLoader = getClass.getClassLoader): Unit = {
    // Set before patching so the first patched save already uses the requested level.
    CACHE_STORAGE_LEVEL = storageLevel
    // patchRunCommand is false, so real writes still happen; only the save entry hook is added.
    SparkWritesDisabler.disableSparkWritesForWriterClass("org.apache.spark.sql.DataFrameWriter", patchRunCommand = false,patchSave = true, classLoader)
  }

  // callback on before save which adds a persist (and plays nice with datastats after)
  def garsalixHandleSaveCommand(dfWriter: DataFrameWriter[_]) = {
    // The writer's Dataset is read reflectively from its "df" field; if the field is absent this
    // is None and save runs with no caching.
    val maybeDf = ReflectionHelpers.reflectGetFieldIfExists[Dataset[_]](dfWriter, "df")

    logInfo(s"Captured DataFrameWriter.save() call, df extracated?: ${maybeDf.isDefined}", true)
    maybeDf.foreach {
      df =>
        // persist only marks the Dataset; the write that follows fills the cache, so a read right
        // after it is served from memory.
        df.persist(CACHE_STORAGE_LEVEL)
    }
  }

}

object SparkWritesDisabler extends GarsalixLogging {

  /**
   * Compared with the thread-local "spark.jobGroup.id" property, which SparkContext.setJobGroup
   * sets, to let real writes through.
   */
  val GARSALIX_ALLOW_SPARK_WRITES_JOB_GROUPID = "garsalix-allow-spark-writes"

  /**
   * The block's result is className; ErrorCapturerUtil.captureErrors receives any exception raised
   * while reading, rewriting or loading the class.
   */
  def disableSparkWritesForWriterClass(className: String, patchRunCommand: Boolean = true, patchSave: Boolean = false, classLoader: ClassLoader = ClassLoader.getSystemClassLoader): Option[String] = {
    ErrorCapturerUtil.captureErrors("error when trying to modify DataFrameWriter") {

      logWarn(s"Trying to modify DataFrameWriter done...")

      // e.g. org.apache.spark.sql.DataFrameWriter
      val is = Thread.currentThread().getContextClassLoader.getResourceAsStream(className.replace('.', '/') + ".class")
      // The class file comes from the thread's context class loader, not from classLoader; the
      // stream is closed in finally whether or not ClassReader succeeds.
      val reader = try new ClassReader(is) finally if (is != null) is.close()

      // COMPUTE_FRAMES makes ASM rebuild stack map frames and max stack sizes for the injected
      // instructions, which the JVM verifier checks.
      val writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES)

      // The visitor compares against the internal name, e.g. org/apache/spark/sql/DataFrameWriter,
      // the slash form ASM reports.
      val visitor = new SparkWritesDisablerVisitor(writer, className.replace(".","/"), patchRunCommand, patchSave)

      // EXPAND_FRAMES is needed because AdviceAdapter, used for save, works only on expanded
      // frames.
      reader.accept(visitor, ClassReader.EXPAND_FRAMES)

      Loader.loadClass(classLoader, writer.toByteArray(), className)
      logWarn(s"Trying to modify DataFrameWriter done.")
      className
    }
  }

  /**
   * Uses the defaults: replace runCommand only, with no save hook, and load into the system class
   * loader.
   */
  def disableSparkWrites(): Unit = {
    this.disableSparkWritesForWriterClass("org.apache.spark.sql.DataFrameWriter")
  }

  // TODO: capture modified metrics, etc
  def garsalixHandleWriteCommand(session: SparkSession, name: String, command: LogicalPlan): Unit = {
    // SKIP: Spark 3.4 would otherwise run the command as soon as the plan is looked at (and report it itself)
    val qe = session.sessionState.executePlan(command, org.apache.spark.sql.execution.CommandExecutionMode.SKIP)
    // Only the job group GARSALIX_ALLOW_SPARK_WRITES_JOB_GROUPID executes the plan through qe.toRdd.
    // Otherwise listeners are told of success without anything being written.
    if(Option(session.sparkContext.getLocalProperty("spark.jobGroup.id")).contains(GARSALIX_ALLOW_SPARK_WRITES_JOB_GROUPID)){
      logWarn(s"Spark writes disabled, but still running original spark write command as writes were forced by jobGroup=$GARSALIX_ALLOW_SPARK_WRITES_JOB_GROUPID")
      // toRdd forces the command's plan to be prepared and run, so the write really happens before
      // listeners are told.
      qe.toRdd
      GarsalixSparkHacks.callSparkListenerOnSuccess(name, qe)
    } else {
      logWarn("Logging a write to Garsalix when actual spark writes disabled...")
      // Nothing is written, yet listeners get the same success call under the name "command".
      GarsalixSparkHacks.callSparkListenerOnSuccess(name, qe)
    }
  }

}

class SparkWritesDisablerVisitor(classWriter: ClassVisitor, expectedClassName: String, patchRunCommand: Boolean, patchSave: Boolean) extends ClassVisitor(Opcodes.ASM6, classWriter) with GarsalixLogging {

  /**
   * None until ASM calls visit, which comes before any visitMethod, so classNameMatches sees the
   * name in time.
   */
  var actualClassName: Option[String] = None

  /**
   * JVM descriptor of runCommand(SparkSession, LogicalPlan): Unit; 92 adds a String for the
   * handler's name argument.
   */
  val expectedRunCommandMethodDec = "(Lorg/apache/spark/sql/SparkSession;Lorg/apache/spark/sql/catalyst/plans/logical/LogicalPlan;)V"
  val handleWriteCommandMethodDec = "(Lorg/apache/spark/sql/SparkSession;Ljava/lang/String;Lorg/apache/spark/sql/catalyst/plans/logical/LogicalPlan;)V"

  val KSU_OLD_METHOD_PREFIX = "before_ksu_"

  override def visitMethod(access: Int, oldName: String, desc: String, signature: String, exceptions: Array[String]): MethodVisitor = {
    // Logs every method whose name contains the target words, a wider set than the exact matches
    // patched below.
    if ((oldName.contains("runCommand") && patchRunCommand) || (oldName.contains("save") && patchSave)) {
      logInfo(s"visitMethod(class='$actualClassName', access=$access, oldName=$oldName, desc=$desc, signature=$signature, exceptions=${if (exceptions == null) "" else exceptions.mkString("Array(", ", ", ")")})")
    }

    // find method to override
    if (patchRunCommand && oldName.equals("runCommand") && desc.equals(expectedRunCommandMethodDec) && classNameMatches) {
      // Emits the replacement body into the class writer's runCommand method.
      return generateNewRunCommandBody(access, desc, signature, exceptions, oldName)
    }

    // find save method(s) to override
    val expectedSaveFunc1MethodDesc = "(Ljava/lang/String;)V" // def save(path: String)
    // Both overloads, save(path) and save(), get the same entry hook.
    val expectedSaveFunc0MethodDesc = "()V" // def save()

    if (patchSave && oldName.equals("save") && 
                    (desc.equals(expectedSaveFunc1MethodDesc) || desc.equals(expectedSaveFunc0MethodDesc)) && 
                    classNameMatches) {
      // The writer's method visitor is wrapped, so the original save body is copied after the
      // injected call.
      val mv = cv.visitMethod(access, oldName, desc, signature, exceptions)
      return new RunOnMethodEnterAdapter(Opcodes.ASM6, mv, access, oldName, desc)
    }

    // Every other method is copied unchanged.
    super.visitMethod(access, oldName, desc, signature, exceptions)
  }

  private def classNameMatches: Boolean = {
    actualClassName match {
      // Substring test: any internal name containing the expected one matches, e.g.
      // org/apache/spark/sql/DataFrameWriterV2 also contains org/apache/spark/sql/DataFrameWriter.
      case Some(className) => className.contains(expectedClassName)
      case None => logWarn(s"class name not provided by ASM4")
        false
    }
  }

  /**
   * Emits System.out.println(msg) into the generated method; it leaves the operand stack as it
   * found it.
   */
  private def opCodePrintln(mv: MethodVisitor, msg: String) : Unit = {
    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;")
    mv.visitLdcInsn(msg)
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V")
  }

  private def opCodeGetObject(mv: MethodVisitor, scalaObjName: String) : String = {
    // A Scala object compiles to class Name$ holding its single instance in static MODULE$; the
    // name must be the slash-separated full path.
    val objClassName = s"$scalaObjName$$" // FIXME: handle packages
    mv.visitFieldInsn(Opcodes.GETSTATIC, objClassName, "MODULE$", s"L$objClassName;")
    objClassName
  }

  private def opCodeCallObjectFn(mv: MethodVisitor, objClass: String, fnName: String, methodDesc: String) : Unit = {
    // The receiver and all arguments must already be on the stack in descriptor order.
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, objClass, fnName, methodDesc)
  }

  /**
   * Stack built for the call: MODULE$, then session from local 1, the literal "command", and plan
   * from local 2; local 0 is the writer itself.
   */
  private def generateNewRunCommandBody(access: Int, desc: String, signature: String, exceptions: Array[String], oldName: String) = {
    val mv = cv.visitMethod(access, oldName, desc, signature, exceptions)

    mv.visitCode()

    logWarn(s"Patching DataFrameWriter.runCommand to disable spark writes...")
    opCodePrintln(mv, "Spark writes disabled by Garsalix, only reporting to Garsalix!")
    val handlerObjectClassName = opCodeGetObject(mv, "io/garsalix/sparkcollector/spark/nowrites/SparkWritesDisabler") // FIXME: don't hardcode the package

    // pass (sparkSession, "command", logicalPlan) on to garsalixHandleWriteCommand: Spark 3.4 names every write "command"
    mv.visitVarInsn(Opcodes.ALOAD, 1)
    mv.visitLdcInsn("command")
    mv.visitVarInsn(Opcodes.ALOAD, 2)
    opCodeCallObjectFn(mv, handlerObjectClassName, "garsalixHandleWriteCommand", handleWriteCommandMethodDec)

    mv.visitInsn(Opcodes.RETURN) // there is no return value
    mv.visitEnd()
    mv
  }

  /**
   * ASM calls visit once, before any method, with the internal name of the class.
   */
  override def visit(version: Int, access: Int, name: String, signature: String, superName: String, interfaces: Array[String]): Unit = {
    actualClassName = Some(name) // name contains package, but with / instead of .
    super.visit(version, access, name, signature, superName, interfaces)
  }

  /**
   * AdviceAdapter runs onMethodEnter before the method's own instructions.
   */
  class RunOnMethodEnterAdapter(api: Int, mv: MethodVisitor, access: Int, name: String, desc: String)
    extends AdviceAdapter(api, mv, access, name, desc) {

    override protected def onMethodEnter(): Unit = {
      logWarn(s"Patching DataFrameWriter.save to add dataframe.persist()...")
      opCodePrintln(mv, "Running a Garsalix-patched DataFrameWriter.save() to add option to persist the DataFrame to speedup datastats!")
      val objClassName = opCodeGetObject(mv, "io/garsalix/sparkcollector/spark/nowrites/SparkWritesPersister") // FIXME: don't hardcode the package
      // Local 0 is this, the DataFrameWriter, passed as the hook's only argument.
      mv.visitVarInsn(Opcodes.ALOAD, 0)
      opCodeCallObjectFn(mv, objClassName, "garsalixHandleSaveCommand", "(Lorg/apache/spark/sql/DataFrameWriter;)V") // FIXME don't hardcode
    }

  }

}
