package net.brirodor.util.xml;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import net.brirodor.util.ArgumentTool;

/**
 * Loads XML schemas and parses documents validated against them.
 */
public final class XmlSchemaTool
{
    private XmlSchemaTool()
    {
    }

    /**
     * Compiles the schema resource named after a class and lying beside it, e.g.
     * {@code Metrics.xsd} for {@code Metrics}.
     *
     * @throws IllegalStateException when the resource is missing or not a valid schema
     */
    public static Schema loadValidClassSchema(Class<?> type)
    {
        String resource = ArgumentTool.nonNullArgument(type, "type").getSimpleName() + ".xsd";
        URL url = type.getResource(resource);
        if (url == null)
        {
            throw new IllegalStateException("schema resource not found: " + resource + " beside " + type.getName());
        }
        try
        {
            return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
        }
        catch (SAXException e)
        {
            throw new IllegalStateException("invalid schema " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return a new empty document
     */
    public static Document newDocument(Schema schema)
    {
        return newBuilder(schema).newDocument();
    }

    /**
     * Parses a document and validates it against the schema.
     *
     * @throws SAXException on any parse or validation error or warning
     */
    public static Document parseValidated(Schema schema, Reader in) throws SAXException, IOException
    {
        DocumentBuilder builder = newBuilder(ArgumentTool.nonNullArgument(schema, "schema"));
        builder.setErrorHandler(new ErrorHandler()
        {
            @Override
            public void warning(SAXParseException e) throws SAXException
            {
                throw e;
            }

            @Override
            public void error(SAXParseException e) throws SAXException
            {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException
            {
                throw e;
            }
        });
        return builder.parse(new InputSource(ArgumentTool.nonNullArgument(in, "in")));
    }

    private static DocumentBuilder newBuilder(Schema schema)
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setSchema(schema);
        try
        {
            return factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
