package net.brirodor.java.locc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.validation.Schema;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.xml.XmlSchemaTool;
import net.brirodor.util.xml.XmlSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class can be used to work with {@link net.brirodor.java.locc.Metrics} information as an XML file
 * conforming to the XSD file {@link #XML_SCHEMA_NAME}.
 */
public final class MetricsXmlHelper {

  /** XSD file name for metrics xml. */
  public static final String XML_SCHEMA_NAME = "Metrics.xsd";

  /** private constructor since this is a helper class. */
  private MetricsXmlHelper() {
  }

  /**
   * Return the XML Schema (XSD) for metrics definition files (loaded lazily).
   *
   * @return the metrics schema object.
   */
  public static Schema getSchema() {
    // The first call initializes SchemaHolder. JVM class initialization runs loadSchema once and
    // makes the result visible to all threads without locking.
    return SchemaHolder.schema;
  }

  /**
   * Loads the schema. Not synchronized because it is called by the initialization code in {@link SchemaHolder}.
   *
   * @return the compiled {@link Schema}.
   */
  private static Schema loadSchema() {
    return XmlSchemaTool.loadValidClassSchema(Metrics.class);
  }

  /**
   * Format {@link Metrics} object into XML and write the XML to the stream.
   *
   * @param pMetrics Metrics to serialize as XML.
   * @param pOut     XML output stream.
   * @throws IOException  if an I/O error occurs writing the XML.
   * @throws SAXException if the generated XML does not conform to the metrics schema.
   */
  public static void format(Metrics pMetrics, OutputStream pOut)
          throws IOException, SAXException {
    // Characters are encoded with the platform default charset; no stream or writer is closed
    // here.
    format(pMetrics, new OutputStreamWriter(new BufferedOutputStream(pOut)));
  }

  /**
   * Format {@link Metrics} object into XML and write the XML to the writer.
   *
   * @param pMetrics Metrics to serialize as XML.
   * @param pOut     XML writer.
   * @throws IOException  if an I/O error occurs writing the XML.
   * @throws SAXException if the generated XML does not conform to the metrics schema.
   */
  public static void format(Metrics pMetrics, Writer pOut)
          throws IOException, SAXException {
    format(pMetrics, new PrintWriter(new BufferedWriter(pOut)));
  }

  /**
   * Format {@link Metrics} object into XML and write the XML to the writer.
   *
   * @param pMetrics Metrics to serialize as XML.
   * @param pOut     XML print writer.
   * @throws IOException  if an I/O error occurs writing the XML.
   * @throws SAXException if the generated XML does not conform to the metrics schema.
   */
  public static void format(Metrics pMetrics, PrintWriter pOut)
          throws IOException, SAXException {
    // Defaults: the XML declaration is written and each level is indented by 2 characters.
    format(pMetrics, pOut, false, 2);
  }

  /**
   * Format {@link Metrics} object into XML and write the XML to the writer.
   *
   * @param pMetrics Metrics to serialize as XML.
   * @param pOut     XML print writer.
   * @param pOmit    If {@code true}, omit the XML declaration.
   * @param pIndent  number of characters to use for each indentation level.
   * @throws IOException  if an I/O error occurs writing the XML.
   * @throws SAXException if the generated XML does not conform to the metrics schema.
   */
  public static void format(Metrics pMetrics, PrintWriter pOut, boolean pOmit, int pIndent)
          throws IOException, SAXException {
    Document doc = XmlSchemaTool.newDocument(getSchema());
    doc.appendChild(buildElement(doc, pMetrics));
    XmlSerializer ser = new XmlSerializer(false);
    ser.setOmitXMLDeclaration(pOmit);
    ser.setIndent(pIndent);
    ser.serialize(doc, pOut);
  }

  /**
   * Build {@link Element} from {@link MetricItem} using the specified {@link Document} as factory, and recursing
   * to child elements.
   *
   * @param pFactory document to use for creation.
   * @param pItem    item to create element for.
   * @return the newly created element with child elements for {@link MetricItem#getChildren() children}.
   * @throws SAXException currently never thrown
   */
  private static Element buildElement(Document pFactory, MetricItem pItem)
          throws SAXException {
    // The tag comes from getTypeName and must match one of the tags parseItem recognizes, or the
    // written file cannot be read back.
    Element element = pFactory.createElement(pItem.getTypeName());
    element.setAttribute("name", pItem.getName());
    // packages get no size attributes because their counts are rolled up from children
    if (!(pItem instanceof PackageMetric)) {
      // Counts of 0 or less are left out; parseOptionalInt reads a missing attribute back as 0.
      if (pItem.getOwnBytes() > 0)
        element.setAttribute("size", "" + pItem.getOwnBytes());
      if (pItem.getOwnRawLines() > 0)
        element.setAttribute("raw", "" + pItem.getOwnRawLines());
      if (pItem.getOwnCodeLines() > 0)
        element.setAttribute("loc", "" + pItem.getOwnCodeLines());
    }
    // process children
    Iterator<MetricItem> itr = pItem.getChildren();
    while (itr.hasNext()) {
      // create new child from existing child
      MetricItem child = itr.next();
      Element childElement = buildElement(pFactory, child);
      // append as child
      element.appendChild(childElement);
    }
    return element;
  }

  /**
   * Parses metrics information from the specified stream and returns the parsed object tree.
   *
   * @param pIn metrics input stream.
   * @return the loaded metrics tree.
   * @throws IOException  if an I/O error occurs reading the definition.
   * @throws SAXException if the definition does not conform to the metrics schema.
   */
  public static Metrics parse(InputStream pIn)
          throws IOException, SAXException {
    return parse(new InputStreamReader(new BufferedInputStream(pIn)));
  }

  /**
   * Parses metrics information from the specified reader and returns the parsed object tree.
   *
   * @param pIn metrics input reader.
   * @return the loaded metrics tree.
   * @throws IOException  if an I/O error occurs reading the definition.
   * @throws SAXException if the definition does not conform to the metrics schema.
   */
  public static Metrics parse(Reader pIn)
          throws IOException, SAXException {
    ArgumentTool.nonNullArgument(pIn, "pDefinitionXml");
    Document doc = XmlSchemaTool.parseValidated(getSchema(), pIn);
    // The root element must be "metrics", otherwise this cast throws ClassCastException.
    return (Metrics) parseItem(doc.getDocumentElement());
  }

  /**
   * Parse an element and create the appropriate {@link MetricItem} with appropriately set attributes and
   * parsed children.
   */
  private static MetricItem parseItem(Element pElement) {
    String tagName = pElement.getTagName();
    String name = pElement.getAttribute("name");
    // All three counts are read for every tag. Only file uses size and raw; interface, class and
    // method use only loc; metrics, build and package ignore them all.
    int size = parseOptionalInt(pElement.getAttribute("size"));
    int raw = parseOptionalInt(pElement.getAttribute("raw"));
    int loc = parseOptionalInt(pElement.getAttribute("loc"));
    MetricItem item = null;
    // Tag names here mirror the getTypeName values written by buildElement; an unrecognized tag
    // leaves item null.
    if ("metrics".equals(tagName))
      item = new Metrics(name);
    else if ("build".equals(tagName))
      item = new BuildMetric(name);
    else if ("package".equals(tagName))
      item = new PackageMetric(name);
    else if ("file".equals(tagName))
      item = new FileMetric(name, size, raw, loc);
    else if ("interface".equals(tagName))
      item = new InterfaceMetric(name, loc);
    else if ("class".equals(tagName))
      item = new ClassMetric(name, loc);
    else if ("method".equals(tagName))
      item = new MethodMetric(name, loc);
    NodeList nl = pElement.getChildNodes();
    // Only element children are recursed into; whitespace text and comments between elements are
    // skipped.
    for (int i = 0; i < nl.getLength(); i++) {
      Node child = nl.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        item.addChild(parseItem((Element) child));
      }
    }
    return item;
  }

  /**
   * Parse the value of the specified attribute. If no attribute, then interpret as "0",
   * else return the specified value as an integer.
   *
   * @param pValue value to parse, used as-is if not {@code null} or {@code 0} length.
   * @return the (possibly zero) value.
   */
  private static int parseOptionalInt(String pValue) {
    int value = 0;
    // DOM returns an empty string for a missing attribute, so "" gives 0 and "42" gives 42. A
    // non-numeric value throws NumberFormatException.
    if ((pValue != null) && (pValue.length() > 0)) value = Integer.parseInt(pValue);
    return value;
  }

  /**
   * Just a lazy loading holder class that creates the schema on demand. The schema is created on the first
   * reference, in the initializer of this class.
   */
  private static final class SchemaHolder {

    /**
     * Initialized when SchemaHolder is first referenced, not when MetricsXmlHelper is loaded, so
     * the first format or parse call pays for loading the schema.
     */
    public static final Schema schema = loadSchema();
  }

}
