/*
 * Swaps characters one by one for their counterparts in gsm, matched by position.
 */
package com.ixnenex.droidutils.phone.mms.klinker;

public class StripAccents {

    public static String stripAccents(String s) {

        for (int i = 0; i < characters.length(); i++) {
            // Index i of characters maps to index i of gsm; for example, index 0 turns 'α' into
            // gsm's first character, 'A'.
            s = s.replaceAll(characters.substring(i, i + 1), gsm.substring(i, i + 1));
        }
        return s;
    }

    public static String characters = "αβγδεζηθικλμνξοπρσςτυφχψωάέήίόύώϊϋΐΰΑΒΕΖΗΙΚΜΝΟΡΤΥΧΆΈΉΊΌΏΪΫŰűŐőąćęłńśźżĄĆĘŁŃŚŹŻÀÂÃÈÊÌÎÒÕÙÛâãêîõúûçěščřžďťňáíéóýůĚŠČŘŽĎŤŇÁÉÍÓÝÚŮŕĺľôŔĹĽÔÏïëË";
    public static String gsm = "ABΓΔEZHΘIKΛMNΞOΠPΣΣTYΦXΨΩAEHIOYΩIYIYABEZHIKMNOPTYXAEHIOΩIYÜüÖöacelnszzACELNSZZAAAEEIIOOUUaaeiouucescrzdtnaieoyuESCRZDTNAEIOYUUrlloRLLOIIee";

}
