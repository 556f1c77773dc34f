/*
 * Converts an SVG file to PDF with the Batik and FOP PDFTranscoder, and can run from the command
 * line. main takes the last two arguments as input and output paths and the earlier ones as
 * options, which set the instance fields. convert patches the SVG DOM with fixSvg, then transcodes
 * it; if patching throws, it transcodes the raw file stream instead. fixSvg builds the graphics
 * tree, then fixNode walks every node, and fixElementStyle moves a plain opacity onto fill and
 * stroke opacity for shapes and text. The fonts part of the transcoder configuration reads
 * fontDirs and autoDetectFonts when the transcode runs.
 */
package org.brarilio.svg2pdf;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGStylableElement;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fontbox.util.autodetect.UnixFontDirFinder;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.configuration.FopConf;
import org.apache.fop.fonts.autodetect.WindowsFontDirFinder;
import org.apache.fop.svg.PDFTranscoder;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.svg.SVGCircleElement;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGEllipseElement;
import org.w3c.dom.svg.SVGPathElement;
import org.w3c.dom.svg.SVGPolygonElement;
import org.w3c.dom.svg.SVGPolylineElement;
import org.w3c.dom.svg.SVGRectElement;
import org.w3c.dom.svg.SVGTextElement;

public class SVG2PDF
{
  private File svgFile;
  private File pdfFile;
  /**
   * Each entry becomes a recursive font directory, in the order added, but only when
   * autoDetectFonts is false.
   */
  private ArrayList<File> fontDirs = new ArrayList<>();
  private boolean autoDetectFonts = false;
  private boolean openOutput = false;

  public SVG2PDF(File svgFile, File pdfFile) {
    this.svgFile = svgFile;
    this.pdfFile = pdfFile;
  }

  public static void main(String[] args) throws Exception
  {
    // Options come first and the input and output paths are always the last two arguments, so with
    // fewer than two the usage text is printed and the process exits with -1.
    if (args.length < 2) {
      System.out.println("[OPTIONS] INPUT OUTPUT");
      System.exit(-1);
    }
    // Runs before any File is built, so the paths use the re-decoded names.
    fixCmdLineArgsEnc(args);

    File input = new File(args[args.length - 2]);
    File output = new File(args[args.length - 1]);
    SVG2PDF svg2pdf = new SVG2PDF(input, output);
    // Stops before the two path arguments; -fontDir consumes the following argument through ++i,
    // and unrecognised options are ignored.
    for (int i=0; i<args.length-2; i++) {
      String arg = args[i];
      if (arg.equals("-fontDir")) {
        svg2pdf.fontDirs.add(new File(args[++i]));
      } else if (arg.equals("-autoDetectFonts")) {
        svg2pdf.autoDetectFonts = true;
      } else if (arg.equals("-sysFontDirs")) {
        String osName = System.getProperty("os.name");
        // Detection goes by the os.name prefix; elsewhere the Unix finder is used only when
        // /usr/share/fonts exists.
        if (osName.startsWith("Windows")) {
          svg2pdf.fontDirs.addAll(new WindowsFontDirFinder().find());
        } else {
          if (new File("/usr/share/fonts").exists()) { // e.g. Debian linux
            svg2pdf.fontDirs.addAll(new UnixFontDirFinder().find());
          }
        }
      } else if (arg.equals("-openOutput")) {
        svg2pdf.openOutput = true;
      }
    }
    svg2pdf.convert();
    if (svg2pdf.openOutput) {
      Desktop desktop = Desktop.getDesktop();
      desktop.open(svg2pdf.pdfFile);
    }
    System.exit(0);
  }

  public void convert() throws Exception
  {
    // fin is only read if fixSvg fails, because fixSvg parses the file again from its URI;
    // try-with-resources closes both streams.
    try (InputStream fin = new BufferedInputStream(new FileInputStream(svgFile));
        OutputStream fout = new BufferedOutputStream(new FileOutputStream(pdfFile))) {

      TranscoderInput input = new TranscoderInput(fin);

      // On failure the stack trace is printed and input keeps the unpatched stream.
      try {
        input = new TranscoderInput(fixSvg(svgFile));
      } catch (Exception e) {
        e.printStackTrace();
      }

      TranscoderOutput output = new TranscoderOutput(fout);

      PDFTranscoder transcoder = new PDFTranscoder()
      {
        // Builds the configuration in memory: complex scripts are enabled, auto-detect takes
        // precedence over the listed directories, and with neither option an empty fonts element
        // is added.
        @Override
        protected Configuration getEffectiveConfiguration()
        {
          FopConf cfg = new FopConf("cfg");
          FopConf complexScripts = new FopConf("complex-scripts");
          complexScripts.setAttribute("disabled", "false");
          cfg.addChild(complexScripts);
          FopConf fonts = new FopConf("fonts");
          if (autoDetectFonts) {
            FopConf autodetect = new FopConf("auto-detect");
            fonts.addChild(autodetect);
          } else if (fontDirs.size() > 0) {
            for (File file : fontDirs) {
              FopConf dir = new FopConf("directory");
              dir.setValue(file.getPath());
              dir.setAttribute("recursive", "true");
              fonts.addChild(dir);
            }
          }
          cfg.addChild(fonts);

          return cfg;
        }
      };
      transcoder.transcode(input, output);
    }
  }

  /**
   * Re-decodes the arguments in place when the Windows code page is 65001 but sun.jnu.encoding is
   * not UTF-8, by taking each string's bytes in the jnu encoding and reading them back as UTF-8.
   */
  public static void fixCmdLineArgsEnc(String[] args)
  {
    if (args == null || args.length == 0) {
      return;
    }
    String jnu = System.getProperty("sun.jnu.encoding");
    String acp = System.getProperty("windows.acp");
    // Both properties must be present, so on systems that don't set windows.acp the arguments are
    // left alone.
    if (jnu == null || acp == null) {
      return;
    }
    if (!acp.equals("65001")) {
      return;
    }
    if (jnu.equalsIgnoreCase("UTF-8") || jnu.equalsIgnoreCase("UTF8")) {
      return;
    }
    System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);
    for (int i=0; i<args.length; i++) {
      try {
        byte[] bstr = args[i].getBytes(jnu);
        String ustr = new String(bstr, "UTF-8");
        args[i] = ustr;
      } catch (UnsupportedEncodingException e) {
        System.err.println("Failed reencoding arg; " + args[i]);
      }
    }
  }



  // fix known issues
  private SVGDocument fixSvg(File svgFile) throws IOException
  {
    String parser = XMLResourceDescriptor.getXMLParserClassName();
    SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
    // Parsed from the file's URI rather than from the open stream.
    SVGDocument document = (SVGDocument)factory.createDocument(svgFile.toURI().toString());

    UserAgentAdapter userAgent = new UserAgentAdapter();

    DocumentLoader loader = new DocumentLoader(userAgent);

    BridgeContext ctx = new BridgeContext(userAgent, loader);
    ctx.setDynamicState(BridgeContext.DYNAMIC);

    GVTBuilder builder = new GVTBuilder();
    // The returned tree is discarded; only the build's effect on the document is used.
    builder.build(ctx, document);

    fixNode(document.getRootElement());

    return document;
  }


  private static void fixNode(Node node)
  {
    // Depth-first over all nodes; nodes that are not stylable just have their children visited.
    if (node instanceof SVGStylableElement) {
      fixElementStyle((SVGStylableElement)node);
    }
    Node child = node.getFirstChild();
    while (child != null) {
      fixNode(child);
      child = child.getNextSibling();
    }
  }

  private static boolean isBlank(String str)
  {
    // null and whitespace-only values both count as blank, so an absent attribute given as an
    // empty string is treated as not set.
    return str == null || str.isBlank();
  }

  private static void fixElementStyle(SVGStylableElement elem)
  {
    // Only these seven element kinds are changed; groups and other elements are left as they are.
    if (!(elem instanceof SVGTextElement) &&
        !(elem instanceof SVGPathElement) &&
        !(elem instanceof SVGRectElement) &&
        !(elem instanceof SVGCircleElement) &&
        !(elem instanceof SVGEllipseElement) &&
        !(elem instanceof SVGPolygonElement) &&
        !(elem instanceof SVGPolylineElement)) {
      return;
    }

    CSSStyleDeclaration css = elem.getStyle();
    if (css == null) {
      return;
    }

    // Any explicit fill-opacity or stroke-opacity, as an attribute or in the style, leaves the
    // element unchanged, as does having no opacity at all.
    String fillOpacityAttr = elem.getAttribute("fill-opacity");
    String fillOpacityStyle = css.getPropertyValue("fill-opacity");
    if (!isBlank(fillOpacityAttr) || !isBlank(fillOpacityStyle)) {
      return; // OK
    }
    String strokeOpacityAttr = elem.getAttribute("stroke-opacity");
    String strokeOpacityStyle = css.getPropertyValue("stroke-opacity");
    if (!isBlank(strokeOpacityAttr) || !isBlank(strokeOpacityStyle)) {
      return; // OK
    }
    String opacityAttr = elem.getAttribute("opacity");
    String opacityStyle = css.getPropertyValue("opacity");
    if (isBlank(opacityAttr) && isBlank(opacityStyle)) {
      return; // OK
    }
    // move the opacity to fill and stroke opacity, in the style (priority) or as attributes
    if (!isBlank(opacityStyle)) {
      css.setProperty("opacity", "1", "");
      css.setProperty("fill-opacity", opacityStyle, "");
      css.setProperty("stroke-opacity", opacityStyle, "");
    } else if (!isBlank(opacityAttr)) {
      // Used only when the style has no opacity; attribute opacity 0.3 becomes 1 with fill-opacity
      // and stroke-opacity 0.3.
      elem.setAttribute("opacity", "1");
      elem.setAttribute("fill-opacity", opacityAttr);
      elem.setAttribute("stroke-opacity", opacityAttr);
    }
  }
}
