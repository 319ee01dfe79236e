package net.brirodor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds named texts and fills {@code ${name}} references in a text with them, again and again
 * until none is left.
 */
public class ReplacementMapper
{
    private final Map<String, String> variables = new HashMap<>();

    /**
     * @param templates the initial texts, e.g. loaded from a properties file
     */
    public ReplacementMapper(Properties templates)
    {
        for (String name : ArgumentTool.nonNullArgument(templates, "templates").stringPropertyNames())
        {
            this.variables.put(name, templates.getProperty(name));
        }
    }

    public void setVariable(String name, String value)
    {
        this.variables.put(ArgumentTool.nonNullArgument(name, "name"), ArgumentTool.nonNullArgument(value, "value"));
    }

    /**
     * Replaces each {@code ${name}} by the text of that name, filled in its turn.
     *
     * @throws ReplacementException for an unknown name or a name whose text refers back to itself
     */
    public String fill(String text) throws ReplacementException
    {
        return fill(ArgumentTool.nonNullArgument(text, "text"), new ArrayList<String>());
    }

    private String fill(String text, List<String> open) throws ReplacementException
    {
        StringBuilder result = new StringBuilder(text.length());
        int position = 0;
        int start;
        while ((start = text.indexOf("${", position)) >= 0)
        {
            int end = text.indexOf('}', start + 2);
            if (end < 0)
            {
                break;
            }
            String name = text.substring(start + 2, end);
            String value = this.variables.get(name);
            if (value == null)
            {
                throw new ReplacementException("unknown variable: " + name);
            }
            if (open.contains(name))
            {
                throw new ReplacementException("variable refers back to itself: " + name);
            }
            open.add(name);
            result.append(text, position, start).append(fill(value, open));
            open.remove(open.size() - 1);
            position = end + 1;
        }
        return result.append(text.substring(position)).toString();
    }
}
