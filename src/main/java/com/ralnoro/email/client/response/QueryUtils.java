/*
 * Does a rough syntax check on SQL text by counting characters: the text passes when the opening
 * and closing parentheses match in number and both double and single quotes occur an even number
 * of times.
 */
package com.ralnoro.email.client.response;

public class QueryUtils {

    public static boolean validateSQLStatements(String statement) {
        char ch;
        int  qcount, sqcount, p_open_count, p_close_count;
        
        qcount = sqcount = p_open_count = p_close_count = 0;
        
        // An empty string skips the loop and returns true; a null statement throws here.
        for (int i=0; i<statement.length(); i++) {
           ch = statement.charAt(i);
           
           switch (ch) {
               case '"' : 
                    qcount++;
                    break;
               case '\'' :
                    sqcount++;
                    break;
               case '(' :
                    p_open_count++;
                    break;
               case ')' :
                    p_close_count++;
                    break;
               default:
           }
        }
        
        // Only totals are compared, not order or nesting, so ")(" passes, while "name = 'x" fails
        // because it has one single quote.
        if (p_open_count != p_close_count) {
            return false;
        } else if ((qcount % 2) != 0) {
            return false;
        } else if ((sqcount % 2) != 0) {
            return false;
        }
        
        return true;
    }
}
