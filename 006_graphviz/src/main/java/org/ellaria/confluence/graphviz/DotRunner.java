package org.ellaria.confluence.graphviz;

import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.core.util.PropertyUtils;

import java.io.IOException;
import java.util.Properties;

import org.ellaria.confluence.scriptutil.Runner;

/** Simple class for running a graphviz dot process */
public class DotRunner extends Runner
{
    /** This is only populated once */
    private String verifiedDotExecutableName = null;

    public void setContent(String content)
    {
        // Content is escaped here, so every run receives the entity-escaped text and never the raw
        // characters.
        super.setContent(getEscapedCommands(content));
    }

    public void setUp(String output, String layout) throws MacroExecutionException
    {
        // The lookup result is cached, so only the first successful call reads graphviz.properties
        // or starts probe processes.
        String executableName = findValidDotName();

        if (executableName == null)
        {
            throw new MacroExecutionException("No useable executable name defined in graphviz.properties");
        }

        // -T picks the output format and -K the layout engine; both are passed to dot unchanged.
        String[] arguments = { executableName, "-T" + output, "-K" + layout };
        setArgs(arguments);
    }

    public void run() throws MacroExecutionException
    {
        super.run();
    }

    /**
     * Replace extended characters with unicode entities
     */
    private String getEscapedCommands(String commands)
    {
        StringBuilder commandsEscaped = new StringBuilder();

        for (int i = 0; i < commands.length(); i++)
        {
            char c = commands.charAt(i);

            if (c > 128) // first 128 characters are standard ASCII (same as ISO-8859-1)
            {
                // The character becomes a decimal numeric entity, e.g. 'é' (233) becomes "&#233;".
                commandsEscaped.append("&#" + (int) c + ";");
            }
            else
            {
                commandsEscaped.append(c);
            }
        }

        return commandsEscaped.toString();
    }

    /**
     * Finds a valid dot executable name. This could be "dot" or possibly something like "C:\Progra~1\ATT\GraphViz\bin\dot.exe".
     * The name to try is defined in the properties file graphviz.properties in the classpath.
     */

    private String findValidDotName()
    {
        if (verifiedDotExecutableName == null)
        {
            Properties p = PropertyUtils.getProperties("graphviz.properties", DotRunner.class);
            String dotExecutableName = p.getProperty("dot.executable.name");

            // An explicit dot.executable.name is used as given and never probed; candidate paths
            // are tried only when it is absent.
            if (dotExecutableName == null)
            {
                String namesToTry = p.getProperty("dot.candidate.paths");
                if (namesToTry == null)
                    return null;
                String[] names = namesToTry.split(",");
                for (int i = 0; i < names.length; i++)
                {
                    try
                    {
                        log.info("trying path {}", names[i]);
                        // A candidate counts as valid as soon as "-V" launches it. Its exit status
                        // and output are not examined.
                        Process proc = Runtime.getRuntime().exec(new String[] { names[i], "-V" });
                        destroyProcess(proc);
                        verifiedDotExecutableName = names[i];
                        break;
                    }
                    catch (IOException ioe)
                    {
                        // Only an IOException from launching moves on to the next candidate. If no
                        // candidate launches, the field stays null and the next call probes again.
                        log.info("dot path {} failed, trying next path. Exception was: {}", names[i], ioe.toString());
                    }
                }
            }
            else
            {
                verifiedDotExecutableName = dotExecutableName;
            }
        }

        return verifiedDotExecutableName;
    }
}
