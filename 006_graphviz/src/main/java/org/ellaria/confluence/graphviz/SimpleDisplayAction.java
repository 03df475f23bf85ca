/*
 * Minimal Confluence action whose input method only returns the result name "input".
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SimpleDisplayAction extends ConfluenceActionSupport {

   private static final long serialVersionUID = 1L;
   
   public String input() {
      return "input";
   }


}
