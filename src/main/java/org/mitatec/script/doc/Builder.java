/*
 * Generates an HTML reference page when constructed. writeScripts appends one section each for
 * views, charts, operations and processors to html. Then the documentation.html resource template
 * is loaded and its placeholders are filled with those sections, the command-line usage and a tag
 * list. toJSON separately exports the version and the attribute lists of the view, tag and op
 * script maps. Hidden scripts are left out of the HTML.
 */
package org.mitatec.script.doc;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mitatec.MitaTec;
import org.mitatec.script.ScriptFile;
import org.mitatec.util.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Builder
{
    static final Logger log = LoggerFactory.getLogger( Builder.class );

    StringBuilder html = new StringBuilder();
    MitaTec atk;
    Builder( MitaTec atk ) {
        this.atk = atk;

        // Titles must be plural nouns: writeScripts drops the last letter to form the type used in
        // image file names, so Views becomes view.
        writeScripts( atk, "Views", atk.jsVIEW, "" +
                "A view defines how annotations are rendered in the page. Each view has its specific attributes that can alter annotations' display and final HTML output.\n" +
                "While all views come with basic default style, it is possible to change any visual aspect via CSS to fit custom needs. Because everyone will have different visual requirements, styling is entirely left to the document authors." );

        writeScripts( atk, "Charts", atk.jsCHART, "" +
                "Use charts to visualize data through meaningful representations. Powered by <a href=\"https://d3js.org/\" target=\"_blank\">D3.js</a> and <a href=\"https://observablehq.com/\" target=\"_blank\">Observable</a>"+
                "<div class=\"license\"><span class=\"license\"><span class=\"license-type\" title=\"This module is installed with AVAA\"><b>\uD83D\uDDC0</b> " + "ISC License" + "</span>D3 by Mike Bostock<a href=\"https://github.com/d3\">github.com/d3/d3</a></span></div>" );
        writeScripts( atk, "Operations", atk.jsOP, "" +
                "An operation takes input data and transforms it. Operations can also modify or filter the current selection of annotations.");
        writeScripts( atk, "Processors", atk.jsPROC, "" +
                "Use processors to analyze or convert raw data such as audio or video, and to manipulate the corpus.");

        StringBuilder cli = new StringBuilder();
        atk.args.jcommander.getUsageFormatter().usage( cli );
        // If the template cannot be read or filled, the exception is printed and html keeps the
        // bare sections without the page around them.
        try {
            String s = Utils.readResource( "documentation.html" );
            // Replacements run one after another over the whole text, so $ATK or $VERSION tokens
            // inside the inserted script docs or usage text are replaced too.
            s = StringUtils.replace( s, "##scripts##", html.toString() );
            s = StringUtils.replace( s, "##cli##", cli.toString() );
            s = StringUtils.replace( s, "##tags##", getTags( atk ) );
            s = StringUtils.replace( s, "$ATK", "<i class=\"atk\">AVAA Toolkit</i>" );
            s = StringUtils.replace( s, "$VERSION", MitaTec.getVersion() );
            html = new StringBuilder( s );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    /**
     * Each script becomes an object with an attributes array holding every attribute's JSON,
     * stored under out[type][script name]; hidden scripts are not filtered here.
     */
    private void jsonScripts( JSONObject out, String type, Map<String,ScriptFile> map ) {
        JSONObject o = new JSONObject();
        out.put( type, o );
        for( Map.Entry<String,ScriptFile> e: map.entrySet() ) {
            JSONObject oo = new JSONObject();
            o.put( e.getKey(), oo );
            oo.put( "attributes", new JSONArray() );
            for( Attribute attr : e.getValue().documentation.attributes.values() ) {
                oo.getJSONArray( "attributes" ).put( attr.toJSON() );
            }
        }
    }
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        o.put( "version", MitaTec.getVersion() );
        jsonScripts( o, "view", atk.jsVIEW );
        jsonScripts( o, "tag", atk.jsTAG );
        jsonScripts( o, "op", atk.jsOP );
        return o;
    }
    private String getTags( MitaTec atk ) {
        String s="";
        for( ScriptFile f : atk.jsTAG.values() ) {
            if( f.documentation.hidden ) continue;
            // Each entry links to an anchor of the form tags-name and shows the upper-cased name
            // with the short description.
            s+="<li><i><a href=\"#tags-"+f.name+"\">"+f.name.toUpperCase()+"</a></i> "+f.documentation.getShortDesc()+"</li>";
        }

        return s;
    }
    private void writeScripts( MitaTec atk, String title, Map<String,ScriptFile> map, String desc ) {

        // Example: Charts gives chart, later used in images/chart.<id>.<img>; anchors use the
        // lower-cased title, as in charts-<name>.
        final String type = title.toLowerCase().substring(0,title.length()-1);
        html.append( "<h1 id=\""+title.toLowerCase()+"\">"+title+"</h1>" );
        html.append( "<section>" );
        html.append( "<p class=\"script-desc\">"+desc+"</p>" );

        // Scripts appear in the map's iteration order. Each gets an h3 anchor of the form
        // title-name, with Tags names upper-cased, a marker when experimental, and its own
        // section.
        for( ScriptFile f : map.values() ) {

            ScriptDoc d=f.documentation;
            if( d.hidden ) continue;

            html.append( "<h3 id=\""+title.toLowerCase()+"-"+f.name+"\">"+(title.equals( "Tags"  )?f.name.toUpperCase():f.name)+ (d.experimental? "<span title=\"this feature is experimental\"> \uD83E\uDDEA </span>" : "" )+"</h3>" );
            html.append( "<section>" );
            if( d.deprecated)
            {
                html.append( "<b style=\"color:orange\">DEPRECATED </b>" );
                html.append( "<i>"+d.deprecatedNotice+"</i>" );
            }


            html.append( "<p class=\"description\">" + d.desc + "</p>" );

            if( !d.attributes.isEmpty() ) {
                html.append( "<ul class=\"uatts\">" );
                for( Attribute attr : d.attributes.values() ) {
                    // An attribute named ~ never appears in this list, though toJSON still exports
                    // it.
                    if( "~".equals( attr.name ) )
                        continue;
                    html.append( "<li><i>" + attr.name + "</i> <em title=\"type of the attribute\">(" + attr.type );
                    if( !attr.def.isEmpty() )
                        html.append( "<i class=\"def-value\"> = " + attr.def + "</i>" );
                    html.append( ")</em> " );
                    html.append( "<span class=\"desc\">" ).append( attr.desc ).append( "</span>" );
                    if( !attr.choices.isEmpty() )
                    {
                        // Choices are shown with a space after each comma and any leading comma
                        // removed. Text longer than 80 characters is cut to 80, then back to just
                        // after the last comma, and ... is appended, so no choice appears
                        // half-shown. With no comma in the first 80 characters, only ... is shown.
                        // The full list stays in the title tooltip.
                        String visibleChoices = StringUtils.replace( attr.choices, ",", ", " ).trim();
                        if(visibleChoices.startsWith(",")) visibleChoices=visibleChoices.substring(1).trim();
                        if(visibleChoices.length()>80){
                            visibleChoices = visibleChoices.substring(0,80);
                            visibleChoices = visibleChoices.substring(0, visibleChoices.lastIndexOf(',')+1);
                            visibleChoices = visibleChoices+"...";
                        }
                        html.append( "<span class=\"choices\" title=\"" ).append( attr.choices ).append( "\">(" ).append( visibleChoices ).append( ")</span>" );
                    }
                    if( attr.deprecated )
                        html.append( "<i style=\"color:orange\"> deprecated</i>" );
                    html.append( "</li>" );
                }
                html.append( "</ul>" );
            }

            boolean isChart = title.equals( "Charts" );

            // Charts never get the SET list. Chart params get attribute styling with an optional
            // default; other params show only syntax and description.
            if( !d.paramsList.isEmpty() && !isChart ) {
                html.append( "<ul class=\"utags\">" );
                for( Param p : d.paramsList ) {
                    if( p.hidden )continue;
                    if( p.chart) {
                        html.append("<li><i>SET</i> <b class=\"att\">" + p.syntax + "</b> ");
                        if( !p.def.isEmpty() )
                            html.append(" = <strong title=\"default value\" class=\"def\">" + p.def + "</strong> ");
                        html.append(" <em>"+p.desc+"</em></li>");
                    }
                    else html.append( "<li><i>SET</i> "+p.syntax +" <em>"+p.desc+"</em></li>");
                }

                html.append( "</ul>" );
            }
            if( d.inputs.size()>0 ) {
                html.append( "<p class=\"inputs\">Input" );
                html.append( "<ul class=\"inputs\">" );
                for( Input input: d.inputs ) {
                    // Input and output texts are HTML-escaped, unlike descriptions and attribute
                    // texts, which are inserted as written.
                    html.append( "<li><b>"+Utils.escapeHTML( input.type )+"</b> <em>"+Utils.escapeHTML( input.desc )+"</em></li>");
                }
                html.append( "</ul>" );
            }

            if( d.outputs.size()>0 ) {
                html.append( "<p class=\"inputs\">Output" );
                html.append( "<ul class=\"inputs\">" );
                for( Input input: d.outputs ) {
                    html.append("<li><b>").append(Utils.escapeHTML(input.type)).append("</b> <em>").append(Utils.escapeHTML(input.desc)).append("</em></li>");
                }
                html.append( "</ul>" );
            }
            if( d.samples.size()>0 ) {
                for( Sample sample : d.samples ) {
                    html.append( "<hr class=\"sample-hr\">" );
                    for( String img : sample.images ) {
                        // A sample image that cannot be read is logged and skipped, so the rest of
                        // the page still builds.
                        File sif = atk.getDependencyFile( "images/" + type + "." + sample.id + "." + img );
                        try {
                            String b64 = Utils.fileToBase64( sif );
                            html.append( "<img class=\"sample-image\" src=\"data:image/png;base64, " ).append( b64 ).append( "\" />" );
                        } catch( Exception ex ) {
                            log.warn( "Could not load sample image: " + sif.getAbsolutePath() );
                        }
                    }
                }
            }

            for( String img : d.images ) {
                try {
                    // Images are looked up as images/<type>.<script id>.<name> and embedded as
                    // base64 data URIs, so the page needs no separate image files.
                    File imgf = atk.getDependencyFile( "images/" + type + "." + d.id + "." + img );
                    if( imgf.exists() ) {
                        String b64 = Utils.fileToBase64( imgf );
                        html.append( "<img class=\"sample-image\" src=\"data:image/png;base64, " ).append( b64 ).append( "\" />" );
                    } else log.warn("Image missing: "+imgf.getAbsolutePath());
                } catch( Exception ex ) {
                    ex.printStackTrace();
                }
            }
            for( String lic : d.licenses ) {
                boolean licenseExt=lic.startsWith( "@ext" );
                if( licenseExt ) lic=lic.substring( 4 ).trim();
                String[] a = StringUtils.split( lic, '|' );
                String licenseType=a[1], licenseURL="", licenseInfo=a[0].trim();
                a = StringUtils.splitByWholeSeparator( licenseInfo, "https://" );
                if( a.length>1 ) {
                    licenseURL = a[1].trim();
                    licenseInfo = a[0].trim();
                }
                String licenseTitle=licenseExt ? "This module is downloaded and installed when used" : "This module is installed with AVAA";
                html.append( "<div class=\"license\"><span class=\"license\"><span class=\"license-type\" title=\""+licenseTitle+"\">" );
                if( licenseExt ) html.append("<b>\u2B73</b>"); else html.append( "<b>\uD83D\uDDC0</b>" );
                html.append(Utils.escapeHTML( licenseType )+" License</span>");
                html.append(Utils.escapeHTML( licenseInfo ));
                if( !licenseURL.isEmpty() ) html.append( "<a href=\"https://"+licenseURL+"\">"+Utils.escapeHTML( licenseURL )+"</a>");
                html.append( "</span></div>" );
            }
            html.append( "</section>" );
        }
        html.append( "</section>" );
    }
}
