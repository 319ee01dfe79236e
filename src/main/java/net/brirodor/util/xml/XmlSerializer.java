/*
 * Serializes a DOM document to a PrintWriter through an identity Transformer from
 * TransformerFactory, using two settings: whether to omit the XML declaration and how many spaces
 * each nesting level gets. Both settings are read on each serialize call, so a setter changes only
 * later calls.
 */
package net.brirodor.util.xml;

import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import net.brirodor.util.ArgumentTool;

/**
 * Writes a DOM document as indented XML text.
 */
public class XmlSerializer
{
    private boolean omitXMLDeclaration;
    /**
     * Spaces per nesting level; it starts at 0, which turns indentation off.
     */
    private int indent;

    public XmlSerializer(boolean omitXMLDeclaration)
    {
        this.omitXMLDeclaration = omitXMLDeclaration;
    }

    public void setOmitXMLDeclaration(boolean omitXMLDeclaration)
    {
        this.omitXMLDeclaration = omitXMLDeclaration;
    }

    /**
     * @param indent spaces a nesting level, 0 for no line breaks between elements
     */
    public void setIndent(int indent)
    {
        this.indent = ArgumentTool.nonNegativeValue(indent);
    }

    public void serialize(Document document, PrintWriter out)
    {
        try
        {
            // A new transformer is made for every call, so no output properties carry over from an
            // earlier call.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, this.omitXMLDeclaration ? "yes" : "no");
            // Indentation is switched on only for a positive amount: with 3, elements go on
            // separate lines with three spaces per level, and with 0 there are no breaks.
            transformer.setOutputProperty(OutputKeys.INDENT, this.indent > 0 ? "yes" : "no");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(this.indent));
            transformer.transform(new DOMSource(document), new StreamResult(out));
            // Flushes so the text reaches the writer's target before returning; the writer itself
            // is left open.
            out.flush();
        }
        catch (TransformerException e)
        {
            // Transform failures become unchecked, so callers need not declare them.
            throw new IllegalStateException("could not serialize document", e);
        }
    }
}
