/*
 * Sends one page-view hit to Omniture through a new AppMeasurement each call. The section path
 * arguments build cascading props, pageName and the hier1 hierarchy, alongside fixed site props.
 * Each set prop is copied into its eVar by a "D=" reference, and the hit is sent with event2.
 */
package com.jalnenia.trivias.DAO.Reader.Omniture;

import android.app.Application;

import com.omniture.AppMeasurement;

/**
 * Clase para enviar estadisticas a Omniture
 */
public class OmnitureDAO {

    /**
     * Each path level is used only if the level above it is set. A theme is ignored unless
     * subSection and subSubSection are both non-null.
     */
    public static void sendStatistics(Application app, String section, String subSection, String subSubSection, String theme, String contentType, String author, String title){
        AppMeasurement am       =new AppMeasurement(app);
        am.account              ="REPORT_SUITE_ID";
        // Variables are cleared after the account is set and before any page data is filled in, so
        // values from an earlier hit on the object are not sent.
        am.clearVars();
        am.usePlugins           =false;
        am.visitorID            ="";
        am.currencyCode         ="EUR";
        am.debugTracking        =true;
        am.trackingServer       ="tracking.example";
        am.channel              =section;
        // Props nest by depth. For example, "a", "b", null gives prop1 "a>b", while prop2 and
        // prop4 stay unset.
        if(subSection != null) {
            am.prop1 = section + '>' + subSection;
            if(subSubSection != null){
                am.prop2 = section + '>' + subSection + '>' + subSubSection;
                if(theme != null){
                    am.prop4 = section+'>'+subSection+'>'+subSubSection+'>'+theme;
                }
            }
        }

        // Blank to start. pageName is rebuilt below from the path and title.
        am.pageName = "";
        am.pageURL = "";

        am.prop3 	= contentType;	            // tipo de contenido

        am.prop14 = "espa\u00f1a";
        am.prop15 = "espa\u00f1a";

        am.prop16 = "";

        am.prop17 = "aplicacion_android";
        am.prop18 = "editorial";
        am.prop19 = "medio";
        am.prop20 = "medio.example";
        am.prop23 = "1.0";
        am.prop24 = "24:00:05";
        am.prop30 = "noticias";
        am.prop31 = "deportes";
        am.prop32 = "trivias";

        // pageName joins the levels with ':'. For example, "a", "b", "c" and no theme gives
        // "a:b:c".
        if(section != null) {
            am.pageName = section;
            if(subSection != null){
                am.pageName += ":" + subSection;
                if (subSubSection != null) {
                    am.pageName += ":" + subSubSection;
                    if (theme != null) {
                        am.pageName += ":" + theme;
                    }
                }
            }
        }

        if(title != null) {
            am.prop39 = title;
            // The title is added to pageName and also kept alone in prop39.
            am.pageName += ":" + title;
        }
        if(author != null) {
            am.prop40 = author;
        }

        // The fixed prefix gives "editorial>aplicacion_android>medio>trivias>1.0".
        am.hier1 = am.prop18+">"+am.prop17+">"+am.prop19 + ">" + am.prop32 + ">" + am.prop23;

        // Only the deepest path prop set is added. For example, with prop2 "a>b>c" and no prop4,
        // hier1 ends in ">a>b>c".
        if(am.prop4 != null) {
            am.hier1 += ">"+am.prop4;
        } else if(am.prop2 != null) {
            am.hier1 += ">"+am.prop2;
        } else if(am.prop1 != null) {
            am.hier1 += ">"+am.prop1;
        } else {
            am.hier1 += ">"+am.channel;
        }

        // The tail is the title if given, otherwise the whole pageName, so the path can appear
        // twice.
        if(title != null) {
            am.hier1 += ">"+title;
        } else {
            am.hier1 += ">"+am.pageName;
        }

        am.eVar3 								=am.pageName;
        am.eVar4                                ="D="+"ch";         //las eVar referencian el valor de la variable correspondiente
        // Each eVar is set only when its prop is non-null, so unset levels add no empty
        // references.
        if ( am.prop1 != null ) 				{am.eVar1 ="D="+"c1";}
        if ( am.prop2 != null )                 {am.eVar6 	="D="+"c2";}
        if ( am.prop3 != null )                 {am.eVar7 	="D="+"c3";}
        if ( am.prop4 != null )                 {am.eVar10="D="+"c4";}
        if ( am.prop5 != null )                 {am.eVar5 	="D="+"c5";}
        if ( am.prop6 != null )                 {am.eVar63="D="+"c6";}
        if ( am.prop8 != null )                 {am.eVar48="D="+"c8";}
        if ( am.prop9 != null )                 {am.eVar66="D="+"c9";}
        if ( am.prop14 != null )                {am.eVar14="D="+"c14";}
        if ( am.prop16 != null ) 				{am.eVar16="D="+"c16";}
        if ( am.prop17 != null )                {am.eVar17="D="+"c17";}
        if ( am.prop18 != null )                {am.eVar18="D="+"c18";}
        if ( am.prop19 != null )                {am.eVar19="D="+"c19";}
        if ( am.prop20 != null )                {am.eVar20="D="+"c20";}
        if ( am.prop23 != null ) 				{am.eVar23="D="+"c23";}
        if ( am.prop24 != null ) 					{am.eVar59="D="+"c24";}
        if ( am.prop28 != null ) 					{am.eVar22="D="+"c28";}
        if ( am.prop30 != null ) 					{am.eVar30="D="+"c30";}
        if ( am.prop31 != null ) 					{am.eVar62="D="+"c31";}
        if ( am.prop32 != null ) 					{am.eVar13="D="+"c32";}
        if ( am.prop34 != null ) 					{am.eVar43="D="+"c34";}
        if ( am.prop39 != null )                    {am.eVar39="D="+"c39";}

        // event2 is attached just before track() sends the hit with everything set above.
        am.events								 =	"event2";
        am.track();
    }

}
