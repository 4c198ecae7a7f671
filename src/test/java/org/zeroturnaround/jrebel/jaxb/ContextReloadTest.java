/*
 * Checks that a JAXB context made for a bean follows reloads of that bean, under both the javax
 * and the jakarta API, by compiling and loading a one-field p.Bean at run time. The rebuild tests
 * build a context, recompile the bean in place with its element renamed, force a reload and check
 * that marshalling and unmarshalling on the same context use the new name. The other tests read
 * what reaches stderr, so captureLog must run before any test, and each such test notes the log's
 * size first to read only what it caused.
 */
package org.zeroturnaround.jrebel.jaxb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Runs under the stand-in agent with the plug-in (see plugin/pom.xml). Each bean is compiled into a
 * directory of its own, so changing it leaves target/test-classes as it was.
 */
public class ContextReloadTest {

  /** What the agent and the plug-in log from this class's start on. */
  private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

  @BeforeClass
  public static void captureLog() {
    final PrintStream stderr = System.err;
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        stderr.write(b);
        log.write(b);
      }
    }, true));
  }

  @Test
  public void comSunContextRebuildsWhenItsBeanIsReloaded() throws Exception {
    File dir = compileBean(null, "javax", "name");
    Class<?> bean = load(dir);
    javax.xml.bind.JAXBContext context = javax.xml.bind.JAXBContext.newInstance(bean);
    Object object = newBean(bean, "x");
    StringWriter out = new StringWriter();
    context.createMarshaller().marshal(object, out);
    assertTrue(out.toString(), out.toString().contains("<name>x</name>"));

    // Rewriting Bean.class in the same directory changes its modified time, which is what
    // checkAndReload compares with the stamp taken at load.
    compileBean(dir, "javax", "title");
    // Reloads at once rather than waiting for the agent's half-second check.
    ReloaderFactory.getInstance().checkAndReload(bean);
    out = new StringWriter();
    // The context object is the one made before the reload, so the new element name here shows it
    // was rebuilt underneath.
    context.createMarshaller().marshal(object, out);
    assertTrue(out.toString(), out.toString().contains("<title>x</title>"));
    // Reading with the new name must also fill the field, so unmarshalling follows the reload too.
    Object read = context.createUnmarshaller().unmarshal(new StringReader("<bean><title>y</title></bean>"));
    assertEquals("y", bean.getField("value").get(read));
  }

  @Test
  public void glassfishContextRebuildsWhenItsBeanIsReloaded() throws Exception {
    // Same steps as the test above, through the jakarta API.
    File dir = compileBean(null, "jakarta", "name");
    Class<?> bean = load(dir);
    jakarta.xml.bind.JAXBContext context = jakarta.xml.bind.JAXBContext.newInstance(bean);
    Object object = newBean(bean, "x");
    StringWriter out = new StringWriter();
    context.createMarshaller().marshal(object, out);
    assertTrue(out.toString(), out.toString().contains("<name>x</name>"));

    compileBean(dir, "jakarta", "title");
    ReloaderFactory.getInstance().checkAndReload(bean);
    out = new StringWriter();
    context.createMarshaller().marshal(object, out);
    assertTrue(out.toString(), out.toString().contains("<title>x</title>"));
    Object read = context.createUnmarshaller().unmarshal(new StringReader("<bean><title>y</title></bean>"));
    assertEquals("y", bean.getField("value").get(read));
  }

  @Test
  public void reloadOfAClassOutsideTheContextLeavesItAlone() throws Exception {
    javax.xml.bind.JAXBContext context = javax.xml.bind.JAXBContext.newInstance(load(compileBean(null, "javax", "name")));
    // a class of the same name from another loader
    File otherDir = compileBean(null, "javax", "name");
    // A new URLClassLoader gives a Class distinct from the one the context holds, though both are
    // named p.Bean.
    Class<?> other = load(otherDir);
    int from = log.size();
    compileBean(otherDir, "javax", "title");
    ReloaderFactory.getInstance().checkAndReload(other);
    // The context is used after the reload and before the log is read.
    context.createMarshaller();
    String logged = log.toString("UTF-8").substring(from);
    assertTrue(logged, logged.contains("Reloaded class p.Bean"));
    // The reload must be logged, yet the context, which never held this class, must not be
    // rebuilt.
    assertFalse(logged, logged.contains("Rebuilding context"));
  }

  @Test
  public void accessorClassesAreDefinedAsReloadable() throws Exception {
    int from = log.size();
    Class<?> bean = load(compileBean(null, "javax", "name"));
    javax.xml.bind.JAXBContext.newInstance(bean).createMarshaller().marshal(newBean(bean, "x"), new StringWriter());
    String logged = log.toString("UTF-8").substring(from);
    // The accessor for field value has to go through defineReloadableClass, which logs this line.
    assertTrue(logged, logged.contains("Defined reloadable class p.Bean$JaxbAccessorF_value"));
  }

  @Test
  public void contextReportsTheRuntimeVersion() throws Exception {
    javax.xml.bind.JAXBContext.newInstance(load(compileBean(null, "javax", "name")));
    // Reads the whole log, not from an offset: VersionStats reports each name and version once per
    // run, so an earlier test may already have logged it.
    assertTrue(log.toString("UTF-8").contains("metro-jaxb 2.2.11"));
  }

  /**
   * Compiles p.Bean, its one field bound to the element name, into dir (a new directory when null),
   * as a user recompiles a class.
   */
  private static File compileBean(File dir, String api, String element) throws Exception {
    if (dir == null) {
      dir = Files.createTempDirectory("bean").toFile();
    }
    File source = new File(dir, "Bean.java");
    String code = "package p; import " + api + ".xml.bind.annotation.*; @XmlRootElement public class Bean {"
        + " @XmlElement(name = \"" + element + "\") public String value; }";
    Files.write(source.toPath(), code.getBytes("UTF-8"));
    // Compiles against the test's own class path so the javax or jakarta annotations resolve; run
    // returns 0 only on success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), source.getPath()));
    return dir;
  }

  private static Class<?> load(File dir) throws Exception {
    return new URLClassLoader(new URL[] {dir.toURI().toURL()}).loadClass("p.Bean");
  }

  private static Object newBean(Class<?> bean, String value) throws Exception {
    // The generated source declares no constructor, so the default public one is used.
    Object object = bean.getConstructor().newInstance();
    bean.getField("value").set(object, value);
    return object;
  }
}
