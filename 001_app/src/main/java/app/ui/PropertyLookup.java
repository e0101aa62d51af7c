/*
 * Looks a text up as a key in the given Properties and returns its value, or the text itself when
 * that key is missing.
 */
package app.ui;

import java.util.Properties;

public class PropertyLookup extends TextSource
{

    private Properties properties;

    public PropertyLookup(Properties properties)
    {
        super();
        this.properties = properties;
    }

    public String lookupProperty(String stageText)
    {
        String text = properties.getProperty(stageText);
        boolean o = text != null;
        return o ? text : stageText;
    }
    public static boolean fallbackEnabled;
}
