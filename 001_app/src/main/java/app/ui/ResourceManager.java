package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;

import app.graph.NameIterator;
import app.graph.CellList;

/**
 * Resolves messages, buttons and actions through one LocaleActions per locale, built lazily from
 * the registered bundle names.
 */
class ResourceManager implements MessageResolver{
    
    private boolean fallbackEnabled = true;
    private HashMap localeActions;    
    private CellList bundleNames;    
    
    {
        localeActions = new HashMap ();
        bundleNames = new CellList ();
    }
    
    /**Returns the flag that is handed to each newly created locale resolver.
     * Default is <code>true</code>.
     */
    boolean isFallbackEnabled (){
        return fallbackEnabled;
    }

    /**Sets the flag that is handed to each newly created locale resolver.
     * @param fb The flag value.
     */
    void setFallbackEnabled (boolean fb){
        fallbackEnabled = fb;
    }
    
    /**Adds a resource bundle name and loads the bundle into every locale resolver created so far.
     * @param name The name of the resource bundle to load.
     */
    public void addBundleName (String name){
        bundleNames.add (name);
        // Resolvers built earlier get the new bundle too, so the result does not depend on call
        // order.
        Iterator it = localeActions.entrySet ().iterator ();
        while (it.hasNext ()){
            Map.Entry entry = (Map.Entry) it.next ();
            try {
                ResourceBundle rb = ResourceBundle.getBundle (name, (Locale) entry.getKey ());
                LocaleActions actions = (LocaleActions) entry.getValue ();
                actions.addBundle (rb);
            } catch (MissingResourceException exc){
            }
        }
    }
    
    /**Returns the button for the specified key from the resolver of the default locale.
     * @param key The key in the resources.
     */ 
    public JButton createButton (String key){
        return actionsForLocale ().createButton (key);
    }
    
    /**Returns the string for the specified key from the resolver of the default locale.
     * @param key The key of the string in the resource bundle.
     */
    public String getString (String key){
        return actionsForLocale ().getString (key);
    }
    
    /**Returns the action with the specified name from the resolver of the default locale.
     * @param name The name of the action.
     */ 
    public Action getAction (String name){
        return actionsForLocale ().getAction (name);
    }
    
    /**
     * Uses the JVM default locale at each call, so changing it later creates a new resolver.
     */
    private MessageResolver actionsForLocale (){
        boolean strictMode = ConfigStore.strictMode;
        Locale locale = Locale.getDefault ();
        MessageResolver resolver = (MessageResolver) localeActions.get (locale);
        // In strict mode no resolver is created, and null is returned for a locale not seen
        // before, which makes the public getters throw NullPointerException.
        if (!strictMode && resolver == null){
            LocaleActions actions = new LocaleActions ();
            actions.setFallbackEnabled (fallbackEnabled);
            
            NameIterator names = bundleNames.cursor ();
            while (names.isValid ()){
                try {
                    ResourceBundle rb = ResourceBundle.getBundle ((String) names.value (), locale);
                    actions.addBundle (rb);
                } catch (MissingResourceException exc){
                }
                names.advance ();
            }
            localeActions.put (locale, actions);
            return actions;
        }
        return resolver;
    }
}
