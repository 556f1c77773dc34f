/*
 * Tests the SVG2PDF command line end to end by running it as a child JVM on small SVG files
 * written to a temporary folder, then searching the raw PDF bytes for expected markers. The run
 * helper records the child's combined output in a field that later assertions read, and the pdf
 * helper reads back the file named by the last argument. One test calls convert in-process and
 * checks open descriptors, and one changes encoding system properties around fixCmdLineArgsEnc and
 * restores them.
 */
package org.brarilio.svg2pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVG2PDFTest
{
  /**
   * The font tests look for this family as the subset-tagged name "+DejaVuSerif" in the PDF.
   */
  private static final String TEXT = "<text x='10' y='110' font-family='DejaVu Serif'>Hello</text>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds the merged stdout and stderr of the most recent run, so it is only meaningful after run
   * returns.
   */
  private String output;

  // runs main as users do, in a child java process, as main ends in System.exit
  private int run(String... args) throws Exception
  {
    // Uses the running JRE's java binary and the same classpath, so the child sees the classes
    // under test.
    List<String> cmd = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), SVG2PDF.class.getName()));
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("XDG_DATA_HOME", new File("stubs").getAbsolutePath());
    Process p = pb.start();
    // Output is drained before waitFor so a child that writes a lot cannot block on a full pipe.
    output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor();
  }

  private String svg(String body) throws Exception
  {
    File file = tmp.newFile();
    Files.writeString(file.toPath(), "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='120'>"
        + body + "</svg>");
    return file.getPath();
  }

  private String pdf(String... args) throws Exception
  {
    File pdf = new File(args[args.length - 1]);
    // Passing the child's output as the message shows its errors when the exit code is not 0.
    assertEquals(output, 0, run(args));
    // ISO-8859-1 maps each byte to one char, so binary PDF content survives and contains matches
    // raw bytes.
    return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
  }

  private String out() throws Exception
  {
    return new File(tmp.getRoot(), "out.pdf").getPath();
  }

  @Test
  public void convertsShapesPathsAndText() throws Exception
  {
    String pdf = pdf(svg("<rect width='50' height='50'/><path d='M0 0 L9 9'/>" + TEXT), out());
    assertTrue(pdf.startsWith("%PDF-"));
    assertTrue(pdf.contains("/Font"));
    // a caller's convert leaves neither file open
    new SVG2PDF(new File(svg(TEXT)), new File(out())).convert();
    // Each entry under /proc/self/fd is an open descriptor of this JVM; none may resolve inside
    // the temp folder.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(fd.getCanonicalPath().startsWith(tmp.getRoot().getCanonicalPath()));
    }
  }

  @Test
  public void printsUsageForFewerThanTwoArguments() throws Exception
  {
    assertEquals(255, run("in.svg"));
    assertTrue(output.contains("[OPTIONS] INPUT OUTPUT"));
  }

  @Test
  public void failsWithoutPdfForMissingInput() throws Exception
  {
    assertTrue(run(new File(tmp.getRoot(), "missing.svg").getPath(), out()) != 0);
    assertFalse(new File(out()).exists());
  }

  @Test
  public void movesOpacityToFillAndStrokeAlpha() throws Exception
  {
    String pdf = pdf(svg("<rect width='50' height='50' fill='red' stroke='blue' opacity='0.5'/>"
        + "<circle cx='90' cy='40' r='30' stroke='blue' style='fill:green;opacity:0.4'/>"), out());
    // The rect's opacity 0.5 appears as fill alpha only, while the circle's 0.4 appears as both
    // fill and stroke alpha.
    assertTrue(pdf.contains("/ca 0.4") && pdf.contains("/CA 0.4") && pdf.contains("/ca 0.5"));
    assertFalse(pdf.contains("/SMask"));
    // an element with its own fill-opacity keeps its opacity
    assertTrue(pdf(svg("<rect width='50' height='50' fill-opacity='1' opacity='0.5'/>"), out()).contains("/SMask"));
  }

  @Test
  public void embedsFontFromFontDir() throws Exception
  {
    assertTrue(pdf("-fontDir", "/usr/share/fonts/truetype/dejavu", svg(TEXT), out()).contains("+DejaVuSerif"));
  }

  @Test
  public void autoDetectFontsWinsOverFontDir() throws Exception
  {
    // The font folder is empty, so the embedded font can only come from auto-detection.
    String pdf = pdf("-fontDir", tmp.newFolder().getPath(), "-autoDetectFonts", svg(TEXT), out());
    assertTrue(pdf.contains("+DejaVuSerif"));
  }

  @Test
  public void findsFontsInSubfoldersOfSysFontDirs() throws Exception
  {
    assertTrue(pdf("-sysFontDirs", svg(TEXT), out()).contains("+DejaVuSerif"));
  }

  @Test
  public void opensOutputWithDefaultViewer() throws Exception
  {
    pdf("-openOutput", svg(TEXT), out());
    File mark = new File(out() + ".opened");
    // Polls up to 100 times at 100 ms, about ten seconds, for the mark file.
    for (int i = 0; i < 100 && !mark.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(mark.exists());
  }

  @Test
  public void reencodesArgsOnlyUnderUtf8CodePage()
  {
    String jnu = System.getProperty("sun.jnu.encoding");
    String acp = System.getProperty("windows.acp");
    try {
      // The two UTF-8 bytes of é, decoded as Latin-1, give two chars, as an argument misread under
      // a UTF-8 code page would.
      String garbled = new String("\u00e9".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
      System.setProperty("sun.jnu.encoding", "Cp1252");
      System.setProperty("windows.acp", "1252");
      String[] args = {garbled};
      SVG2PDF.fixCmdLineArgsEnc(args);
      assertEquals(garbled, args[0]);
      System.setProperty("windows.acp", "65001");
      SVG2PDF.fixCmdLineArgsEnc(args);
      assertEquals("\u00e9", args[0]);
    } finally {
      System.setProperty("sun.jnu.encoding", jnu);
      // windows.acp may be absent, and setProperty rejects a null value, so it is cleared instead.
      if (acp == null) {
        System.clearProperty("windows.acp");
      } else {
        System.setProperty("windows.acp", acp);
      }
    }
  }
}
