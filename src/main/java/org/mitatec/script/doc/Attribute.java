/*
 * Parses one documentation line into fields: a name, a type, an optional (default), optional
 * [choices] and a description. toJSON writes those fields back out as JSON.
 */
package org.mitatec.script.doc;

import org.json.JSONObject;

public class Attribute {
    public boolean deprecated = false;
    public boolean masked = false;
    public String name;
    public String type;
    public String desc;
    public String def ="";
    public String choices ="";
    public String defTemplateLiteral = "";

    /**
     * Example: width (number) (100) [50,100] Width in px gives name width, type number, def 100,
     * choices 50,100 and desc Width in px. The line needs a space after the name, and a default
     * must come before the choices to be recognized.
     */
    Attribute( String line ) {
        int p = line.indexOf( " " );
        name = line.substring(0, p).trim();
        line = line.substring( p ).trim();
        p = line.indexOf(" ");
        // A type with nothing after it leaves desc empty.
        if( p==-1 ) p=line.length();
        type = line.substring(0, p ).trim();
        type = type.replace( '(', ' ' );
        type = type.replace( ')', ' ' ).trim();
        desc = line.substring(p).trim();
        if( desc.startsWith( "(" ) ) {
            def = desc.substring( 1 , desc.indexOf(')'));
            desc = desc.substring( desc.indexOf(')')+1 );
            desc = desc.trim();
        }
        if( desc.startsWith( "[" ) ) {
            choices = desc.substring( 1 , desc.indexOf(']'));
            desc = desc.substring( desc.indexOf(']')+1 );
            desc = desc.trim();
        }
    }

    /**
     * An empty default, empty choices and false flags are omitted; deprecated and masked start
     * false and are not set in this class.
     */
    public JSONObject toJSON() {
        JSONObject j = new JSONObject()
                .put( "name",  name )
                .put( "type",  type )
                .put( "desc",  desc  );

        if( !choices.isEmpty() )    j.put( "choices", choices );
        if( !def.isEmpty() )        j.put( "def", def );

        if( deprecated )            j.put( "deprecated", true );
        if( masked )                j.put( "masked", true );

        return j;
    }
}
